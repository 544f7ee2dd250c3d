/*
 * Exercises the My tab of the main screen and the screens it opens under Robolectric, against a
 * stub Backend started per test and, in one test, restarted with an altered seed. myTab runs
 * LoadingActivity, builds MainActivity from the intent next gives for it, taps the tab and returns
 * the view of the fragment tagged "my"; tests then tap its buttons and build the screens they
 * start with open and next. Results are checked on screen, in the local SQLite helpers for
 * history, calls and favourites, and through backend queries and counters. The main controller is
 * kept in a field so tearDown can wind it down before stopping the backend.
 */
package com.ixvito.mtho2o.user.activity.my;

import static com.ixvito.mtho2o.user.StartApp.answer;
import static com.ixvito.mtho2o.user.StartApp.callback;
import static com.ixvito.mtho2o.user.StartApp.login;
import static com.ixvito.mtho2o.user.StartApp.next;
import static com.ixvito.mtho2o.user.StartApp.seed;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static com.ixvito.mtho2o.user.StartApp.texts;
import static com.ixvito.mtho2o.user.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.local.AppVersionLocal;
import com.google.gson.JsonObject;
import com.ixvito.mtho2o.call.CallHistoryDbHelper;
import com.ixvito.mtho2o.favorite.FavoriteDbHelper;
import com.ixvito.mtho2o.favorite.HistoryDbHelper;
import com.ixvito.mtho2o.favorite.PropertyRec;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.code.Input4GetCode;
import com.ixvito.mtho2o.model.favobj.Input4FavObj;
import com.ixvito.mtho2o.model.favobj.M4IsFavObj;
import com.ixvito.mtho2o.model.user.Input4UserRegister;
import com.ixvito.mtho2o.user.StartApp;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.LoadingActivity;
import com.ixvito.mtho2o.user.activity.MainActivity;
import com.ixvito.mtho2o.user.activity.SecondPropertyActivity;
import com.ixvito.mtho2o.user.activity.ShareActivity;
import com.ixvito.mtho2o.user.activity.welcome.WelcomeActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * J24-J29: the My tab and the screens it opens (browse and call history, saved listings,
 * settings and push, invite friends), against the backend in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTabJobsTest {
	/**
	 * May be replaced within a test with a reseeded backend, so tearDown stops whichever one is
	 * current.
	 */
	private Backend backend;
	/**
	 * Stays null in a test that never calls myTab, which tearDown checks before winding it down.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		backend = serve(0);
	}

	@After
	public void tearDown() {
		if (main != null) {
			// Takes MainActivity through pause, stop and destroy so it does not outlive the test.
			main.pause().stop().destroy();
		}
		backend.stop();
	}

	/** Launches the app to the main screen and opens the My tab. */
	private View myTab() {
		// Clears the welcome state in AppVersionLocal before the loading screen runs.
		AppVersionLocal.getInstance().clearWelcome();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		// Built from the intent next gives for MainActivity after the loading screen has run.
		main = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
		main.get().findViewById(R.id.main_tab_my).performClick();
		// The fragment tagged "my" is looked up after the tab click; its root view scopes all
		// later lookups to the tab.
		return main.get().getSupportFragmentManager().findFragmentByTag("my").getView();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Dialog shownDialog() {
		until("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	// ---------------------------------------------------------------- J24

	@Test
	public void shortcutAsksForLoginThenHeaderAndPointsShow() {
		View my = myTab();
		// Logged out, the tab shows the no-user label; the helpline number shows already.
		assertEquals(View.VISIBLE, my.findViewById(R.id.tv_nouser).getVisibility());
		assertEquals("4008002828", text(my, R.id.tv_helpline));

		my.findViewById(R.id.btn_fav).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(main.get()).getNextStartedActivityForResult();
		// Without a login, the favourites button asks for the login screen with request code 9.
		assertEquals(9, asked.requestCode);
		LoginActivity login = open(LoginActivity.class, asked.intent);
		((TextView) login.findViewById(R.id.phone_number)).setText("13800000001");
		((TextView) login.findViewById(R.id.password)).setText("123456");
		// Calls login directly with a null view instead of tapping the button.
		login.login(null);
		until("logged in", () -> login.isFinishing());
		shadowOf(main.get()).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
		// Pause and resume put the tab through its resume path; the asserts below expect the
		// header to show the user after it.
		main.pause().resume();

		assertEquals(View.INVISIBLE, my.findViewById(R.id.tv_nouser).getVisibility());
		assertEquals("测试用户", text(my, R.id.tv_title));
		assertEquals("13800000001", text(my, R.id.tv_phone));
		// Points arrive asynchronously; the text starts with the point count and also contains the
		// city name.
		until("points", () -> text(my, R.id.tvPoints).startsWith("120分"));
		assertTrue(text(my, R.id.tvPoints).contains("成都"));

		my.findViewById(R.id.btnPoints).performClick();
		MyPointsActivity points = open(MyPointsActivity.class, next(MyPointsActivity.class));
		// The address is the backend base, then web/mypoints.html with the user's access token,
		// cityId 28 and appType OTOAOS as query parameters.
		assertEquals(backend.url() + "web/mypoints.html?token=" + UserLocal.getInstance().getCurrent().getAccessToken()
				+ "&cityId=28&appType=OTOAOS", shadowOf((WebView) points.findViewById(R.id.wv_loan)).getLastLoadedUrl());
	}

	@Test
	public void pointsPageWithoutTheCityOverrideGoesOverHttps() throws Exception {
		JsonObject seed = seed();
		// only the chat "rid" entry: no "mypoints" page for the city
		seed.getAsJsonArray("webViews").remove(1);
		backend.stop();
		backend = serve(seed);
		// Logs in before the tab is built, so the tab opens already logged in.
		login();
		myTab().findViewById(R.id.btnPoints).performClick();
		MyPointsActivity points = open(MyPointsActivity.class, next(MyPointsActivity.class));
		String url = shadowOf((WebView) points.findViewById(R.id.wv_loan)).getLastLoadedUrl();
		// The url is passed as the failure message so a wrong address is shown.
		assertTrue(url, url.startsWith("https://"));
	}

	// ---------------------------------------------------------------- J25

	@Test
	public void viewedListingIsListedReopenedAndCleared() {
		View my = myTab();
		Bundle listing = new Bundle();
		listing.putString("id", "50003");
		listing.putString("PROPERTY_SALE_TYPE", "S");
		listing.putString("cityId", "28");
		listing.putString("title", "锦江花园3室");
		// Opens a listing the way the app does, through the dispatcher, with id 50003, sale type S
		// and city 28.
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_SECOND_PROPERTY", main.get(), listing));
		open(SecondPropertyActivity.class, next(SecondPropertyActivity.class));
		// Waits until the backend has served that listing exactly once, which means the screen
		// loaded it.
		until("listing loaded", () -> backend.visits("second", "50003") == 1);

		my.findViewById(R.id.btn_visit_history).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		// Browse history is started for result with request code 16.
		assertEquals(16, started.requestCode);
		BrowseHistoryActivity history = open(BrowseHistoryActivity.class, started.intent);
		ListView list = (ListView) history.findViewById(com.ixvito.mtho2o.R.id.lv_content);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(texts(list).toString(), texts(list).get(0).contains("锦江花园"));

		// Tapping the row reopens the listing with the same id and sale type.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent reopened = next(SecondPropertyActivity.class);
		assertEquals("50003", reopened.getStringExtra("id"));
		assertEquals("S", reopened.getStringExtra("PROPERTY_SALE_TYPE"));

		shadowOf(history).clickMenuItem(R.id.action_clear);
		shownDialog().findViewById(R.id.tvYes).performClick();
		// Confirming the clear dialog empties the list at once and shows the no-data view.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.v_nodata).getVisibility());
		HistoryDbHelper db = new HistoryDbHelper(history);
		// The stored history is empty too; findAll is queried with an empty string.
		assertTrue(db.findAll("").isEmpty());
		db.close();
	}

	// ---------------------------------------------------------------- J26

	@Test
	public void callsAreListedOneDeletedThenCleared() {
		// Logged in so the calls are stored under user 1001, which the database checks use.
		login();
		View my = myTab();
		my.findViewById(R.id.btn_help).performClick();
		// Two taps record two calls to the helpline; the started intent dials tel:4008002828.
		my.findViewById(R.id.btn_help).performClick();
		assertEquals("tel:4008002828", shadowOf(main.get()).getNextStartedActivity().getDataString());

		my.findViewById(R.id.btn_call_history).performClick();
		MydailHistoryActivity calls = open(MydailHistoryActivity.class, next(MydailHistoryActivity.class));
		final ListView list = (ListView) calls.findViewById(R.id.listview);
		until("calls listed", () -> list.getChildCount() == 2);
		// The first row shows the name string the screen gives the helpline.
		assertEquals("客服电话", text(list.getChildAt(0), R.id.tv_name));

		// Deleting the second row leaves one entry in both the list and the database.
		list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		until("row deleted", () -> list.getAdapter().getCount() == 1);
		CallHistoryDbHelper db = new CallHistoryDbHelper(calls);
		assertEquals(1, db.listHistorys("1001").size());

		shadowOf(calls).clickMenuItem(R.id.actoin_clean_dail_history);
		shownDialog().findViewById(R.id.tvYes).performClick();
		// Clearing hides the list and shows the no-data text.
		until("no data", () -> calls.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(db.listHistorys("1001").isEmpty());
		db.close();
	}

	// ---------------------------------------------------------------- J27

	@Test
	public void savedListingsPageAndOneIsRemoved() {
		login();
		// Saves eleven listings, 50001 to 50011, on the backend, waiting for each answer before
		// the next call.
		for (int id = 50001; id <= 50011; id++) {
			ServiceUsages.favorite("fav", callback, "" + id, "2", "S", "28");
			answer("fav");
		}
		// the listing screen keeps the device's copy of each favourite
		FavoriteDbHelper db = new FavoriteDbHelper(RuntimeEnvironment.getApplication());
		PropertyRec rec = new PropertyRec();
		rec.setUserId("1001");
		rec.setPropId("50011");
		rec.setSaleType("S");
		// Only 50011 gets a device copy; after the remove below that copy must be gone.
		db.insert(rec);
		View my = myTab();
		my.findViewById(R.id.btn_fav).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		// Logged in, the favourites button is started for result with request code 15.
		assertEquals(15, started.requestCode);
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_MY_SAVE_PROP", main.get(), null));
		MySavePropActivity saved = open(MySavePropActivity.class, next(MySavePropActivity.class));
		final ListView list = (ListView) saved.findViewById(R.id.lv_listview);
		// The first page holds ten listings; the adapter counts one more row than that.
		until("first page", () -> list.getAdapter().getCount() == 10 + 1);

		list.smoothScrollToPosition(10);
		// Scrolling to the last row loads the second page, which brings the eleventh listing.
		until("second page", () -> list.getAdapter().getCount() == 11 + 1);

		// the newest saved (50011) comes first
		list.setSelection(0);
		until("first row laid out", () -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		// Removing the top row, 50011, drops the count back to ten plus one.
		until("removed", () -> list.getAdapter().getCount() == 10 + 1);
		assertFalse(db.isFavorite("1001", "50011", "S"));
		db.close();
		Input4FavObj fav = new Input4FavObj();
		fav.setObjId("50011");
		fav.setType("2");
		fav.setSaleType("S");
		ServiceUsages.isFavObj("isFav", callback, fav, "28");
		// The backend also reports 50011 as no longer a favourite, with isFav 0.
		assertEquals(0, ((M4IsFavObj) answer("isFav")).getIsFav());
	}

	// ---------------------------------------------------------------- J28

	@Test
	public void updateCheckOffersNewerVersionAndPushTurnsOffAndOn() {
		View my = myTab();
		// The backend now reports version 9.0, newer than the 1.0 the settings screen shows.
		backend.appVersion("9.0");
		my.findViewById(R.id.btn_setting).performClick();
		MySettingActivity setting = open(MySettingActivity.class, next(MySettingActivity.class));
		assertTrue(text(setting.getWindow().getDecorView(), R.id.tv_version).contains("1.0"));

		setting.findViewById(R.id.re_welcome_page).performClick();
		// The welcome row starts WelcomeActivity.
		next(WelcomeActivity.class);

		setting.findViewById(R.id.re_version_updating).performClick();
		Dialog offer = shownDialog();
		// The update offer shows the release note the backend sends.
		assertEquals("修复了一些问题，提升了稳定性。", text(offer.getWindow().getDecorView(), R.id.tv_dialog_message));
		// the backend's file is no package of this app: downloaded, not installed, deleted
		offer.findViewById(R.id.tvYes).performClick();
		final Dialog download = shownDialog();
		until("downloaded", () -> !download.isShowing());
		// After the download dialog closes nothing is started, the downloaded file is gone and the
		// settings screen stays open.
		assertNull(shadowOf(setting).getNextStartedActivity());
		assertFalse(new File(setting.getExternalFilesDir(null), "update.apk").exists());
		assertFalse(setting.isFinishing());

		setting.findViewById(R.id.re_message_setting).performClick();
		MsgSettingActivity push = open(MsgSettingActivity.class, next(MsgSettingActivity.class));
		assertTrue(UserLocal.getInstance().isPushEnabled());
		assertNotNull(UserLocal.getInstance().getPushUserId());
		View selector = push.findViewById(R.id.push_selector);
		selector.performClick();
		// Turning push off clears the push user id and greys the open label; turning it on
		// restores both.
		assertFalse(UserLocal.getInstance().isPushEnabled());
		assertNull(UserLocal.getInstance().getPushUserId());
		assertEquals(push.getResources().getColor(R.color.grey_text), ((TextView) push.findViewById(R.id.tvOpen)).getCurrentTextColor());
		selector.performClick();
		assertTrue(UserLocal.getInstance().isPushEnabled());
		assertNotNull(UserLocal.getInstance().getPushUserId());

		// a download that breaks off (the server is gone) closes its dialog and says so
		setting.findViewById(R.id.re_version_updating).performClick();
		Dialog again = shownDialog();
		// The backend is stopped after the offer is shown but before the download starts.
		backend.stop();
		again.findViewById(R.id.tvYes).performClick();
		final Dialog broken = shownDialog();
		until("download failed", () -> ShadowToast.showedToast("下载更新失败"));
		// The failure toast is shown and the download dialog closes.
		assertFalse(broken.isShowing());
	}

	// ---------------------------------------------------------------- J29

	@Test
	public void inviteScreenShowsMyCodeAndWhoRegisteredWithIt() {
		Input4GetCode code = new Input4GetCode();
		code.setMobile("13900000009");
		ServiceUsages.getCode("code", callback, code);
		// Gets a code for a new number so the registration below can pass the code the backend
		// issued.
		answer("code");
		Input4UserRegister reg = new Input4UserRegister();
		reg.setMobile("13900000009");
		reg.setPassword("654321");
		reg.setDisplayName("小王");
		reg.setCheckcode(backend.code("13900000009"));
		// Registers with 1001 as the invite code, so user 1001 has one invited user before logging
		// in.
		reg.setInviteCode("1001");
		ServiceUsages.registerUser("reg", callback, reg);
		answer("reg");
		login();

		View my = myTab();
		my.findViewById(R.id.btn_share).performClick();
		ShareActivity share = open(ShareActivity.class, next(ShareActivity.class));
		// The share screen shows 1001 as the user's code.
		assertEquals("1001", text(share.getWindow().getDecorView(), R.id.tvCode));
		final ViewGroup records = (ViewGroup) share.findViewById(R.id.llRecords);
		// The invited users load asynchronously; exactly one row is expected.
		until("invited users", () -> records.getChildCount() == 1);
		share.findViewById(R.id.llRecommendRecord).performClick();
		// Tapping the records header makes the list visible.
		assertEquals(View.VISIBLE, records.getVisibility());
		assertEquals("小王", text(records.getChildAt(0), R.id.tvUserName));
		assertEquals("等待登录", text(records.getChildAt(0), R.id.tvBouns));
		// The description includes the reward text served by the backend.
		assertTrue(text(share.getWindow().getDecorView(), R.id.tvDescription).contains("奖励50积分"));

		share.findViewById(R.id.ivWechat).performClick();
		// Gives the share attempt a moment to fail; no failure toast may appear.
		StartApp.idle(100);
		assertFalse(ShadowToast.showedToast("分享失败请稍后再试"));

		// with no answer from the server there is no share text: sharing still goes out
		backend.stop();
		// A second share screen built after the backend stopped, so it has no server data.
		ShareActivity offline = open(ShareActivity.class, new Intent(share, ShareActivity.class));
		offline.findViewById(R.id.ivWechat).performClick();
		offline.findViewById(R.id.ivWechatCircle).performClick();
		StartApp.idle(100);
		// Neither share button shows the failure toast without server data.
		assertFalse(ShadowToast.showedToast("分享失败请稍后再试"));
	}
}
