/*
 * Robolectric tests drive the user app's listing, estate, map and new-home screens against a local
 * backend that is started fresh for each test. setUp fetches city 28 through the app's own service
 * layer, caches it and logs it in, so every screen built afterwards acts for that city. Each test
 * dispatches an event from a bare host activity, then follow() builds whatever activity that event
 * started from its captured intent. Answers arrive on the main looper, so until() and settle()
 * keep idling it while the tests wait. The other helpers read list rows and act as the user would:
 * scrolling, tapping and picking filter options.
 */
package com.ixvito.mtho2o.user.activity.house;

import static com.ixvito.mtho2o.user.StartApp.answer;
import static com.ixvito.mtho2o.user.StartApp.callback;
import static com.ixvito.mtho2o.user.StartApp.point;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.eagletsoft.mobi.common.event.Event;
import com.ixvito.mtho2o.fragment.building.BuildingSearchItemView;
import com.ixvito.mtho2o.fragment.extendmenu.MenuBar;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.EstateSearchHistoryLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.crmprop.CrmPropItem;
import com.ixvito.mtho2o.model.estate.EstateConverter;
import com.ixvito.mtho2o.model.estate.EstateItem;
import com.ixvito.mtho2o.model.estate.Input4GetNearEstate;
import com.ixvito.mtho2o.model.estate.Input4QueryEstate;
import com.ixvito.mtho2o.model.estate.M4GetNearEstate;
import com.ixvito.mtho2o.model.estate.M4QueryEstate;
import com.ixvito.mtho2o.model.estate.M4SearchEstateMap;
import com.ixvito.mtho2o.model.linkage.LinkageSummary;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.PropertyActivity;
import com.ixvito.mtho2o.user.activity.PropertyListActivity;
import com.ixvito.mtho2o.user.activity.SearchHouseByMapActivity;
import com.ixvito.mtho2o.user.activity.SecondPropertyActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * J6-J10: searching listings, filtering them, narrowing to an estate, the map search and the
 * new-home projects, each started from its event against the backend in stubs/ (city 28).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	/**
	 * The backend the app queries; the timeout test stops it and replaces it, so tearDown stops
	 * whichever instance is current.
	 */
	private Backend backend;
	/**
	 * A plain activity whose only use is as the source of dispatched events.
	 */
	private Activity host;

	@Before
	public void setUp() throws Exception {
		backend = serve(0);
		// The city is fetched with the shared callback, and answer("city") yields what that call
		// returned; it must be cached and logged in before any search starts.
		ServiceUsages.getCityInfo("city", "28", callback);
		CityLocal.getInstance().putCityInfo((City) answer("city"));
		CityLocal.getInstance().login("28");
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Set only by the other-city map test; clearing it keeps that device location from leaking
		// into later tests.
		System.clearProperty("mtho2o.location");
		backend.stop();
	}

	/** Idles the main looper (where the answers come) until cond holds. */
	private static void until(String what, BooleanSupplier cond) throws InterruptedException {
		// Ten seconds in all; once they pass, the assertion fails with the given label.
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
			// Robolectric runs queued main-looper work only when idled, and the short sleep gives
			// the network answer time to be posted.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Idles the main looper a while, so that answers still on their way come in. */
	private static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 300;
		// The condition turns true only after 300 ms, so the looper is idled over and over for
		// that whole time rather than once.
		until("settled", () -> System.currentTimeMillis() > end);
	}

	private static <T extends Activity> T follow(Class<T> cls) {
		// Takes the oldest intent started and not yet taken; the assertion fails if it names
		// another activity.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		// Built from the captured intent so the new activity sees the extras the event handler put
		// there.
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** The rows of a list of the given kind (labels and the footer left out). */
	private static <T> List<T> rows(ListView lv, Class<T> kind) {
		List<T> l = new ArrayList<T>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			// Adapter items of other types, such as labels or the footer, are skipped, so an index
			// in the result need not equal the adapter position.
			if (kind.isInstance(o)) {
				l.add(kind.cast(o));
			}
		}
		return l;
	}

	private static List<String> ids(ListView lv) {
		List<String> l = new ArrayList<String>();
		for (CrmPropItem p : rows(lv, CrmPropItem.class)) {
			l.add(p.getPropertyID());
		}
		return l;
	}

	/** The user scrolls the list down to its last row and lets go. */
	private static void scrollToBottom(ListView lv) {
		// Calls the list's own scroll listener directly; no views are actually scrolled.
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		int n = lv.getAdapter().getCount();
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible 1 with n-1 rows visible puts the last visible index at n-1, the end of the
		// list; for n = 11 that is rows 1 to 10 of 11.
		l.onScroll(lv, 1, n - 1, n);
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The user taps a row of the list with a finger (down and up on it), as a touch screen does. */
	private static void tap(ListView lv, View row) {
		long t = SystemClock.uptimeMillis();
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		// Unlike performItemClick, the raw down and up pass through the list's touch handling,
		// which decides whether this counts as a click.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the click work the touch posted, including work delayed by up to half a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The user opens a tab of the filter bar and picks one of its options. */
	private static void pick(MenuBar bar, int tab, int row) {
		// The tab click opens the popup, and the options list is then looked up in the latest
		// popup window, so the click must come first.
		bar.getChildAt(tab).performClick();
		ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_menu);
		// The row index is passed as both position and id.
		options.performItemClick(null, row, row);
	}

	/** A search started from the home tab's category popup. */
	private SearchHouseActivity search(String saleType, String propertyType) {
		Bundle b = new Bundle();
		b.putString("PROPERTY_SALE_TYPE", saleType);
		b.putString("PROPERTY_TYPE", propertyType);
		b.putBoolean("is_search_house_from_building", false);
		// The receiver of "SEARCH_HOUSE" must start SearchHouseActivity, and follow asserts that.
		ThisApp.defaultDispatcher.dispatch(Event.make("SEARCH_HOUSE", host, b));
		return follow(SearchHouseActivity.class);
	}

	/** The user taps the search bar of a search showing its first page: the estate search opens. */
	private static QueryBuildingActivity estateSearch(SearchHouseActivity s) throws InterruptedException {
		final ListView lv = (ListView) s.findViewById(R.id.search_house_listview);
		// Waits for the first page of 10, so the search is fully loaded before its bar is tapped.
		until("page 1", () -> ids(lv).size() == 10);
		s.getSupportActionBar().getCustomView().performClick();
		return follow(QueryBuildingActivity.class);
	}

	@Test
	public void j6SearchPagesAtBottomAndOpensAListing() throws Exception {
		SearchHouseActivity s = search("S", "ProType001");
		final ListView lv = (ListView) s.findViewById(R.id.search_house_listview);
		// Pages hold 10 rows each: 10, then 20, then 22 when the third page brings only the last
		// 2.
		until("page 1", () -> ids(lv).size() == 10);
		assertEquals("50019", ids(lv).get(0));
		scrollToBottom(lv);
		until("page 2", () -> ids(lv).size() == 20);
		scrollToBottom(lv);
		until("page 3", () -> ids(lv).size() == 22);
		scrollToBottom(lv);
		// A scroll after the last page must add nothing; the set check below shows no row was
		// loaded twice.
		settle();
		assertEquals(22, new HashSet<String>(ids(lv)).size());
		for (CrmPropItem p : rows(lv, CrmPropItem.class)) {
			assertEquals("S ProType001", p.getSaleType() + " " + p.getPropertyType());
		}

		// The expected extras come from the filtered row at index 12, which is clicked by its
		// adapter position 12.
		CrmPropItem row = rows(lv, CrmPropItem.class).get(12);
		lv.performItemClick(null, 12, 12);
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SecondPropertyActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(row.getPropertyID(), it.getStringExtra("id"));
		assertEquals(row.getDicName(), it.getStringExtra("title"));
		assertEquals("S", it.getStringExtra("PROPERTY_SALE_TYPE"));
		assertEquals("ProType001", it.getStringExtra("PROPERTY_TYPE"));
	}

	@Test
	public void timeoutViewWhenNoAnswerReloadsOnTap() throws Exception {
		// With no backend answering, the first load fails and the timeout view should take the
		// list's place.
		backend.stop();
		SearchHouseActivity s = search("R", "ProType001");
		final View timeout = s.findViewById(R.id.v_timeout);
		until("timeout view", () -> timeout.getVisibility() == View.VISIBLE);
		final ListView lv = (ListView) s.findViewById(R.id.search_house_listview);
		assertEquals(View.GONE, lv.getVisibility());

		// A new backend is up before the tap, so the reload can succeed and bring back the list.
		backend = serve(0);
		timeout.performClick();
		until("reloaded", () -> ids(lv).size() == 10);
		assertEquals(View.GONE, timeout.getVisibility());
		assertEquals(View.VISIBLE, lv.getVisibility());
	}

	@Test
	public void j7PriceAndRoomsNarrowUnlimitedWidens() throws Exception {
		SearchHouseActivity s = search("S", "ProType001");
		final ListView lv = (ListView) s.findViewById(R.id.search_house_listview);
		MenuBar bar = (MenuBar) s.findViewById(R.id.extend_menu_bar);
		until("page 1", () -> ids(lv).size() == 10);

		// Tab 1 holds prices and its row 2 is the 80-120万 band (the tab's label must change to
		// it); this narrows 10 rows to 9.
		pick(bar, 1, 2);
		until("80-120万", () -> ids(lv).size() == 9);
		assertEquals("80-120万", ((TextView) bar.getChildAt(1)).getText().toString());
		// Tab 2 holds room counts and its row 3 is three rooms; both filters together leave 6
		// rows, each checked against both.
		pick(bar, 2, 3);
		until("三室", () -> ids(lv).size() == 6);
		for (CrmPropItem p : rows(lv, CrmPropItem.class)) {
			double price = Double.parseDouble(p.getSalePrice());
			assertTrue(p.getRoomCount().equals("3") && price >= 80 && price <= 120);
		}

		// Row 0 of the price tab lifts the price band, and the list grows back to 9 with 50007
		// among them.
		pick(bar, 1, 0);
		until("不限", () -> ids(lv).size() == 9);
		assertTrue(ids(lv).contains("50007"));

		// With the rooms popup open, the first back closes it and leaves the activity running;
		// only the second back finishes it.
		bar.getChildAt(2).performClick();
		s.onBackPressed();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertFalse(s.isFinishing());
		s.onBackPressed();
		assertTrue(s.isFinishing());
	}

	@Test
	public void j8EstateByNameReturnsItAndEntersBuildingMode() throws Exception {
		SearchHouseActivity s = search("S", "ProType001");
		QueryBuildingActivity q = estateSearch(s);

		// Opens the name search; idling lets its list of names appear.
		q.findViewById(R.id.ll_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ListView names = (ListView) q.findViewById(R.id.listview);
		// a server slow to answer: the user taps the loading row meanwhile, which is no choice
		try (ServerSocket silent = new ServerSocket(0)) {
			// The socket is bound but never accepts, so the query sent by typing hangs and its
			// loading row stays at the bottom; the socket closes when the block ends.
			point("http://127.0.0.1:" + silent.getLocalPort() + "/");
			((EditText) q.findViewById(R.id.et_search)).setText("金");
			shadowOf(Looper.getMainLooper()).idle();
			// The last child is that loading row, and tapping it must not finish the search.
			tap(names, names.getChildAt(names.getChildCount() - 1));
			assertFalse(q.isFinishing());
		}
		// Points the app back at the live backend; setting the text again sends the query again.
		point(backend.url());
		((EditText) q.findViewById(R.id.et_search)).setText("金");
		until("estates", () -> rows(names, EstateItem.class).size() == 2);
		assertEquals("金沙湾", rows(names, EstateItem.class).get(0).getESTATE_NAME());
		assertEquals("金融城写字楼", rows(names, EstateItem.class).get(1).getESTATE_NAME());

		// Choosing an estate finishes with result code 1, passes the estate under "estate_item"
		// and puts it first in the search history.
		names.performItemClick(null, 0, 0);
		assertTrue(q.isFinishing());
		assertEquals(1, shadowOf(q).getResultCode());
		Intent result = shadowOf(q).getResultIntent();
		assertEquals("金沙湾", ((EstateItem) result.getSerializableExtra("estate_item")).getESTATE_NAME());
		assertEquals("金沙湾", EstateSearchHistoryLocal.getInstance().getEstateHistory().get(0).getESTATE_NAME());

		// Hands q's result to the search as if returning from it; the title and the list then
		// switch to that estate, leaving its 2 listings.
		shadowOf(s).receiveResult(q.getIntent(), 1, result);
		TextView title = (TextView) s.getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
		assertEquals("金沙湾", title.getText().toString());
		final ListView lv = (ListView) s.findViewById(R.id.search_house_listview);
		until("the estate's listings", () -> ids(lv).size() == 2);
		assertEquals(new HashSet<String>(Arrays.asList("50019", "50021")), new HashSet<String>(ids(lv)));
	}

	@Test
	public void j8HistoryRowsKeepTheirKindAndAnotherCitysEstateFindsNothing() throws Exception {
		// estates picked earlier: Chengdu's, then one while browsing Chongqing
		Input4GetNearEstate near = new Input4GetNearEstate();
		// The nearby estates around these coordinates in city 28 are turned into history items,
		// and the first name match from city 32 is added after them.
		near.setLatitude("30.66");
		near.setLongitude("104.07");
		near.setZoomScale("50000");
		ServiceUsages.getNearEstate("near", callback, near, "28");
		for (Object e : (List<?>) answer("near")) {
			EstateSearchHistoryLocal.getInstance().addEstateHsitory(EstateConverter.convert((M4GetNearEstate) e));
		}
		Input4QueryEstate name = new Input4QueryEstate();
		name.setPropertyName("解放碑");
		ServiceUsages.queryEstate("name", callback, name, "32");
		EstateSearchHistoryLocal.getInstance().addEstateHsitory(((M4QueryEstate) answer("name")).getEstateList().get(0));

		SearchHouseActivity s = search("S", "ProType001");
		QueryBuildingActivity q = estateSearch(s);
		// The history list is the root view of the fragment in v_content.
		ListView history = (ListView) q.getSupportFragmentManager().findFragmentById(R.id.v_content).getView();
		settle();
		assertEquals(19, history.getCount());
		// Scrolls a third of the height at a time, idling after each step, until the last row is
		// laid out as a child.
		while (history.getLastVisiblePosition() < history.getCount() - 1) {
			history.scrollListBy(history.getHeight() / 3);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Every visible child but the last is checked: it is a BuildingSearchItemView exactly when
		// its item's type is null, and the estate name is the failure message.
		for (int i = 0; i < history.getChildCount() - 1; i++) {
			EstateItem item = (EstateItem) history.getItemAtPosition(history.getFirstVisiblePosition() + i);
			assertEquals(item.getESTATE_NAME(), item.getItemType() == null,
					history.getChildAt(i) instanceof BuildingSearchItemView);
		}
		// the loading row at the bottom (no fix, so the nearby estates never come) is no choice
		tap(history, history.getChildAt(history.getChildCount() - 1));
		assertFalse(q.isFinishing());

		// Position 1 holds the city-32 estate, as the no-data text shows; searched in city 28, it
		// finds no listings.
		history.performItemClick(null, 1, 1);
		assertTrue(q.isFinishing());
		shadowOf(s).receiveResult(q.getIntent(), 1, shadowOf(q).getResultIntent());
		final View noData = s.findViewById(R.id.v_nodata);
		until("no data", () -> noData.getVisibility() == View.VISIBLE);
		// This text view's id comes from the library's R, not the app's, and the text is the
		// quoted name followed by a space.
		assertEquals("\"解放碑大厦\" ", ((TextView) noData.findViewById(com.ixvito.mtho2o.R.id.tv_search)).getText().toString());
	}

	@Test
	public void j9MapOfAnotherCityCentresOnItWhereTheDeviceIsNot() throws Exception {
		// City 32 is cached but city 28 stays logged in, and the property puts the device at
		// 30.66,104.07.
		ServiceUsages.getCityInfo("city", "32", callback);
		CityLocal.getInstance().putCityInfo((City) answer("city"));
		System.setProperty("mtho2o.location", "30.66,104.07,成都");
		Bundle b = new Bundle();
		b.putString("PROPERTY_TYPE", "ProType001");
		b.putString("PROPERTY_SALE_TYPE", "S");
		b.putString("cityId", "32");
		// The map gets city 32 through "cityId" in the bundle.
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_MAPSEARCH", host, b));
		SearchHouseByMapActivity m = follow(SearchHouseByMapActivity.class);
		final BaiduMap map = ((MapView) m.findViewById(R.id.bmapView)).getMap();
		until("markers", () -> map.getMarkers().size() > 0);
		settle();
		// The map must be centred near 29.563,106.552 (within 0.001 degrees), away from the device
		// location, and must show the city-32 estate.
		assertEquals(29.563, map.getMapStatus().target.latitude, 0.001);
		assertEquals(106.552, map.getMapStatus().target.longitude, 0.001);
		List<String> names = new ArrayList<String>();
		for (Marker mk : map.getMarkers()) {
			names.add(((M4SearchEstateMap) mk.getExtraInfo().getSerializable("data")).getEstateName());
		}
		assertTrue(names.toString(), names.contains("解放碑大厦"));
	}

	@Test
	public void j9EstatesInTheBoxAreMarkersAndATapListsTheirListings() throws Exception {
		SearchHouseActivity s = search("S", "ProType001");
		// Opens the map from the search's action-bar menu, carrying the same sale and property
		// type.
		s.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
		SearchHouseByMapActivity m = follow(SearchHouseByMapActivity.class);
		final BaiduMap map = ((MapView) m.findViewById(R.id.bmapView)).getMap();
		settle();

		// Moving the map to this point at zoom 13 makes it search the visible box; exactly three
		// estates must come back as markers.
		map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(30.635, 104.03), 13));
		until("markers", () -> map.getMarkers().size() > 0);
		settle();
		Map<String, Marker> markers = new HashMap<String, Marker>();
		for (Marker mk : map.getMarkers()) {
			markers.put(((M4SearchEstateMap) mk.getExtraInfo().getSerializable("data")).getEstateName(), mk);
		}
		assertEquals(new HashSet<String>(Arrays.asList("锦江花园", "宽窄里", "草堂雅居")), markers.keySet());

		// Tapping a marker lists that estate's listings below the map and shows its name as the
		// title.
		map.performMarkerClick(markers.get("锦江花园"));
		final ListView lv = (ListView) m.findViewById(R.id.lv_listView);
		until("the estate's listings", () -> ids(lv).size() == 2);
		assertEquals(new HashSet<String>(Arrays.asList("50001", "50003")), new HashSet<String>(ids(lv)));
		assertEquals("锦江花园", ((TextView) m.findViewById(R.id.tv_name_title)).getText().toString());

		// On the map screen tab 0 holds room counts, and its row 3 (three rooms) leaves only
		// 50003.
		pick((MenuBar) m.findViewById(R.id.extend_menu_bar), 0, 3);
		until("三室", () -> ids(lv).equals(Arrays.asList("50003")));
	}

	@Test
	public void j10ProjectsListedPagedAndOpened() throws Exception {
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_PROPERTY_LIST", host, new Bundle()));
		PropertyListActivity list = follow(PropertyListActivity.class);
		final ListView lv = (ListView) list.findViewById(R.id.lvProperty);
		// All 5 projects arrive at once; scrolling to the bottom and settling must not add a
		// second page.
		until("projects", () -> rows(lv, LinkageSummary.class).size() == 5);
		// Builds the first row's view to check the bound name and the price, which is formatted
		// with a thousands separator.
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("天府新城", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("13,800", ((TextView) first.findViewById(R.id.tv_price)).getText().toString());
		scrollToBottom(lv);
		settle();
		assertEquals(5, rows(lv, LinkageSummary.class).size());

		LinkageSummary row = rows(lv, LinkageSummary.class).get(2);
		lv.performItemClick(null, 2, 2);
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PropertyActivity.class.getName(), it.getComponent().getClassName());
		// The project id is passed as a serializable extra and the name as the "title" string.
		assertEquals(row.getLinkageId(), it.getSerializableExtra("id"));
		assertEquals(row.getLinkageName(), it.getStringExtra("title"));
	}
}
