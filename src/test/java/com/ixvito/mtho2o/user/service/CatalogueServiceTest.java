package com.ixvito.mtho2o.user.service;

import static com.ixvito.mtho2o.user.StartApp.answer;
import static com.ixvito.mtho2o.user.StartApp.callback;
import static com.ixvito.mtho2o.user.StartApp.result;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Looper;

import backend.Backend;

import com.google.gson.JsonObject;
import com.ixvito.mtho2o.connection.ConnectionManager;
import com.ixvito.mtho2o.connection.chat.MessageManager;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.connection.msg.TextMessage;
import com.ixvito.mtho2o.connection.msg.db.MessageRec;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.crmprop.CrmPropItem;
import com.ixvito.mtho2o.model.crmprop.M4ListCrmProp;
import com.ixvito.mtho2o.model.crmprop.QueryCRMParameters;
import com.ixvito.mtho2o.model.entrust.Pic;
import com.ixvito.mtho2o.model.estate.Input4GetNearEstate;
import com.ixvito.mtho2o.model.estate.Input4SearchEstateMap;
import com.ixvito.mtho2o.model.estate.M4GetNearEstate;
import com.ixvito.mtho2o.model.estate.M4SearchEstateMap;
import com.ixvito.mtho2o.model.favobj.Input4FavObj;
import com.ixvito.mtho2o.model.favobj.M4IsFavObj;
import com.ixvito.mtho2o.model.user.Input4ListMySaveProp;
import com.ixvito.mtho2o.model.user.M4MySaveProp;

