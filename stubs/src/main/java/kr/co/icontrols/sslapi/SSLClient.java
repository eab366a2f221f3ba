/*
 * Small working replacement for the outside SSL client library, which can't be had here. It opens
 * a TLS connection and completes the handshake, trusting the danji server's certificate from the
 * PKCS12 store danji.p12 on the class path (made once with keytool).
 */
package kr.co.icontrols.sslapi;

import android.util.Log;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SSLClient
{
	private static final String TAG = "SSLClient";
	private static final String STORE = "/danji.p12";
	private static final char[] STORE_PASSWORD = "danjistub".toCharArray();
	
	private SSLSocket mSocket;
	
	public SSLClient(String host, int port)
	{
		try (InputStream in = SSLClient.class.getResourceAsStream(STORE))
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, STORE_PASSWORD);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			mSocket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
			mSocket.startHandshake();
		}
		catch (Exception e)
		{
			Log.e(TAG, "connect to " + host + ":" + port + " failed", e);
			mSocket = null;
		}
	}
	
	/** The connected socket, or null when the connection or the handshake failed. */
	public Socket getSocket()
	{
		return mSocket;
	}
}
