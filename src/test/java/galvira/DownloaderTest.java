/*
 * Exercises Downloader against a local HttpServer on a free port: resuming after a cut connection,
 * sending a request body, and reporting progress while reading a stream. Each test gets a new
 * server from startServer, and the handlers record the Range headers and the body they receive so
 * the tests can check what the client sent.
 */
package galvira;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloaderTest {
	private final byte[] data=new byte[20000];
	private final List<String> ranges=new ArrayList<>();
	private String body;
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Multiplying by 31 makes neighbouring bytes differ, so a resume from the wrong offset
		// would not compare equal.
		for(int i=0;i<data.length;i++) data[i]=(byte)(i*31);
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cut", this::cut);
		server.createContext("/echo", x -> {
			body=new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, data.length);
			x.getResponseBody().write(data);
			x.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Cuts its first answer after 5000 bytes, and answers a matching Range with 206. */
	private void cut(final HttpExchange x) throws java.io.IOException {
		x.getResponseHeaders().add("Accept-Ranges", "bytes");
		x.getResponseHeaders().add("ETag", "\"v1\"");
		final String range=x.getRequestHeaders().getFirst("Range");
		ranges.add(range);
		final OutputStream out=x.getResponseBody();
		if(range==null){
			// A length of 0 makes HttpServer send a chunked body, so the headers give no size and
			// the client only sees 5000 of the 20000 bytes before the exception aborts the
			// exchange.
			x.sendResponseHeaders(200, 0);
			out.write(data, 0, 5000);
			out.flush();
			throw new IllegalStateException("connection cut");
		}
		final boolean same="\"v1\"".equals(x.getRequestHeaders().getFirst("If-Range"));
		// For "bytes=5000-" the substring drops the six-character prefix and the trailing dash,
		// giving 5000; with a matching If-Range the reply is 206 with the last 15000 bytes,
		// otherwise a full 200 from byte 0.
		final int from=same ? Integer.parseInt(range.substring(6, range.length()-1)) : 0;
		x.sendResponseHeaders(same ? 206 : 200, data.length-from);
		out.write(data, from, data.length-from);
		x.close();
	}

	private URL url(final String path) throws Exception {
		return new URL("http://127.0.0.1:"+server.getAddress().getPort()+path);
	}

	@Test
	public void resumesACutDownload() throws Exception {
		assertArrayEquals(data, Downloader.downloadResumable(url("/cut"), false, 3, 4096, null));
		assertEquals(2, ranges.size());
		assertEquals("bytes=5000-", ranges.get(1));
	}

	@Test
	public void downloadSendsItsData() throws Exception {
		assertArrayEquals(data, Downloader.download(url("/echo"), "a=1&b=2", 1));
		assertEquals("a=1&b=2", body);
	}

	@Test
	public void readFullyReportsProgress() throws Exception {
		final int[] seen={0, 0};
		final byte[] read=Downloader.readFully(new ByteArrayInputStream(data), 1000, new ProgressListener() {
			@Override
			public void setTotal(final int total) {
			}
			@Override
			public void setProgress(final int progress) {
				seen[0]=progress;
				seen[1]++;
			}
		});
		assertArrayEquals(data, read);
		assertEquals(data.length, seen[0]);
		// 20000 bytes with 1000 as the second argument are expected to give exactly 20 progress
		// calls, the last reporting all 20000.
		assertEquals(20, seen[1]);
	}
}
