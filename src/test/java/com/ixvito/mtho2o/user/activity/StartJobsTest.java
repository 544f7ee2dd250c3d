/*
 * Tests the app start from LoadingActivity through the welcome pages to MainActivity, then the
 * main tabs, the home tab and the city switch. Each test gets its backend through use(), which
 * stops the previous one, so a test can swap in a backend with a changed seed or on a chosen port.
 * tearDown clears the location property that J1 sets and stops whatever backend is current.
 * start() clears the welcome flag first, so it skips the welcome pages that J2 expects to see.
 */
package com.ixvito.mtho2o.user.activity;

import static com.ixvito.mtho2o.user.StartApp.answer;
import static com.ixvito.mtho2o.user.StartApp.button;
import static com.ixvito.mtho2o.user.StartApp.callback;
import static com.ixvito.mtho2o.user.StartApp.follow;
import static com.ixvito.mtho2o.user.StartApp.next;
import static com.ixvito.mtho2o.user.StartApp.point;
import static com.ixvito.mtho2o.user.StartApp.seed;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static com.ixvito.mtho2o.user.StartApp.texts;
import static com.ixvito.mtho2o.user.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.eagletsoft.mobi.common.local.AppVersionLocal;
import com.google.gson.JsonObject;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.handheld.user.activity.PushConnectorActivity;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.LoanConfig;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.user.activity.entrust.SaleApplyActivity;
import com.ixvito.mtho2o.user.activity.house.SearchHouseActivity;
import com.ixvito.mtho2o.user.activity.my.BrowseHistoryActivity;
import com.ixvito.mtho2o.user.activity.my.LoanActivity;
import com.ixvito.mtho2o.user.activity.welcome.WelcomeActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * J1-J5: start, welcome pages, the main screen's tabs, the home tab and switching city, from the
 * launcher screen against the backend in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Every test starts with a default backend; some replace it.
		use(serve(0));
	}

	@After
	public void tearDown() {
		System.clearProperty("mtho2o.location");
		// Null when failedLoadOffersRetry stopped the backend and ended before serving a new one.
		if (backend != null) {
			backend.stop();
		}
	}

	private void use(Backend b) {
		if (backend != null) {
			// Stops the old backend before taking the new one, so only one runs.
			backend.stop();
		}
		backend = b;
	}

	/** Launches the app (welcome pages seen before) and follows it to the main screen. */
	private MainActivity start() {
		// Marks the welcome pages as seen, so loading goes straight to MainActivity.
		AppVersionLocal.getInstance().clearWelcome();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		return follow(MainActivity.class);
	}

	private static Fragment tab(MainActivity main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Dialog shownDialog() {
		// Waits for a dialog that is actually showing, not just one created earlier.
		until("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	// ---------------------------------------------------------------- J1

	@Test
	public void startReachesMainWithTheLocatedCity() {
		// The located position and city name the app reads at start; the test expects city 32 with
		// that name.
		System.setProperty("mtho2o.location", "29.56,106.55,重庆");
		MainActivity main = start();

		assertEquals("32", CityLocal.getInstance().getCurrent());
		assertEquals("重庆", CityLocal.getInstance().getCurrentCity().getCityName());
		// Two cities come from the backend, and the user protocol text is loaded as well.
		assertEquals(2, CityLocal.getInstance().getCityList().size());
		assertFalse(UserLocal.getInstance().getUserProtocol().isEmpty());
		until("city item", () -> texts(main.getWindow().getDecorView()).contains("重庆"));
	}

	@Test
	public void newerVersionOffersTheUpdateAndNotNowGoesOn() throws Exception {
		JsonObject seed = seed();
		JsonObject version = seed.getAsJsonObject("appVersion");
		// A version number above the app's own makes the update offer appear.
		version.addProperty("version", "99.0");
		// the file comes from a port nobody listens on: the download breaks off
		ServerSocket socket = new ServerSocket(0);
		// The port was free and its socket is closed, so nothing listens there and the download
		// fails.
		version.addProperty("url", "http://127.0.0.1:" + socket.getLocalPort() + "/update.apk");
		socket.close();
		use(serve(seed));
		AppVersionLocal.getInstance().clearWelcome();
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();

		Dialog dialog = shownDialog();
		// The dialog message is the version's feature text from the seed.
		assertEquals(version.get("feature").getAsString(), text(dialog.getWindow().getDecorView(), R.id.tv_dialog_message));
		// leaving the app and coming back brings the offer back
		loading.pause().resume();
		// The same dialog is still showing after a pause and resume.
		assertTrue(dialog.isShowing());
		// a broken download says so and offers the update again
		dialog.findViewById(R.id.tvYes).performClick();
		// After a failed download the toast shows and the offer stays open.
		until("download failed", () -> ShadowToast.showedToast("下载更新失败") && dialog.isShowing());
		dialog.findViewById(R.id.btnNo).performClick();
		// Choosing not now continues to MainActivity.
		follow(MainActivity.class);
	}

	@Test
	public void failedLoadOffersRetry() throws Exception {
		int port;
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		// Reserves a free port and frees it, so the address it makes is dead.
		socket.close();
		backend.stop();
		// Cleared so that use() and tearDown do not stop it a second time.
		backend = null;
		// Points the app at the dead address, so loading fails.
		point("http://127.0.0.1:" + port + "/");
		AppVersionLocal.getInstance().clearWelcome();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();

		until("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(loading.getString(com.ixvito.mtho2o.R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(loading.getString(com.ixvito.mtho2o.R.string.quit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		// A backend on that same port makes the retry succeed.
		use(serve(port));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(MainActivity.class);
		// With no location property set, the default city 28 is used.
		assertEquals("28", CityLocal.getInstance().getCurrent());
	}

	// ---------------------------------------------------------------- J2

	@Test
	public void welcomePagesThenSkipGoesHome() {
		// The welcome flag is left as it is here, so loading goes to the welcome pages.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		WelcomeActivity welcome = follow(WelcomeActivity.class);
		ViewPager pager = (ViewPager) welcome.findViewById(com.ixvito.mtho2o.R.id.viewPage);
		assertEquals(5, pager.getAdapter().getCount());

		// The screen's button skips the pages, opens MainActivity and records that the welcome was
		// seen.
		button(welcome.getWindow().getDecorView()).performClick();
		follow(MainActivity.class);
		assertTrue(welcome.isFinishing());
		assertFalse(AppVersionLocal.getInstance().isNeedWelcome());
	}

	// ---------------------------------------------------------------- J3

	@Test
	public void tabsSwitchAndTakeTheirResults() {
		MainActivity main = start();
		Fragment home = tab(main, "home"), message = tab(main, "message"), my = tab(main, "my");
		// The city item in the home tab's menu marks the home tab as shown.
		until("city item", () -> texts(main.getWindow().getDecorView()).contains("成都"));

		main.findViewById(R.id.main_tab_message).performClick();
		assertTrue(home.isHidden());
		assertFalse(message.isHidden());
		assertEquals(main.getString(R.string.main_tab_message), main.getTitle());
		// Switching to messages hides the home tab and removes its city item from the menu.
		until("home menu gone", () -> !texts(main.getWindow().getDecorView()).contains("成都"));

		main.findViewById(R.id.main_tab_my).performClick();
		assertFalse(my.isHidden());
		assertTrue(message.isHidden());

		// "去看看" on the browse history (request 16) brings the home tab back with its popup
		my.getView().findViewById(R.id.btn_visit_history).performClick();
		ShadowActivity.IntentForResult history = shadowOf(main).getNextStartedActivityForResult();
		// Browse history opens for request 16.
		assertEquals(16, history.requestCode);
		BrowseHistoryActivity browse = Robolectric.buildActivity(BrowseHistoryActivity.class, history.intent).setup().get();
		button(browse.getWindow().getDecorView()).performClick();
		// The history screen's result, relayed to MainActivity, switches back to the home tab and
		// shows its popup.
		shadowOf(main).receiveResult(history.intent, shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());
		assertFalse(home.isHidden());
		assertTrue(my.isHidden());
		assertNotNull(shownDialog().findViewById(R.id.popup_buttons_layout));
	}

	@Test
	public void chatPushOpensTheConversationWithItsSender() {
		ServiceUsages.login("login", callback, "13800000001", "123456", "");
		// Logs in first, as a chat push is handled for the current user.
		UserLocal.getInstance().login((User) answer("login"), null);
		Intent push = new Intent(RuntimeEnvironment.getApplication(), PushConnectorActivity.class)
				.putExtra("target", "chat").putExtra("content", "{\"paramdt\":{\"fuid\":\"2001\",\"tuid\":\"1001\"}}");
		Robolectric.buildActivity(PushConnectorActivity.class, push).setup();
		follow(MainActivity.class);

		Intent chat = next(ChatActivity.class);
		assertTrue(chat.getBooleanExtra("push", false));
		// MainActivity then opens the chat with the push flag and the sender as friend.
		assertEquals("2001", ((Connection) chat.getSerializableExtra("connection")).getFriendId());
	}

	// ---------------------------------------------------------------- J4

	@Test
	public void homeTabShowsCountsLoanAndCategories() {
		MainActivity main = start();
		final View home = tab(main, "home").getView();
		ServiceUsages.getVoteCount("votes", callback);
		ServiceUsages.getPropCount("props", callback);
		ServiceUsages.getLoanConfig("loan", callback);
		// Fetches the counts and loan config the home tab should show, then waits until the tab
		// shows the same values.
		final String votes = answer("votes").toString(), props = answer("props").toString();
		LoanConfig loan = (LoanConfig) answer("loan");
		until("counts", () -> votes.equals(text(home, R.id.main_apply_num)) && props.equals(text(home, R.id.main_onsale_num)));

		View banner = home.findViewById(R.id.gv_view);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		LoanActivity page = follow(LoanActivity.class);
		// The loan page loads the configured URL.
		assertEquals(loan.getUrl(), shadowOf((WebView) page.findViewById(R.id.wv_loan)).getLastLoadedUrl());

		home.findViewById(R.id.rl_start).performClick();
		shownDialog().findViewById(R.id.main_shop_btn).performClick();
		Intent search = next(SearchHouseActivity.class);
		// The start dialog's shop button searches type ProType003 for sale, with the building flag
		// false; the default is true, so false must be set by the app.
		assertEquals("ProType003", search.getStringExtra("PROPERTY_TYPE"));
		assertEquals("S", search.getStringExtra("PROPERTY_SALE_TYPE"));
		assertFalse(search.getBooleanExtra("is_search_house_from_building", true));

		home.findViewById(R.id.ll_rent).performClick();
		// The rent entry opens the entrust form with sale type R.
		assertEquals("R", next(SaleApplyActivity.class).getStringExtra("PROPERTY_SALE_TYPE"));
	}

	// ---------------------------------------------------------------- J5

	@Test
	public void pickingAnotherCityChangesTheCityAndTheHomeTitle() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.action_localtion);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The location menu item opens the city picker for request 1.
		assertEquals(1, pick.requestCode);
		LocationActivity location = Robolectric.buildActivity(LocationActivity.class, pick.intent).setup().get();
		// No location property is set in this test, so the picker shows this text for its located
		// city.
		assertEquals("定位失败", text(location.getWindow().getDecorView(), R.id.tv_locat_city));

		ListView list = (ListView) location.findViewById(R.id.location_list);
		List<String> rows = texts(list);
		assertEquals("成都", rows.get(0));
		int ticked = location.getResources().getColor(R.color.primary);
		assertEquals(ticked, ((LocationItemView) list.getAdapter().getView(0, null, list)).title.getCurrentTextColor());
		// Only the current city's row, the first, is drawn in the primary colour.
		assertFalse(ticked == ((LocationItemView) list.getAdapter().getView(1, null, list)).title.getCurrentTextColor());
		// Clicks the row whose text is that city.
		list.performItemClick(null, rows.indexOf("重庆"), 0);
		// The picker stores the new city and finishes.
		until("city picked", () -> location.isFinishing());

		assertEquals("32", CityLocal.getInstance().getCurrent());
		assertEquals("重庆", CityLocal.getInstance().getCurrentCity().getCityName());
		shadowOf(main).receiveResult(pick.intent, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
		// Relaying the picker's result refreshes the main menu's city item.
		until("new city item", () -> texts(main.getWindow().getDecorView()).contains("重庆"));
	}
}
