/*
 * Builds the connection manager for Apache HttpClient requests: plain sockets on port 80 for http,
 * and on port 443 for https a TLS socket factory whose SSLContext has an EasyX509TrustManager as
 * its only trust manager. ThreadSafeClientConnManager lets several threads share the pooled
 * connections. The HttpParams passed in supply the pool settings, and through connectSocket they
 * also supply the connect and read timeouts.
 */
package com.solrodor.pmp.https;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 创建网络请求共用的连接管理器：https(443)的证书由EasyX509TrustManager校验，http使用80端口
 */
public class HttpsUtil {

	public static ClientConnectionManager getSfHttpsClientConnectionManager(HttpParams params) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		try {
			registry.register(new Scheme("https", 443, new PmpSSLSocketFactory()));
		} catch (Exception e) {
			// Any failure while building the TLS context is rethrown unchecked, so callers get no
			// manager at all rather than one without https.
			throw new IllegalStateException(e);
		}
		return new ThreadSafeClientConnManager(params, registry);
	}

	/**
	 * SSL socket工厂，信任管理器为EasyX509TrustManager（先校验证书链，再校验使用者及颁发者）
	 */
	private static class PmpSSLSocketFactory implements SchemeLayeredSocketFactory {
		private final SSLSocketFactory factory;

		PmpSSLSocketFactory() throws Exception {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers means no client certificate is offered; a null SecureRandom takes
			// the default source.
			context.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, null);
			factory = context.getSocketFactory();
		}

		@Override
		public Socket createSocket(HttpParams params) throws IOException {
			return factory.createSocket();
		}

		@Override
		public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpParams params) throws IOException {
			Socket socket = sock != null ? sock : createSocket(params);
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			// Both timeouts come from the params; 0 means wait without limit.
			socket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			((SSLSocket) socket).startHandshake();
			return socket;
		}

		@Override
		public boolean isSecure(Socket sock) {
			return true;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
				throws IOException {
			// Wraps an already connected socket in TLS; true closes the underlying socket along
			// with it.
			return factory.createSocket(socket, target, port, true);
		}
	}
}
