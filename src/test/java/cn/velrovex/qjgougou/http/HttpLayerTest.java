package cn.velrovex.qjgougou.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
	private HttpServer echo;
	private String base;

	/** /echo answers "method|content type|X-Shop header|query|body"; /moved redirects there. */
	@Before
	public void startEcho() throws Exception {
		echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type")
					+ "|" + exchange.getRequestHeaders().getFirst("X-Shop") + "|"
					+ exchange.getRequestURI().getRawQuery() + "|" + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		echo.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().set("Location", base + "/echo");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		echo.start();
		base = "http://127.0.0.1:" + echo.getAddress().getPort();
	}

	@After
	public void stopEcho() {
		echo.stop(0);
	}

	private static Map<String, Object> params(Object... keysAndValues) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	@Test
	public void sendsEachRequestType() throws Exception {
		HttpManager manager = new HttpManager();
		manager.addHeader("X-Shop", "7");
		assertEquals("GET|null|7|userId=1&q=a+b%26c%3D%E5%92%96|", manager.doRequest(base + "/echo",
				HttpRequestRunnable.GET_METHOD, params("userId", "1", "q", "a b&c=咖")));
		manager.clearHeader();

		String post = manager.doRequest(base + "/echo", HttpRequestRunnable.POST_METHOD,
				params("apmac", new String[] { "a:1", "a:2" }, "ssid", "咖啡"));
		assertTrue(post, post.startsWith("POST|application/x-www-form-urlencoded; charset=UTF-8|null|null|"));
		assertTrue(post, post.endsWith("|apmac=a%3A1&apmac=a%3A2&ssid=%E5%92%96%E5%95%A1"));

		String json = manager.doRequest(base + "/echo", HttpRequestRunnable.JSON_POST_METHOD,
				params("userId", 1L, "title", "Hi"));
		JSONObject sent = new JSONObject(json.substring(json.lastIndexOf('|') + 1));
		assertEquals(1L, sent.getLong("userId"));
		assertEquals("Hi", sent.getString("title"));

		File file = File.createTempFile("upload", ".jpg");
		Files.write(file.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
		String upload = manager.doRequest(base + "/echo", HttpRequestRunnable.FILE_POST_METHOD,
				params("filePath", file.getAbsolutePath(), "boundary", "XyZ"));
		assertTrue(upload, upload.startsWith("POST|multipart/form-data; boundary=XyZ|"));
		assertTrue(upload, upload.contains("name=\"filebytes\"; filename=\"" + file.getName() + "\""));
		assertTrue(upload, upload.contains("picture bytes"));

		JSONObject moved = new JSONObject(manager.doRequest(base + "/moved", HttpRequestRunnable.GETHEADER_METHOD,
				params("a", "1")));
		assertEquals(302, moved.getInt("StatusCode"));
		assertEquals(base + "/echo", moved.getString("Location"));
		JSONObject direct = new JSONObject(manager.doRequest(base + "/echo", HttpRequestRunnable.GETHEADER_METHOD,
				params("q", "a b")));
		assertEquals(200, direct.getInt("StatusCode"));
		assertTrue(direct.getString("responseData").startsWith("GET|null|null|q=a+b|"));
	}

	/** Runs one request through HttpUtils' pool; returns the listener's thread and answer. */
	private static Object[] runOnPool(HttpRequestRunnable request) throws InterruptedException {
		Object[] answer = new Object[3];
		CountDownLatch done = new CountDownLatch(1);
		request.setOnLoadDataListener(new OnLoadDataListener() {
			@Override
			public void onSuccess(String source) {
				answer[0] = Thread.currentThread();
				answer[1] = source;
				done.countDown();
			}

			@Override
			public void onError(String msg) {
				answer[0] = Thread.currentThread();
				answer[2] = msg;
				done.countDown();
			}
		});
		HttpUtils.addRequestTask(request);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return answer;
	}

	@Test
	public void answersOnAPoolThreadWithTheReplyOrTheError() throws Exception {
		HttpRequestRunnable request = new HttpRequestRunnable(HttpRequestRunnable.POST_METHOD, base + "/echo");
		request.setParams(params("k", "v"));
		Object[] answer = runOnPool(request);
		assertNotSame(Looper.getMainLooper().getThread(), answer[0]);
		assertTrue((String) answer[1], ((String) answer[1]).endsWith("|k=v"));

		echo.stop(0);
		// A stopped pool still takes later requests.
		HttpUtils.stopAllTask();
		answer = runOnPool(new HttpRequestRunnable(HttpRequestRunnable.GET_METHOD, base + "/echo"));
		assertEquals("网络异常！", answer[2]);
	}
}
