/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from the platform. It hands on
 * to Apache HttpClient 4.5 and, like the original, does not follow redirects itself.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class AndroidHttpClient {

	private final CloseableHttpClient client;

	private AndroidHttpClient(CloseableHttpClient client) {
		this.client = client;
	}

	/** Plain http only, as the app's URLs are: the platform's older http classes lack HttpClient 4.5's TLS parts. */
	public static AndroidHttpClient newInstance(String userAgent) {
		// No connection or socket timeout is set here, unlike the platform class, which sets both
		// to 60 seconds.
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent).setConnectionManager(connections)
				.disableRedirectHandling().disableContentCompression().build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/** The entity's content, unzipped when the answer came gzip-encoded. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (content != null && encoding != null && encoding.getValue().contains("gzip"))
			return new GZIPInputStream(content);
		return content;
	}
}
