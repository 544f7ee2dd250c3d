/*
 * Tests the project and listing detail screens, agents, namecard, map link, image viewer and login
 * dialog. Each is opened through ThisApp.defaultDispatcher events against a fresh Backend per
 * test. The file keeps its own helpers: until pumps the main looper with a ten-second deadline,
 * next asserts the class of the next started activity, and follow builds that activity.
 * openListing and openProject treat the backend's visit count reaching one as the sign that the
 * detail has loaded. Tests start logged out unless they call login().
 */
package com.ixvito.mtho2o.user.activity;

import static com.ixvito.mtho2o.user.StartApp.answer;
import static com.ixvito.mtho2o.user.StartApp.callback;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.eagletsoft.mobi.common.activity.image.ImageViewerActivity;
import com.eagletsoft.mobi.common.event.Event;
import com.ixvito.mtho2o.call.CallHistoryDbHelper;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.favorite.FavoriteDbHelper;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.estate.EstateItem;
import com.ixvito.mtho2o.model.favobj.Input4FavObj;
import com.ixvito.mtho2o.model.favobj.M4IsFavObj;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.appointment.AppointmentFlowActivity;
import com.ixvito.mtho2o.user.activity.house.PropertyPropViewActivity;
import com.ixvito.mtho2o.user.activity.house.SearchHouseActivity;
import com.ixvito.mtho2o.user.activity.my.BrowseHistoryActivity;
import com.ixvito.mtho2o.user.activity.my.LoginActivity;
import com.ixvito.mtho2o.user.activity.my.LoginDialogActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * J11-J16, J18: the project and listing screens, agents, namecard, map link, image viewer and the
 * login dialog, driven from their events against the backend in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
	private Backend backend;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		// Nobody is logged in here, so j13, j14 and j18 can check the logged-out paths.
		backend = serve(0);
		CityLocal.getInstance().login("28");
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Idles the main looper (where the answers come) until cond holds. */
	private void until(String what, BooleanSupplier cond) throws InterruptedException {
		// Ten seconds from the first check.
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			// Checked before each idle, so a condition still false past the deadline fails with
			// "timed out: " plus what.
			assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives background threads time to post their answers.
			Thread.sleep(5);
		}
	}

	private void login() throws InterruptedException {
		ServiceUsages.login("login", callback, "13800000001", "123456", "");
		// Stores the demo user the server returned as the current user.
		UserLocal.getInstance().login((User) answer("login"), null);
	}

	private Intent next(Class<?> cls) {
		// Removes the intent from the queue; if nothing was started, the null result makes the
		// next line throw.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	private <T extends Activity> T follow(Class<T> cls) {
		// Builds the screen from the very intent the app started, extras included.
		return Robolectric.buildActivity(cls, next(cls)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the button that reads label. */
	private static void tap(Activity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// Collects views whose text contains label; if none matches, get(0) throws.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** The listing 50003 (two past viewings) opened as a search row opens it; loaded, its visit counted. */
	private SecondPropertyActivity openListing() throws InterruptedException {
		Bundle bundle = new Bundle();
		bundle.putString("id", "50003");
		bundle.putString("PROPERTY_SALE_TYPE", "S");
		bundle.putString("cityId", "28");
		bundle.putString("title", "锦江花园3室");
		// Dispatched as a search row would open listing 50003 for sale in city 28.
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_SECOND_PROPERTY", host, bundle));
		SecondPropertyActivity detail = follow(SecondPropertyActivity.class);
		// The server counting exactly one visit means the detail request was served once.
		until("listing loaded", () -> backend.visits("second", "50003") == 1);
		return detail;
	}

	/** The first project of the new-home list, opened by a tap on its row. */
	private PropertyActivity openProject() throws InterruptedException {
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_PROPERTY_LIST", host, new Bundle()));
		final PropertyListActivity list = follow(PropertyListActivity.class);
		final ListView lv = (ListView) list.findViewById(R.id.lvProperty);
		until("project list", () -> lv.getAdapter().getCount() > 1);
		// Clicks position 0 with a null view, as the click handler only needs the position.
		lv.performItemClick(null, 0, 0);
		PropertyActivity detail = follow(PropertyActivity.class);
		// Project 701 is the first row of the list.
		until("project loaded", () -> backend.visits("property", "701") == 1);
		return detail;
	}

	private boolean serverFavourite(String objId) throws InterruptedException {
		Input4FavObj input = new Input4FavObj();
		input.setObjId(objId);
		// Type "2" matches the type used when favouriting a listing.
		input.setType("2");
		ServiceUsages.isFavObj("isFav", callback, input, "28");
		// An isFav of 1 means favoured; any other value counts as not.
		return ((M4IsFavObj) answer("isFav")).getIsFav() == 1;
	}

	@Test
	public void j11ProjectShownKeptInHistoryAndBooked() throws Exception {
		login();
		// The history screen is built before the project is opened, so it must refresh to show it.
		ActivityController<BrowseHistoryActivity> history = Robolectric.buildActivity(BrowseHistoryActivity.class).setup();
		PropertyActivity detail = openProject();
		assertEquals("天府新城", text(detail, R.id.tv_name));
		assertEquals("均价 13800元/㎡", text(detail, R.id.tv_price));

		// Pausing and resuming reloads the history, which then holds the one visited project.
		history.pause().resume();
		ListView rows = (ListView) history.get().findViewById(R.id.lv_content);
		assertEquals(1, rows.getAdapter().getCount());

		detail.findViewById(R.id.btn_book).performClick();
		Intent book = next(AppointmentFlowActivity.class);
		// A project books with witType 1 and its id.
		assertEquals(1, book.getIntExtra("witType", 0));
		assertEquals("701", book.getStringExtra("objId"));
	}

	@Test
	public void j12ListingFavouriteAndSameEstate() throws Exception {
		login();
		SecondPropertyActivity detail = openListing();
		assertEquals("149万", text(detail, R.id.tv_price));
		assertTrue(text(detail, R.id.tv_price_history).startsWith("2024-02-13  162万"));
		assertTrue(text(detail, R.id.tv_estate).startsWith("锦江花园："));
		detail.findViewById(R.id.tv_propview).performClick();
		PropertyPropViewActivity viewings = follow(PropertyPropViewActivity.class);
		// The viewings list holds the listing's two viewings plus one extra row.
		assertEquals(2 + 1, ((ListView) viewings.findViewById(R.id.listview)).getAdapter().getCount());

		FavoriteDbHelper db = new FavoriteDbHelper(detail);
		String userId = UserLocal.getInstance().getCurrentUserId();

		final TextView fav = (TextView) detail.findViewById(R.id.tv_favorite);
		// Each tap must change both the server favourite and the local favourite table. The test
		// waits on the tab's selected state first.
		fav.performClick();
		until("saved", () -> fav.isSelected());
		assertTrue(serverFavourite("50003") && db.isFavorite(userId, "50003", "S"));
		fav.performClick();
		until("dropped", () -> !fav.isSelected());
		assertFalse(serverFavourite("50003") || db.isFavorite(userId, "50003", "S"));

		detail.findViewById(R.id.tv_estate).performClick();
		Intent search = next(SearchHouseActivity.class);
		// Both extras must be true to search the same estate from a detail screen.
		assertTrue(search.getBooleanExtra("isFromCRMDetail", false) && search.getBooleanExtra("isSameLocation", false));
		assertEquals("锦江花园", ((EstateItem) search.getSerializableExtra("estate_item")).getESTATE_NAME());
	}

	@Test
	public void j13AgentsCallAndChat() throws Exception {
		// Calls the agents handler directly, with no view.
		openListing().onAgents(null);
		AgentSelectionActivity agents = follow(AgentSelectionActivity.class);
		final ListView lv = (ListView) agents.findViewById(R.id.lv_content);
		until("agents", () -> lv.getAdapter().getCount() > 0);
		View row = lv.getAdapter().getView(0, null, lv);
		String name = text(row, R.id.tv_name);
		// logged out, a chat asks for the login first
		row.findViewById(R.id.button_chat).performClick();
		// Logged out, tapping chat opens LoginActivity.
		next(LoginActivity.class);

		login();
		row.findViewById(R.id.button_call).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		// The call is recorded in the call history, with the agent's name kept in its district
		// name field.
		assertEquals(name, new CallHistoryDbHelper(agents).listHistorys(UserLocal.getInstance().getCurrentUserId()).get(0).getDistrictName());

		row.findViewById(R.id.button_chat).performClick();
		Connection conn = (Connection) next(ChatActivity.class).getSerializableExtra("connection");
		// Logged in, the chat opens with the agent's name already set on the connection.
		assertEquals(name, conn.getFriendName());
	}

	@Test
	public void j14Namecard() throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class);
		it.putExtra("id", "2001");
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, it).setup().get();
		// The name being non-empty marks the namecard as loaded.
		until("namecard", () -> text(profile, R.id.tv_name).length() > 0);
		assertEquals("张伟", text(profile, R.id.tv_name));
		assertEquals("成交 7", text(profile, R.id.tv_deals));
		// logged out: the call is made, a chat asks for the login first
		profile.call(null);
		// Calling needs no login; messaging while logged out opens LoginActivity.
		assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		profile.sendMessage(null);
		next(LoginActivity.class);

		// an agent the server does not know: the load fails, and call and message do nothing
		it.putExtra("id", "2999");
		UserProfileActivity unknown = Robolectric.buildActivity(UserProfileActivity.class, it).setup().get();
		// Id 2999 is unknown to the server, so the load ends with a toast.
		until("load failed", () -> "经纪人不存在".equals(ShadowToast.getTextOfLatestToast()));
		tap(unknown, "打电话");
		tap(unknown, "发消息");
		// Null proves neither tap started anything, since the dial and login intents were already
		// taken from the queue.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void j15J16MapLatitudeFirstAndViewerAtTappedPicture() throws Exception {
		PropertyActivity detail = openProject();
		detail.findViewById(R.id.tv_address).performClick();
		Intent geo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The geo URI must put latitude first (30 and six decimals), then longitude (104 and six
		// decimals), then a query.
		assertTrue(geo.getDataString(), geo.getDataString().matches("geo:30\\.\\d{6},104\\.\\d{6}\\?q=.+"));

		((ViewGroup) detail.findViewById(R.id.ll_pics)).getChildAt(1).performClick();
		ImageViewerActivity viewer = follow(ImageViewerActivity.class);
		// Tapping the second picture, index 1, opens the viewer on page 1.
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.common_vp_images)).getCurrentItem());
	}

	@Test
	public void j18BookWhileLoggedOutGoesThroughLoginDialog() throws Exception {
		// Booking while logged out goes to the login dialog first.
		openListing().findViewById(R.id.btn_book).performClick();
		LoginDialogActivity dialog = follow(LoginDialogActivity.class);
		((EditText) dialog.findViewById(R.id.phone_number)).setText("13800000001");
		((EditText) dialog.findViewById(R.id.password)).setText("123456");
		dialog.findViewById(R.id.login_btn).performClick();
		// The dialog finishes once the login has succeeded.
		until("logged in", () -> dialog.isFinishing());
		assertNotNull(UserLocal.getInstance().getCurrent());
		Intent book = next(AppointmentFlowActivity.class);
		// A listing books with witType 2 plus its id and sale type, continuing after login.
		assertEquals(2, book.getIntExtra("witType", 0));
		assertEquals("50003", book.getStringExtra("objId"));
		assertEquals("S", book.getStringExtra("saleType"));
	}
}