/**
 * The catalogue side of the backend in stubs/, reached through ServiceUsages as the screens call it:
 * listing search, estates on the map and nearby, favourites, uploads and the chat transport.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueServiceTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = serve(0);
		Context context = RuntimeEnvironment.getApplication();
		CityLocal.getInstance().init(context);
		UserLocal.getInstance().init(context);
		CityLocal.getInstance().login("28");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private M4ListCrmProp list(QueryCRMParameters q, int page) throws InterruptedException {
		q.setPageIndex(String.valueOf(page));
		ServiceUsages.listCrmProp(null, callback, q, null, "list");
		M4ListCrmProp result = (M4ListCrmProp) answer("list");
		q.setSearchTime(result.getMinSearchTime());
		return result;
	}

	private void login() throws InterruptedException {
		ServiceUsages.login("login", callback, "13800000001", "123456", null);
		UserLocal.getInstance().login((User) answer("login"), null);
	}

	@Test
	public void listingsAreFilteredOrderedAndPaged() throws Exception {
		QueryCRMParameters q = new QueryCRMParameters();
		q.setCityId("28");
		q.setSaleType("S");
		q.setPropertyType("ProType001");
		q.setTotalPriceMin("800000");
		q.setTotalPriceMax("2000000");
		q.setOrderBy("Priceasc");
		q.setPageSize("4");
		Set<String> seen = new HashSet<String>();
		double last = 0;
		int pages = 0;
		M4ListCrmProp page;
		do {
			page = list(q, ++pages);
			for (CrmPropItem item : page.getDataList()) {
				double price = Double.parseDouble(item.getSalePrice());
				assertTrue(price >= 80 && price <= 200 && price >= last);
				assertEquals("S", item.getSaleType());
				assertTrue(seen.add(item.getPropertyID()));
				last = price;
			}
		} while (page.getHasNextPage() > 0);
		assertTrue(pages > 1 && seen.size() > 4 && seen.size() <= pages * 4);

		q.setTotalPriceMin(null);
		q.setTotalPriceMax(null);
		q.setDistrictID("510104");
		q.setRoom("2-3");
		q.setLabel("isFiveYear");
		q.setPageSize("50");
		q.setSearchTime(null);
		List<CrmPropItem> narrowed = list(q, 1).getDataList();
		assertFalse(narrowed.isEmpty());
		for (CrmPropItem item : narrowed) {
			assertEquals("锦江区", item.getDistrictName());
			assertTrue(item.getRoomCount().equals("2") || item.getRoomCount().equals("3"));
			assertEquals("1", item.getIsFiveYear());
		}
		q.setSaleType("R");
		q.setSearchTime(null);
		for (CrmPropItem item : list(q, 1).getDataList()) {
			assertEquals("R", item.getSaleType());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void estatesInAMapBoxAndNearAPoint() throws Exception {
		Input4SearchEstateMap box = new Input4SearchEstateMap();
		box.setPropertyType("ProType001");
		box.setSaleType("S");
		box.setMyp1("30.70");
		box.setMxp1("104.10");
		box.setMyp2("30.62");
		box.setMxp2("104.02");
		ServiceUsages.searchEstateMap("map", callback, box, "28");
		List<M4SearchEstateMap> markers = (List<M4SearchEstateMap>) answer("map");
		assertFalse(markers.isEmpty());
		for (M4SearchEstateMap m : markers) {
			double lat = Double.parseDouble(m.getEstateLatitude()), lng = Double.parseDouble(m.getEstateLongitude());
			assertTrue(lat <= 30.70 && lat >= 30.62 && lng <= 104.10 && lng >= 104.02);
			// A marker's count is the listings its estate shows when tapped.
			QueryCRMParameters q = new QueryCRMParameters();
			q.setEstateName(m.getEstateName());
			q.setPropertyType("ProType001");
			q.setSaleType("S");
			q.setPageSize("50");
			assertEquals(m.getPropNum(), list(q, 1).getDataList().size());
		}

		M4SearchEstateMap first = markers.get(0);
		Input4GetNearEstate near = new Input4GetNearEstate();
		near.setCityId("28");
		near.setLatitude(first.getEstateLatitude());
		near.setLongitude(first.getEstateLongitude());
		near.setZoomScale("1000");
		near.setMapType("2");
		ServiceUsages.getNearEstate("near", callback, near, null);
		List<M4GetNearEstate> estates = (List<M4GetNearEstate>) answer("near");
		assertEquals(first.getEstateName(), estates.get(0).getEstateName());
		near.setLatitude("31.5");
		ServiceUsages.getNearEstate("far", callback, near, null);
		assertTrue(((List<M4GetNearEstate>) answer("far")).isEmpty());
	}

	@Test
	public void favouriteThenAskedThenListed() throws Exception {
		Input4FavObj fav = new Input4FavObj();
		fav.setObjId("50001");
		fav.setType("2");
		ServiceUsages.isFavObj("is", callback, fav, null);
		assertEquals(3, result("is").getErrorCode());

		login();
		ServiceUsages.isFavObj("is", callback, fav, null);
		assertEquals(0, ((M4IsFavObj) answer("is")).getIsFav());
		ServiceUsages.favorite("fav", callback, "50001", "2", "S", "28");
		answer("fav");
		ServiceUsages.favorite("fav", callback, "701", "1", "", "28");
		answer("fav");
		ServiceUsages.isFavObj("is", callback, fav, null);
		assertEquals(1, ((M4IsFavObj) answer("is")).getIsFav());

		Input4ListMySaveProp in = new Input4ListMySaveProp();
		in.setPage("1");
		in.setPagesize("10");
		ServiceUsages.listMySaveProp("saved", callback, in);
		M4MySaveProp saved = (M4MySaveProp) answer("saved");
		assertEquals(2, saved.getDataList().size());
		assertEquals("701", saved.getDataList().get(0).getObjId());
		assertEquals("1", saved.getDataList().get(0).getPropType());
		assertEquals("50001", saved.getDataList().get(1).getObjId());

		ServiceUsages.unfavorite("unfav", callback, "701", "1", null, "28");
		answer("unfav");
		ServiceUsages.listMySaveProp("saved", callback, in);
		assertEquals(1, ((M4MySaveProp) answer("saved")).getDataList().size());
	}

	@Test
	public void anUploadIsServedBack() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, 13, 10, 45, 45, (byte) 0xFF, (byte) 0xD9};
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		ServiceUsages.uploadImage("upload", "7", file.getPath(), "1", "28", callback);
		Pic pic = (Pic) answer("upload");
		InputStream in = new URL(pic.getPicPath()).openStream();
		byte[] back = new byte[64];
		int n = in.read(back);
		in.close();
		assertArrayEquals(bytes, java.util.Arrays.copyOf(back, n));
	}

	@Test
	public void chatReachesTheAgentAndTheAgentsReplyWaitsOffline() throws Exception {
		login();
		final List<MessageRec> sent = new ArrayList<MessageRec>(), came = new ArrayList<MessageRec>();
		final List<Connection> conns = new ArrayList<Connection>();
		MessageManager mm = MessageManager.getInstance();
		mm.init(RuntimeEnvironment.getApplication());
		mm.setRid("10000");
		ConnectionManager.getInstance().init(RuntimeEnvironment.getApplication());
		mm.addChatListener(new MessageManager.OnChatListener() {
			public void onConnected() {}
			public void onConnectedFail() {}
			public void onChat(Connection conn, MessageRec rec) {
				conns.add(conn);
				came.add(rec);
			}
			public void onSending(MessageRec rec) {}
			public void onSent(MessageRec rec) {
				sent.add(rec);
			}
			public void onSentFail(MessageRec rec) {}
			public void onUnreadsUpdated(int totalUnreads, Map<Long, Integer> unreads) {}
		});
		Connection agent = new Connection();
		agent.setUserId("1001");
		agent.setFriendId("2001");
		mm.sendText(agent, "这套房还在吗？");
		Connection feedback = ConnectionManager.getInstance().createFeedbackConnection();
		mm.sendText(feedback, "地图打不开");
		idleUntil(sent, 2);
		List<JsonObject> inbox = backend.agentInbox("2001");
		assertEquals(1, inbox.size());
		assertEquals("这套房还在吗？", inbox.get(0).get("content").getAsString());
		assertEquals("1001", inbox.get(0).get("fromId").getAsString());
		assertEquals("地图打不开", backend.agentInbox("10000").get(0).get("content").getAsString());

		backend.agentSend("2001", "1001", "text", "还在，明天可以看房");
		backend.agentSend("10000", "1001", "text", "已经修好了");
		mm.startLoadOffline();
		idleUntil(came, 2);
		assertEquals("还在，明天可以看房", ((TextMessage) came.get(0).getRaw()).getContent());
		assertEquals("张伟", conns.get(0).getFriendName());
		assertEquals(1, conns.get(1).getInnerId());
		// Delivered messages are not answered again: the next load brings only the new one.
		backend.agentSend("2001", "1001", "text", "下午三点小区门口见");
		mm.startLoadOffline();
		idleUntil(came, 3);
		assertEquals("下午三点小区门口见", ((TextMessage) came.get(2).getRaw()).getContent());
		assertTrue(backend.agentInbox("2001").isEmpty());
	}

	private void idleUntil(List<?> list, int size) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (list.size() < size && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertEquals(size, list.size());
	}
}
