/*
 * Stand-in for the apartment complex (danji) server, for the tests and the example: it listens on
 * 127.0.0.1, plain or TLS with the key store danji.p12, reads each request up to </imap>, keeps it
 * for its caller and answers with the same document turned into a response.
 */
package com.braletor.danjiserver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DanjiServer implements Closeable
{
	private static final char[] STORE_PASSWORD = "danjistub".toCharArray();
	
	private final ServerSocket mServer;
	private final BlockingQueue<String> mRequests = new LinkedBlockingQueue<String>();
	
	/** port 0 takes any free port. */
	public DanjiServer(int port, boolean ssl) throws Exception
	{
		InetAddress local = InetAddress.getByName("127.0.0.1");
		if(ssl)
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = DanjiServer.class.getResourceAsStream("/danji.p12"))
			{
				store.load(in, STORE_PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			mServer = context.getServerSocketFactory().createServerSocket(port, 10, local);
		}
		else
			mServer = new ServerSocket(port, 10, local);
		
		Thread thread = new Thread(this::serve, "DanjiServer");
		thread.setDaemon(true);
		thread.start();
	}
	
	public int getPort()
	{
		return mServer.getLocalPort();
	}
	
	/** The next request received, or null when none came within the time. */
	public String nextRequest(long timeoutMs) throws InterruptedException
	{
		return mRequests.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}
	
	private void serve()
	{
		while(!mServer.isClosed())
		{
			try (Socket sock = mServer.accept())
			{
				Reader in = new InputStreamReader(sock.getInputStream(), "euc-kr");
				StringBuilder request = new StringBuilder();
				int c;
				while(request.indexOf("</imap>") < 0 && (c = in.read()) != -1)
					request.append((char) c);
				mRequests.add(request.toString());
				String response = request.toString().replace("type=\"request\"", "type=\"response\"");
				sock.getOutputStream().write(response.getBytes("euc-kr"));
				sock.getOutputStream().flush();
			}
			catch(IOException e)
			{
				// the client went away, or the server was closed
			}
		}
	}
	
	@Override
	public void close() throws IOException
	{
		mServer.close();
	}
}
