/*
 * Robolectric tests of the service layer against a local HTTP server made for each test: list.api
 * echoes the request's query, count.api answers with a rising hit count, and any other path gets
 * an error envelope with code 3. The server's address goes into the mtho2o.server property before
 * ServiceClient.init, answers are delivered by idling the main looper in await, and results
 * records the order in which tasks and callbacks ran. The tests cover the task manager's
 * sequencing, the JSON handler's three outcomes, the URL cache's lifetime and version comparison.
 */
package com.eagletsoft.mobi.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.eagletsoft.mobi.common.cache.ACache;
import com.eagletsoft.mobi.common.cache.UrlCacheManager;
import com.eagletsoft.mobi.common.http.service.JsonResponseHandler;
import com.eagletsoft.mobi.common.http.service.ServiceClient;
import com.eagletsoft.mobi.common.local.AppVersionLocal;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestHandle;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceCoreTest {
	private HttpServer server;
	/**
	 * Counts count.api requests, so the cache test can tell cached answers from real server hits.
	 */
	private int hits;
	private List<String> results = new ArrayList<String>();

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, read back below to build the base address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String body;
				if (path.endsWith("/list.api")) {
					body = "{\"error\":false,\"errorCode\":0,\"message\":null,\"data\":[\"" + ex.getRequestURI().getQuery() + "\"]}";
				} else if (path.endsWith("/count.api")) {
					body = "{\"error\":false,\"errorCode\":0,\"message\":null,\"data\":" + (++hits) + "}";
				} else {
					// bad.api and any other unknown path land here; the tests read code 3 back
					// from the failing task and from the handler's result.
					body = "{\"error\":true,\"errorCode\":3,\"message\":\"登录已失效\",\"data\":null}";
				}
				byte[] bytes = body.getBytes("UTF-8");
				ex.sendResponseHeaders(200, bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			}
		});
		server.start();
		// Set only after the server has started, so the port is the one it actually got.
		System.setProperty("mtho2o.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		ServiceClient.init();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Idles the main looper until n results have come or a deadline passes. */
	private void await(int n) throws InterruptedException {
		// Answers arrive on the main looper, so it is idled in the loop; the ten-second deadline
		// turns a hang into a failed count assertion.
		long deadline = System.currentTimeMillis() + 10000;
		while (results.size() < n && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(n, results.size());
	}

	private XServiceTask task(final String name, final String path) {
		return new XServiceTask<Object>(name) {
			@Override
			protected RequestHandle doInBackground() {
				results.add(name);
				if (path == null) {
					// A null path finishes at once with an empty ServiceResult and makes no
					// request; the manager treats it as a success, so the next task still runs.
					process(getTag(), new ServiceResult());
					return null;
				}
				Map<String, Object> p = new HashMap<String, Object>();
				// step is the number of context entries so far: 0 for the first task, 1 once one
				// task has finished, so each request carries its position.
				p.put("step", getContext().size());
				return ServiceClient.get(path, p, new JsonResponseHandler("other", Object.class, this));
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				// Each task stores its result in the shared context under its own name; the first
				// run ends with three keys, and the second run's failure reads b's entry back.
				getContext().put(name, result);
			}
		};
	}

	private XServiceTaskManager manager(final List<Object> ends) {
		return new XServiceTaskManager() {
			@Override
			public void onFinished(Map<String, Object> context) {
				ends.add("finished " + context.keySet().size());
			}

			@Override
			public void onFailedOrCancelled(String taskTag, boolean isCancelled, Map<String, Object> context) {
				ends.add("failed " + taskTag + " " + ((ServiceResult) context.get(taskTag)).getErrorCode());
			}

			@Override
			public void postFinished(Map<String, Object> context) {
				ends.add("post");
				// Adding end to results lets await count the manager's close as one more result.
				results.add("end");
			}
		};
	}

	@Test
	public void managerRunsTasksInOrderSharingContextAndStopsOnError() throws Exception {
		List<Object> ends = new ArrayList<Object>();
		manager(ends).addTask(task("a", "v1/list.api")).addTask(task("b", null))
				.addTask(task("c", "v1/list.api")).start();
		// Four results: the three tasks in order, then end from postFinished, which follows
		// onFinished.
		await(4);
		assertEquals("[a, b, c, end]", results.toString());
		assertEquals("[finished 3, post]", ends.toString());

		results.clear();
		ends.clear();
		manager(ends).addTask(task("a", "v1/list.api")).addTask(task("b", "v1/bad.api"))
				.addTask(task("c", "v1/list.api")).start();
		// b's error stops the run: c never starts, onFailedOrCancelled gets b's code 3, and
		// postFinished still runs.
		await(3);
		assertEquals("[a, b, end]", results.toString());
		assertEquals("[failed b 3, post]", ends.toString());
	}

	private IServiceCallback collect(final List<ServiceResult> got) {
		return new IServiceCallback() {
			@Override
			public void process(String tag, ServiceResult result) {
				got.add(result);
				results.add(tag);
			}
		};
	}

	@Test
	public void jsonHandlerGivesAnswerErrorEnvelopeAndNoAnswer() throws Exception {
		List<ServiceResult> got = new ArrayList<ServiceResult>();
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("q", "x");
		// The TypeToken gives the handler a generic list type, so the echoed query comes back as
		// the list's single element.
		ServiceClient.get("v1/list.api", p, new JsonResponseHandler("t1", new TypeToken<List<String>>() {}.getType(), collect(got)));
		await(1);
		// The plain ServiceResponseHandler on a POST still surfaces the envelope's error flag and
		// code.
		ServiceClient.post("v1/bad.api", p, new ServiceResponseHandler("t2", collect(got)));
		await(2);
		assertFalse(got.get(0).isError());
		assertEquals("[q=x]", got.get(0).getData().toString());
		assertTrue(got.get(1).isError());
		assertEquals(3, got.get(1).getErrorCode());
		assertEquals("登录已失效", StandardErrorHandler.getMessage(RuntimeEnvironment.getApplication(), got.get(1)));

		// With the server stopped no answer comes: the result is an error with code 0, which
		// StandardErrorHandler maps to its fixed network message, not to a server message.
		server.stop(0);
		ServiceClient.get("v1/list.api", p, new JsonResponseHandler("t3", Object.class, collect(got)));
		await(3);
		assertTrue(got.get(2).isError());
		assertEquals(0, got.get(2).getErrorCode());
		assertEquals("网络不给力，请检查网络后重试", StandardErrorHandler.getMessage(RuntimeEnvironment.getApplication(), got.get(2)));
	}

	@Test
	public void cachedGetIsAnsweredFromCacheUntilItsLifetimeEnds() throws Exception {
		UrlCacheManager.getInstance().init(ACache.get(RuntimeEnvironment.getApplication()));
		// count.api is cached with lifetime 1, and the run key, unique per test run, keeps an
		// earlier run's entry from answering.
		UrlCacheManager.getInstance().addSupport("v1/count.api", 1);
		List<ServiceResult> got = new ArrayList<ServiceResult>();
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("run", System.nanoTime());
		for (int i = 0; i < 2; i++) {
			ServiceClient.get("v1/count.api", p, new JsonResponseHandler("c", Integer.class, collect(got)));
			await(i + 1);
		}
		// Sleeps past the cache lifetime, so the third call reaches the server: the data reads 1,
		// 1, 2 and hits ends at 2.
		Thread.sleep(1100);
		ServiceClient.get("v1/count.api", p, new JsonResponseHandler("c", Integer.class, collect(got)));
		await(3);
		assertEquals(1, got.get(0).getData());
		assertEquals(1, got.get(1).getData());
		assertEquals(2, got.get(2).getData());
		assertEquals(2, hits);
	}

	@Test
	public void appVersionIsNewComparesNumbers() {
		AppVersionLocal v = AppVersionLocal.getInstance();
		v.init(RuntimeEnvironment.getApplication());
		// Under Robolectric the current version reads 1.0; the checks show parts compare as
		// numbers, so 1.10 is newer than 1.0, while an equal, older or null version is not new.
		assertEquals("1.0", v.getCurrent());
		assertTrue(v.isNew("1.0.1"));
		assertTrue(v.isNew("1.10"));
		assertFalse(v.isNew("1.0"));
		assertFalse(v.isNew("0.9.9"));
		assertFalse(v.isNew(null));
	}
}
