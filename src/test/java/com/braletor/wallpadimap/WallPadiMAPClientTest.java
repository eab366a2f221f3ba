/*
 * Exercises WallPadiMAPClient against a local DanjiServer that echoes each request with its type
 * changed to response. The cases cover a send whose reply is parsed back, a send without reply,
 * two overlapping sends, a port with no listener, the SSL route chosen by server type 2 in
 * WallpadDeviceSet, and the string constructor, which parses without any connection. Replies
 * arrive through callbacks, so each test pumps the main looper until the expected number of sends
 * have ended.
 */
package com.braletor.wallpadimap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.braletor.WallPadDataMgr.WallpadDeviceSet;
import com.braletor.danjiserver.DanjiServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallPadiMAPClientTest
{
	private static final String REQUEST = "<imap ver=\"1.0\"><service type=\"request\" name=\"weather\">"
			+ "<param name=\"date\">\"20261212\"</param></service></imap>";
	
	static class Client extends WallPadiMAPClient
	{
		/**
		 * Counters rather than a single flag, so a test can wait for two sends to end.
		 */
		int complete, error;
		
		Client(String svrIP, int svrPORT) { super(svrIP, svrPORT); }
		
		@Override protected void ProcComplite() { complete++; }
		@Override protected void ProcError() { error++; }
	}
	
	/** Delivers the socket threads' messages until the given number of sends have ended. */
	private static void await(Client client, int sends) throws InterruptedException
	{
		// The 30-second cap keeps a lost callback from hanging the test; the asserts then fail
		// instead.
		long end = System.currentTimeMillis() + 30000;
		while(client.complete + client.error < sends && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	@Test
	public void requestWithReplyIsReadBack() throws Exception
	{
		try (DanjiServer server = new DanjiServer(0, false))
		{
			Client client = new Client("127.0.0.1", server.getPort());
			client.SendXMLDoc(REQUEST, true);
			await(client, 1);
			
			assertEquals(WallPadiMAPClient.COMM_COMPLITE, client.Status);
			assertEquals(1, client.complete);
			// The server keeps what it read up to </imap>, which is the whole request since
			// nothing follows that tag.
			assertEquals(REQUEST, server.nextRequest(5000));
			assertEquals(1, client.SetItem("service"));
			assertEquals("response", client.GetAttributeVal(0, "type"));
			// The reply has only one service element, so index 1, like -1, gives null rather than
			// throwing.
			assertNull(client.GetAttributeVal(1, "type"));
			assertNull(client.GetAttributeVal(-1, "type"));
			assertEquals(1, client.SetItem("param"));
			// The value comes back without the quotes it has in the document.
			assertEquals("20261212", client.GetItemVal(0));
			assertNull(client.GetItemVal(1));
		}
	}
	
	@Test
	public void requestWithoutReplyReachesTheServer() throws Exception
	{
		try (DanjiServer server = new DanjiServer(0, false))
		{
			Client client = new Client("127.0.0.1", server.getPort());
			// This overload takes host and port directly; with false here the send still ends in
			// COMM_COMPLITE.
			client.SendXMLDoc("127.0.0.1", server.getPort(), REQUEST, false, true);
			await(client, 1);
			
			assertEquals(REQUEST, server.nextRequest(5000));
			assertEquals(WallPadiMAPClient.COMM_COMPLITE, client.Status);
		}
	}
	
	@Test
	public void twoSendsAtOnceEachGetTheirReply() throws Exception
	{
		// Only the service name differs, so the server's two requests can be told apart.
		String second = REQUEST.replace("weather", "parking");
		try (DanjiServer server = new DanjiServer(0, false))
		{
			Client client = new Client("127.0.0.1", server.getPort());
			client.SendXMLDoc(REQUEST, true);
			client.SendXMLDoc(second, true);
			await(client, 2);
			
			assertEquals(2, client.complete);
			// Compared as sets because the two sends race and the server may accept them in either
			// order.
			assertEquals(new HashSet<String>(Arrays.asList(REQUEST, second)),
					new HashSet<String>(Arrays.asList(server.nextRequest(5000), server.nextRequest(5000))));
		}
	}
	
	@Test
	public void noServerGivesError() throws Exception
	{
		int port;
		// A port is bound and released again, so nothing listens on it and the connect fails.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Client client = new Client("127.0.0.1", port);
		client.SendXMLDoc(REQUEST, true);
		await(client, 1);
		
		assertEquals(WallPadiMAPClient.COMM_ERROR, client.Status);
		assertEquals(1, client.error);
	}
	
	@Test
	public void newDanjiServerSettingSendsOverSsl() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		WallpadDeviceSet deviceSet = new WallpadDeviceSet(context);
		// Type 2 is stored and the database closed before the client sends.
		deviceSet.SetNewDanjiServer(2);
		deviceSet.closeDB();
		
		try (DanjiServer server = new DanjiServer(0, true))
		{
			// The SSL connection goes to the configured port + 1000, so the client is given the
			// server's port minus 1000.
			Client client = new Client("127.0.0.1", server.getPort() - 1000);
			client.setContext(context);
			client.SendXMLDoc(REQUEST, true);
			await(client, 1);
			
			assertEquals(WallPadiMAPClient.COMM_COMPLITE, client.Status);
			assertEquals(REQUEST, server.nextRequest(5000));
			assertEquals(1, client.SetItem("service"));
			assertEquals("response", client.GetAttributeVal(0, "type"));
		}
	}
	
	@Test
	public void stringConstructorParsesTheDocument()
	{
		// No connection is made; the document is parsed at once and can be queried directly.
		WallPadiMAPClient client = new WallPadiMAPClient(REQUEST);
		assertEquals(1, client.SetItem("param"));
		assertEquals("20261212", client.GetItemVal(0));
	}
}
