// Stand-in for the de.aflx.sardine WebDAV client, which no registry serves; it hands on to
// com.github.sardine. Android's own copy of org.apache.http lacks what HttpClient's SSL socket
// factory needs, so the client is built for http only.
package de.aflx.sardine;

import com.github.sardine.impl.SardineImpl;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class SardineFactory {

	public static Sardine begin(String user, String pass) {
		HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(
				new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()));
		return new Sardine(new SardineImpl(builder, user, pass));
	}
}
