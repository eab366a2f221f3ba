/*
 * Sends iMAP XML text to a server on a worker thread and reports the outcome on the main thread.
 * SendXMLDoc sets Status to COMM_DOING and starts a socketThread. That thread connects over plain
 * TCP, or over SSL on port + 1000 when the stored server type is 2, and writes the text. If a
 * reply is wanted, it reads until "</imap>" arrives or the wait time ends. The thread posts
 * COMM_COMPLITE or COMM_ERROR with the reply to iMAPClientHandler, which stores Status, parses the
 * reply into doc when a reply was wanted, and calls the ProcComplite/ProcError hooks. SetItem then
 * selects elements by tag, and GetAttributeVal and GetItemVal read from that selection.
 */
package com.braletor.wallpadimap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.braletor.WallPadDataMgr.WallpadDeviceSet;
import com.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.icontrols.sslapi.SSLClient;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WallPadiMAPClient {

	String TAG = "WallPadiMAPClient";
	// IMAPCLIENT VAR
	public static final int APT_SERVER = 1;
	public static final int APT_LOBBY = 2;

	public static final int TYPE_REQUEST = 1;
	public static final int TYPE_NOTICE = 2;
	public static final int TYPE_RESPONSE = 3;

	/**
	 * These values travel as Message.what from the worker thread and end up in Status.
	 */
	public static final int COMM_COMPLITE = 1;
	public static final int COMM_ERROR = 2;
	public static final int COMM_DOING = 3;
	public static final int COMM_NONE = 4;

	/**
	 * Both buffer sizes are in kilobytes: 50 * 1024 = 51200 bytes for the socket buffers and for
	 * each read array.
	 */
	public static final int SOCKET_BUFFER_SIZE = 50;
	public static final int SOCKET_READ_BUFFER = 50;
	int SOCKET_WAIT_COUNT = 20;
	/**
	 * Milliseconds, used both as the connect timeout and as the total window for collecting a
	 * reply.
	 */
	int SOCKET_WAIT_TIME = 20000;
	/**
	 * Absolute deadline in epoch milliseconds, set by a worker thread just before it starts
	 * reading.
	 */
	long socket_time = 0;

	/**
	 * Defaults used by the no-argument constructor and by the two-argument SendXMLDoc.
	 */
	String ServerIP = "10.0.1.1";
	int SvrPort = 10000;
	boolean log_sw = true;
	String iMapXML = "";
	NodeList items;
	int Svrtarget;
	int Status = COMM_NONE;
	/**
	 * Decides whether the handler parses the posted reply; each SendXMLDoc call overwrites it.
	 */
	boolean Ireceive = false;
	Document doc;
	
	boolean LogSW = true;
	
	/**
	 * When null, the worker threads skip the server-type lookup and always use plain TCP.
	 */
	private Context mContext;
	public void setContext(Context context)
    {
        mContext = context;
    }
    
	void iMAPClientLog(String msg) {
		if (LogSW)
			Log.i(TAG, msg);
	}

	// 메인 핸들러로 소켓스레드에서 받은 메세지 처리
	Handler iMAPClientHandler = new Handler(Looper.getMainLooper()) {
		// Runs on the main looper. COMM_DOING messages only update Status; the two final codes
		// also run the matching hook.
		public void handleMessage(Message msg) {
			iMAPClientLog("[iMAPClientHandler] Receive Message : " + msg.obj);
			Status = msg.what;
			switch (msg.what) {
			case COMM_COMPLITE:
				iMAPClientLog("[iMAPClientHandler] Receive COMM_COMPLITE");

				if (Ireceive) {
					SetXMLDoc((String) msg.obj);
				}
				Status = COMM_COMPLITE;
				ProcComplite();
				break;
			case COMM_ERROR:
				iMAPClientLog("[iMAPClientHandler] Receive COMM_ERROR");
				Status = COMM_ERROR;
				ProcError();
				break;
			}
		}
	};

	public WallPadiMAPClient() {
	}

	public WallPadiMAPClient(String svrIP, int svrPORT) {
		ServerIP = svrIP;
		SvrPort = svrPORT;

	}

	/**
	 * Parses the given text straight into doc without any network call, so SetItem can be used
	 * right away.
	 */
	public WallPadiMAPClient(String XMLData)// 이맵 XML 데이터 생성자
	{
		SetXMLDoc(XMLData);
	}

	/**
	 * APT_SERVER sends at once to the default address and port; APT_LOBBY does nothing.
	 */
	public WallPadiMAPClient(int target, String XML, boolean receive)
	{
		switch (target) {
		case APT_SERVER:
			Ireceive = receive;

			SendXMLDoc(ServerIP, SvrPort, XML, receive);
			break;
		case APT_LOBBY:
			break;
		}
	}

	/**
	 * Sets SOCKET_WAIT_TIME in milliseconds, which affects only threads started after the call.
	 */
	public void SetSocketWaitCount(int waitTime) {
		SOCKET_WAIT_TIME = waitTime;
	}

	// 이맵 XML전송
	public int SendXMLDoc(String XML, boolean receive) {
		Ireceive = receive;
		return SendXMLDoc(ServerIP, SvrPort, XML, receive);
	}
	
	// 소켓 통신 성공시 호출
	protected void ProcComplite() {
	}

	// 소켓 통신 실패시 호출
	protected void ProcError() {
	}

	// TCP 소켓통신 스레드 사용
	public int SendXMLDoc(String SvrIP, int port, String XML, boolean receive) {// 이맵
																				// 클라이언트
																				// 이맵
																				// 전송
		Status = COMM_DOING;
		// Returns 0 as soon as the thread starts; the real outcome arrives later through the
		// handler.
		Ireceive = receive;
		iMAPClientLog("Send XML : To [" + SvrIP + ":" + port + "]\n" + XML);

		socketThread sock = new socketThread(XML, SvrIP, port, receive,
				iMAPClientHandler);
		sock.start();

		return 0;
	}

    /**
     * With line_unwrap true, the text is sent as given, without the trailing CRLF the other
     * overloads add.
     */
    public int SendXMLDoc(String SvrIP, int port, String XML, boolean receive, boolean line_unwrap) 
    {// 이맵 클라이언트 이맵 전송
        Status = COMM_DOING;
        Ireceive = receive;
        
        iMAPClientLog("Send XML : \n " + XML);

        socketThread sock = new socketThread(XML, SvrIP, port, receive,
                iMAPClientHandler, line_unwrap);
        sock.start();

        return 0;
    }
    
	/**
	 * One send per instance. The socket and reply text live in the thread, and the outcome goes
	 * back only through mainH messages.
	 */
	public class socketThread extends Thread {
		Handler mainH;
		String SoIPa;
		int SoIPport;
		String cmdDoc;
		boolean receive;
		/**
		 * Read timeout per blocking read, in milliseconds; SetTimeout works only if called before
		 * start().
		 */
		int TimeOut = 5000;
		// Each send has its own socket and reply text, so sends that overlap do not mix them.
		Socket isock;
		String iMapXML = "";

		public socketThread(String XML, boolean SocReceive, Handler mainhandl) {
			cmdDoc = XML + "\r\n";
			receive = SocReceive;
			mainH = mainhandl;
			SoIPa = ServerIP;
			SoIPport = SvrPort;
		}

		public socketThread(String XML, String IPa, int Porti,
				boolean SocReceive, Handler mainhandl) {
			cmdDoc = XML + "\r\n";
			receive = SocReceive;
			mainH = mainhandl;
			SoIPa = IPa;
			SoIPport = Porti;
		}

        public socketThread(String XML, String IPa, int Porti, boolean SocReceive, Handler mainhandl, boolean line_unwrap)
        {
            if(!line_unwrap)
                cmdDoc = XML + "\r\n";
            else
                cmdDoc = XML;
            receive = SocReceive;
            mainH = mainhandl;
            SoIPa = IPa;
            SoIPport = Porti;
        }

		public void SetTimeout(int timeout) {
			TimeOut = timeout;
		}

		public void run() 
        {
			// Posts COMM_DOING before any socket work; this message carries an empty reply.
			sendmsg(COMM_DOING); // 소켓처리에 앞서 핸들러 처리

			//SETCONFIG 이맵명령으로 신관제DK 선택된 경우
			boolean bNewDanjiServer = false;
			if (mContext != null)
	        {
                try 
                {
	                WallpadDeviceSet wallpadDeviceSet = new WallpadDeviceSet(mContext);
	                int danjiserverType = wallpadDeviceSet.GetNewDanjiServer();
	                // Only type 2 selects SSL; type 1, any other value, or a lookup failure keeps
	                // plain TCP.
	                if(danjiserverType == 1)
	                    bNewDanjiServer = false;
	                else if(danjiserverType == 2)
	                    bNewDanjiServer = true;
	                else
	                    bNewDanjiServer = false;
	                wallpadDeviceSet.closeDB();
                }
                catch(RuntimeException re)
        		{
                	bNewDanjiServer = false;
        			LogUtil.errorLogInfo("", TAG, re);
        		}
                catch(Exception e)
                {
                    bNewDanjiServer = false;
                    Log.e(TAG, "[iMapSverSocket] - GetNewDanjiServer ExceptionError !!!");
                	LogUtil.errorLogInfo("", TAG, e);
                }
	        }
			
			try {
				Log.i(TAG, "[socketThread.run()] bNewDanjiServer ["+bNewDanjiServer+"]");
				
				if(bNewDanjiServer == false)//일반접근
				{					
					Log.i(TAG, "[socketThread.run()] Normal Client > Target ["+SoIPa+":"+SoIPport+"]");
					// 기본 소켓 접근
					isock = new Socket();
					// Linger of 3 seconds, so close() waits up to that long for unsent data.
					isock.setSoLinger(true, 3);
					isock.setReceiveBufferSize(SOCKET_READ_BUFFER * 1024);
					isock.setSendBufferSize(SOCKET_BUFFER_SIZE * 1024);
					isock.setSoTimeout(TimeOut); // 5초
					InetSocketAddress iSocAddr = new InetSocketAddress(SoIPa,SoIPport);
					isock.connect(iSocAddr, SOCKET_WAIT_TIME);
				}
				else //SSL접근
				{
					// For example, port 10000 becomes 11000 on the SSL path.
					int port = SoIPport + 1000;
					Log.i(TAG, "[socketThread.run()] SSLClient > Target ["+SoIPa+":"+port+"]");
					SSLClient sslClientSocket = new SSLClient(SoIPa, port);
					isock = sslClientSocket.getSocket();
					
					if(isock != null)//SSL소켓 객체 생성에 성공한 경우에만 설정 변경
					{
						isock.setSoLinger(true, 3); 
						isock.setReceiveBufferSize(SOCKET_READ_BUFFER * 1024);
						isock.setSendBufferSize(SOCKET_BUFFER_SIZE * 1024);
						isock.setSoTimeout(TimeOut); // 5초
					}
				}
				
				// Only the SSL path can leave the socket null here; the plain path either connects
				// or throws into the catch below.
				if(isock == null)
					{
						Log.e("", "WallPadMapClient Socket is null error");
						sendmsg(COMM_ERROR);
						return;
					}

			
				InputStream In = isock.getInputStream();
				BufferedReader XMLReader = new BufferedReader(
						new InputStreamReader(In, "euc-kr"));

				DataOutputStream outstream = new DataOutputStream(
						isock.getOutputStream());
				// The text is encoded as EUC-KR, matching the reader's decoding of the reply.
				final byte[] outBF = cmdDoc.getBytes("euc-kr");
				outstream.write(outBF);
				outstream.flush();
				// When no reply is wanted, the socket is closed right after the write and success
				// is reported with an empty reply.
				if (!receive) {
					isock.close();
					sendmsg(COMM_COMPLITE); // 소켓처리후 성공 메세지 전송
					return;
				}
				// The reply is gathered in this thread's iMapXML and handed to the handler with the
				// message.
				iMapXML = "";
				boolean succ = false;
				socket_time = System.currentTimeMillis() + SOCKET_WAIT_TIME;

				if(bNewDanjiServer == false)
				{
				    while (System.currentTimeMillis() < socket_time) // WAIT_TIME
				    {
				        // Polling ready() avoids a blocking read, so the loop can sleep 100 ms
				        // between checks and still honour the deadline.
				        if (XMLReader.ready()) 
				        {				            
				            char indata[] = new char[SOCKET_READ_BUFFER * 1024];
				            String readbuff = "";
				            // Reading goes on while data is buffered; the end tag is then looked
				            // for in all the text read so far.
				            while (XMLReader.ready()) {
				                int readLength = XMLReader.read(indata);
				                readbuff += new String(indata, 0, readLength);
				            }
				            
				            if(readbuff != null)
				                iMapXML += readbuff;
				            
				            // The end tag is searched in all collected text, so a tag split across
				            // two reads is still found.
				            if(-1 < iMapXML.indexOf("</imap>"))
				            {
				                succ = true;					                
				                break;
				            }
				        } 
				        else 
				        {
				            try 
				            {
				                Thread.sleep(100);
				            } 
				            catch(RuntimeException re)
				            {
				            	LogUtil.errorLogInfo("", TAG, re);
				        		isock.close();
				        		sendmsg(COMM_ERROR); // 소켓처리후 실패 메세지 전송
				        		return; 
				            }
				            catch (Exception e) 
				            {
				            	LogUtil.errorLogInfo("", TAG, e);
				                isock.close();
				                sendmsg(COMM_ERROR); // 소켓처리후 실패 메세지 전송
				                return;
				            }
				        }
				    }
				}
				else
				{
					// On the SSL path, reads block for up to TimeOut. A read timeout is an
					// IOException that reaches the outer catch and reports COMM_ERROR. End of
					// stream (-1) only sleeps and retries until the deadline.
					char indata[] = new char[SOCKET_READ_BUFFER * 1024];
					while (System.currentTimeMillis() < socket_time) // WAIT_TIME
				    {
						String readbuff = "";
						int readLength = XMLReader.read(indata);
						if(readLength > 0)
						{
							readbuff += new String(indata, 0, readLength);
						}
						else
						{
							try 
				            {
				                Thread.sleep(100);
				            } 
				            catch(RuntimeException re)
				            {
				            	LogUtil.errorLogInfo("", TAG, re);
				        		isock.close();
				        		sendmsg(COMM_ERROR); // 소켓처리후 실패 메세지 전송
				        		return; 
				            }
				            catch (Exception e) 
				            {
				            	LogUtil.errorLogInfo("", TAG, e);
				                isock.close();
				                sendmsg(COMM_ERROR); // 소켓처리후 실패 메세지 전송
				                return;
				            }
				            continue;
						}
							
						if(readbuff != null)
			                iMapXML += readbuff;
			            
			            if(-1 < iMapXML.indexOf("</imap>"))
			            {
			                succ = true;					                
			                break;
			            }
				    }
				}				
				
				// Without the closing tag inside the time limit the call counts as failed even if
				// some text came in.
				if (!succ) {
					isock.close();
					sendmsg(COMM_ERROR); // 소켓처리후 실패 메세지 전송
					return;
				}
				
			} catch(RuntimeException re)
			{
				LogUtil.errorLogInfo("", TAG, re);
				closeSocket();
    			sendmsg(COMM_ERROR); // 소켓처리후 실패 메세지 전송
    			return;
			}
			catch (Exception e) 
			{
				LogUtil.errorLogInfo("", TAG, e);
				closeSocket();
				sendmsg(COMM_ERROR); // 소켓처리후 실패 메세지 전송
				return;
			}
			try 
			{
				// Waits 30 ms before closing. If the sleep or close throws, only a log entry is
				// made and no final message is posted, so Status stays COMM_DOING.
				Thread.sleep(30);
				isock.close();
	            
				sendmsg(COMM_COMPLITE); // 소켓처리후 성공 메세지 전송	
			}
			catch (IOException e) 
			{
				LogUtil.errorLogInfo("", TAG, e);
			} 
			catch (InterruptedException e) 
			{
				LogUtil.errorLogInfo("", TAG, e);
			}
		}

		private void closeSocket() {
			try {
				if (isock != null)
					isock.close();
			} catch (IOException e) {
				LogUtil.errorLogInfo("", TAG, e);
			}
		}

		/**
		 * obj carries this thread's reply text as it stands when the message is posted.
		 */
		private void sendmsg(int what) {
			Message mesg = mainH.obtainMessage();
			mesg.what = what;
			mesg.obj = iMapXML;
			mainH.sendMessage(mesg);
		}
	}

	// 이맵 문서 읽기
	private void SetXMLDoc(String XMLDoc) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Entity expansion and external entities are turned off; a parser that rejects these
			// features keeps its defaults.
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				// parser does not support these features; continue with defaults
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The outer iMapXML is replaced by the reply. doc is cleared first, so a failed parse
			// leaves it null and SetItem then returns 0.
			iMapXML = XMLDoc;
			doc = null;
			// getBytes uses the platform default charset, while the socket reply was decoded from
			// EUC-KR.
			InputStream istream = new ByteArrayInputStream(iMapXML.getBytes());
			doc = builder.parse(istream);
		} 
		catch (RuntimeException re)
		{
			LogUtil.errorLogInfo("", TAG, re);
		}
		catch (Exception ex) {
			Log.e(TAG, "[Exception] SetXMLDoc(String XMLDoc)");
			LogUtil.errorLogInfo("", TAG, ex);
		}
	}

	public void SetEncType() {

	}

	// 이맵 노드 리스트 생성
	public int SetItem(String name) {
		// Without a parsed document, 0 is returned and items keeps any earlier selection.
		if (doc == null)
			return 0;
		items = doc.getElementsByTagName(name);

		return items.getLength();
	}

	public String GetAttributeVal(int index, String attname) {
		Node item;
		NamedNodeMap attrs;
		if (items == null)
			return null;
		int count = items.getLength();
		// Out-of-range or empty selections give null rather than throwing.
		if (count < 1 || index < 0 || index >= count)
			return null;
		item = items.item(index);
		attrs = item.getAttributes();

		for (int j = 0; j < attrs.getLength(); j++) {
			Node attr = attrs.item(j);
			// Names match case-insensitively, and the first match wins.
			if (attr.getNodeName().equalsIgnoreCase(attname))
				return attr.getNodeValue();
		}

		return	null;
	}

	public String GetItemVal(int index) {
		// Needs an earlier SetItem call with a parsed document; otherwise items is null.
		int count = items.getLength();
		if (count < 1 || index < 0 || index >= count)
			return null;
		Node item = items.item(index);
		return	trimquotation(item.getTextContent());
	}

	protected String trimquotation(String sen) {
		// Removes every double quote, not just the outer ones, then trims; for example, ` "a"b" `
		// becomes ab.
		sen = sen.replaceAll("\"", "");
		return sen.trim();
	}

	public void SetServerIPConfig(String svrIP, int setport) {
		ServerIP = svrIP;
		SvrPort = setport;
	}

	public String GetServerIPAddress() {
		return ServerIP;
	}

}
