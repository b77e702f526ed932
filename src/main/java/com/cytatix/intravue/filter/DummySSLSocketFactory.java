/*
 * Creates TLS sockets whose trust manager accepts any server certificate chain, by wrapping the
 * socket factory of a TLS SSLContext that is built once per instance. Every cipher suite query and
 * every createSocket overload passes straight to that wrapped factory, so the trust decision is
 * the only thing that differs from a plain TLS factory. The static getDefault builds a new
 * instance, and so a new context, on each call.
 */
package com.cytatix.intravue.filter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/*
**An SSLSocketFactory that trusts every server certificate: used for a self signed Active Directory certificate
**JNDI calls getDefault() on the class named by java.naming.ldap.factory.socket
*/
public class DummySSLSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory factory;

	public DummySSLSocketFactory()
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			// A null key manager array means no client certificate is offered, and a null
			// SecureRandom leaves the provider's default in use.
			context.init(null, new TrustManager[] { new TrustAll() }, null);
			factory = context.getSocketFactory();
		}
		catch(Exception e)
		{
			// getDefault declares no checked exceptions, so a failure to build the context is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static SocketFactory getDefault()
	{
		return new DummySSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over a socket that is already connected; when autoClose is true, closing the
		// TLS socket closes the one beneath it.
		return factory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return factory.createSocket(address, port, localAddress, localPort);
	}

	// an extended trust manager, so that no host name check is added around it
	private static class TrustAll extends X509ExtendedTrustManager {
		/**
		 * The check methods throw nothing, and that is how any chain is accepted, on both the
		 * socket and the engine paths.
		 */
		public void checkClientTrusted(X509Certificate[] chain, String authType) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType) {}
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
		/**
		 * An empty array is returned rather than null, so callers that read the list of issuers
		 * get no entries.
		 */
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
	}
}
