/*
 * Runs the curtain API against a device service with 4 of 15 curtains installed, then sends one
 * iMAP request to a local DanjiServer, first over a plain socket and then over SSL. The SSL send
 * depends on storing server type 2 in WallpadDeviceSet before the client is built, and on the
 * client getting the same application context. Each step prints its return code or reply.
 */
package com.braletor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.braletor.WallPadDataMgr.WallpadDeviceSet;
import com.braletor.commons.DataClasses;
import com.braletor.danjiserver.DanjiServer;
import com.braletor.wallpadapi.CurtainAPI;
import com.braletor.wallpaddevservice.DevCtrCMD;
import com.braletor.wallpadimap.WallPadiMAPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the caller's part with the stand-ins from stubs/ and prints what every job returns.
 * Run it with: mvn -q test -Dtest=WallPadExample
 */
@RunWith(RobolectricTestRunner.class)
public class WallPadExample
{
	/**
	 * Holds which callback ended the send; it stays null until then, which is what send() polls
	 * on.
	 */
	static class Client extends WallPadiMAPClient
	{
		String result = null;
		
		Client(String svrIP, int svrPORT) { super(svrIP, svrPORT); }
		
		@Override protected void ProcComplite() { result = "COMM_COMPLITE"; }
		@Override protected void ProcError() { result = "COMM_ERROR"; }
	}
	
	@Test
	public void run() throws Exception
	{
		// a device with 4 of the 15 curtains installed
		CurtainAPI curtain = new CurtainAPI(new DevCtrCMD(4));
		// Refresh with index -1 covers every slot; with 4 installed, slots 0 to 3 count, so this
		// prints 4 of 15.
		int installed = 0;
		int ret = curtain.Refresh(true, (byte) -1, true);
		for(DataClasses.CurtainCtrl device : curtain.data.Device)
			installed += device.info.bInstall ? 1 : 0;
		System.out.println("Refresh(all) = " + ret + ", installed curtains: " + installed + " of " + curtain.data.Device.length);
		// Slot 3 is the last installed one, so it shows group 1, id 3 + 1 = 4 and status 0 before
		// any set.
		ret = curtain.Refresh(true, (byte) 3, true);
		System.out.println("Refresh(3) = " + ret + ", " + describe(curtain.data.Device[3]));
		// A Refresh has already run here; CurtainAPITest shows a set before any Refresh gives -2.
		ret = curtain.setUnitCurtainStatus(true, (byte) 3, (byte) 2);
		System.out.println("setUnitCurtainStatus(3, 2) = " + ret);
		// Reads back the status just set, so status now prints 2.
		ret = curtain.Refresh(true, (byte) 3, true);
		System.out.println("Refresh(3) = " + ret + ", " + describe(curtain.data.Device[3]));
		
		// The server answers with this document, changing only type="request" to type="response",
		// so the reply's param is the request's own value.
		String request = "<imap ver=\"1.0\"><service type=\"request\" name=\"parking\"><param name=\"car\">\"12GA3456\"</param></service></imap>";
		// Port 0 takes any free port, and try-with-resources closes the server after the send.
		try (DanjiServer server = new DanjiServer(0, false))
		{
			send("plain", new Client("127.0.0.1", server.getPort()), request);
		}
		
		Context context = RuntimeEnvironment.getApplication();
		WallpadDeviceSet deviceSet = new WallpadDeviceSet(context);
		// Type 2 selects the SSL server; it is stored and the database closed before the client
		// below is created.
		deviceSet.SetNewDanjiServer(2);
		deviceSet.closeDB();
		try (DanjiServer server = new DanjiServer(0, true))
		{
			// the SSL server listens on the configured port + 1000
			Client client = new Client("127.0.0.1", server.getPort() - 1000);
			client.setContext(context);
			send("SSL", client, request);
		}
	}
	
	private static String describe(DataClasses.CurtainCtrl device)
	{
		return "installed " + device.info.bInstall + ", group " + device.curtain.getCurtainGroupID() + ", id "
				+ device.curtain.getCurtainID() + ", status " + device.curtain.getCurtainStatus();
	}
	
	private static void send(String how, Client client, String request) throws InterruptedException
	{
		// The reply arrives through callbacks, so this loop waits up to 30 seconds, idling the
		// main looper each pass so those messages are delivered under Robolectric.
		client.SendXMLDoc(request, true);
		long end = System.currentTimeMillis() + 30000;
		while(client.result == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// No matched service element means no reply was parsed, so there is nothing more to print.
		if(client.SetItem("service") == 0)
		{
			System.out.println("SendXMLDoc over " + how + " = " + client.result + ", no reply");
			return;
		}
		String type = client.GetAttributeVal(0, "type");
		// The selection moves to the param elements before GetItemVal(0) reads the first one.
		client.SetItem("param");
		System.out.println("SendXMLDoc over " + how + " = " + client.result + ", reply type " + type + ", param " + client.GetItemVal(0));
	}
}
