/*
 * Drives the user app's entrust screens under Robolectric against a fresh local Backend for each
 * test. Each test dispatches a GO_ event from a bare host Activity, builds the next screen from
 * the Intent the app started, fills fields and taps, and then checks toasts, started intents and
 * the entrusts the backend holds for user 1001. Entrusts are created through the services with the
 * StartApp callback and answer pair, and their witQue is set by calling the backend directly.
 * setUp loads city 28 and logs the user out, so most tests call login first, while j43's first
 * test signs in through the login screen. Controllers are kept newest first and closed in tearDown
 * before the backend stops.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import static com.ixvito.mtho2o.user.StartApp.answer;
import static com.ixvito.mtho2o.user.StartApp.callback;
import static com.ixvito.mtho2o.user.StartApp.idle;
import static com.ixvito.mtho2o.user.StartApp.login;
import static com.ixvito.mtho2o.user.StartApp.next;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static com.ixvito.mtho2o.user.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.Backend;

import com.eagletsoft.mobi.common.activity.image.ImageViewerActivity;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.file.FileStore;
import com.google.gson.JsonObject;
import com.ixvito.mtho2o.call.CallHistoryDbHelper;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.entrust.Input4GetPicList;
import com.ixvito.mtho2o.model.entrust.M4GetPicList;
import com.ixvito.mtho2o.model.entrust.Pic;
import com.ixvito.mtho2o.model.estate.In4AddOtoSaleEntrust;
import com.ixvito.mtho2o.model.estate.M4AddOtoSaleEntrust;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ChatActivity;
import com.ixvito.mtho2o.user.activity.SecondPropertyActivity;
import com.ixvito.mtho2o.user.activity.house.QueryBuildingActivity;
import com.ixvito.mtho2o.user.activity.my.LoginActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * J43-J51: applying to sell or rent out a home, my entrusts, an entrust's detail and the owner's
 * changes to it, against the backend in stubs/ (the company's staff moving it through its
 * statuses with the backend's plain call).
 */
@RunWith(RobolectricTestRunner.class)
public class EntrustJobsTest {
	private Backend backend;
	private Activity host;
	/**
	 * Newest first: open inserts at index 0, so tearDown closes the screens in reverse order of
	 * opening.
	 */
	private final List<ActivityController<?>> built = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		backend = serve(0);
		// getCityInfo answers through the shared callback, and answer reads the result under the
		// tag city. It is stored before the city login that follows.
		ServiceUsages.getCityInfo("city", "28", callback);
		CityLocal.getInstance().putCityInfo((City) answer("city"));
		CityLocal.getInstance().login("28");
		// Starts with no user signed in, which makes the apply screen ask for a login in j43.
		UserLocal.getInstance().exit();
		host = open(Activity.class, null);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : built) {
			c.pause().stop().destroy();
		}
		// Signed out again so that no user carries over into the next test.
		UserLocal.getInstance().exit();
		backend.stop();
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		built.add(0, c);
		return c.get();
	}

	private <T extends Activity> T follow(Class<T> cls) {
		return open(cls, next(cls));
	}

	private void go(String event, String... extras) {
		Bundle bundle = new Bundle();
		// extras are read as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last key, and with no extras the bundle is empty but not null.
		for (int i = 0; i < extras.length; i += 2) {
			bundle.putString(extras[i], extras[i + 1]);
		}
		ThisApp.defaultDispatcher.dispatch(Event.make(event, host, bundle));
	}

	/** The screen the activity started for a result; the plain list of started screens is cleared. */
	private static IntentForResult forResult(Activity a) {
		// Taking the activity's for-result entry leaves the application's plain list untouched, so
		// that list is cleared to keep a later next or peek from seeing the same start.
		IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return it;
	}

	/** A home at 金沙湾 the demo user has put up for sale, moved by the staff to witQue (agent 张伟). */
	private String entrust(String witQue) {
		// Estate 1007, area 89, price 120, 3 bedrooms; the answer's entrustId becomes the saleId.
		In4AddOtoSaleEntrust in = new In4AddOtoSaleEntrust();
		in.setHouseId("1007");
		in.setPropertyType("ProType001");
		in.setArea("89");
		in.setAddressDetail("3栋501");
		in.setSalePrice("120");
		in.setBedroomNumber("3");
		ServiceUsages.addOtoSaleEntrust("add", callback, in);
		String saleId = ((M4AddOtoSaleEntrust) answer("add")).getEntrustId();
		// 101 is the witQue a new entrust already has, as j43 asserts, so only other values need a
		// backend call, which also assigns agent 2001.
		if (!"101".equals(witQue)) {
			backend.entrustStatus(saleId, witQue, "2001");
		}
		return saleId;
	}

	private static JsonObject held(Backend b, String saleId) {
		// Linear search of user 1001's entrusts by saleId. Returns null when none matches.
		for (JsonObject e : b.entrustsOf("1001")) {
			if (saleId.equals(e.get("saleId").getAsString())) {
				return e;
			}
		}
		return null;
	}

	private String held(String saleId, String key) {
		JsonObject e = held(backend, saleId);
		// A missing key and a JSON null both yield null. An unknown saleId throws
		// NullPointerException, because held returns null.
		return e.has(key) && !e.get(key).isJsonNull() ? e.get(key).getAsString() : null;
	}

	/** The detail of an entrust, opened as the list opens it. */
	private EntrustDetailActivity detail(String saleId) {
		go("GO_ENTRUST_DETAIL", "saleId", saleId, "cityId", "28");
		EntrustDetailActivity d = follow(EntrustDetailActivity.class);
		// The detail screen loads asynchronously, so it is ready once its title has any text.
		until("detail", () -> text(d, R.id.tv_title).length() > 0);
		return d;
	}

	/** Brings the screen to the front again, as when the one above it closes. */
	private void back(Activity a) {
		for (ActivityController<?> c : built) {
			if (c.get() == a) {
				// Pause then resume runs the screen's resume work again, as when the screen above
				// it closes. Any controller holding a is cycled.
				c.pause().resume();
			}
		}
	}

	/** The ids of the entrust's pictures on the server, sorted. */
	private List<String> pics(String saleId) {
		Input4GetPicList in = new Input4GetPicList();
		in.setEntrustId(saleId);
		// Asks only for the first page of six, which is enough for the three photos j47 adds.
		in.setPage("1");
		in.setPagesize("6");
		ServiceUsages.getPicList("pics", callback, in, "28");
		List<String> ids = new ArrayList<String>();
		for (Pic p : ((M4GetPicList) answer("pics")).getPicList()) {
			ids.add(p.getPicId());
		}
		// Sorted so that the server's order does not matter when the list is compared with
		// shownPics.
		Collections.sort(ids);
		return ids;
	}

	/** The cells of the photo grid as drawn (its rows reused). */
	private static List<View> cells(ListView lv) {
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Each grid row has two cell slots; these ids belong to the library's R class. Only
			// cells that are shown are collected, so an unused slot is skipped.
			for (int id : new int[] { com.ixvito.mtho2o.R.id.fl_item1, com.ixvito.mtho2o.R.id.fl_item2 }) {
				View c = lv.getChildAt(i).findViewById(id);
				if (c != null && c.isShown()) {
					cells.add(c);
				}
			}
		}
		return cells;
	}

	/** The ids of the pictures the photo grid shows as drawn, sorted. */
	private static List<String> shownPics(ListView lv) {
		List<String> ids = new ArrayList<String>();
		for (View c : cells(lv)) {
			// A cell whose view tagged add is shown is the add tile. Any other cell holds a Pic as
			// the tag of its first child.
			if (!c.findViewWithTag("add").isShown()) {
				ids.add(((Pic) ((ViewGroup) c).getChildAt(0).getTag()).getPicId());
			}
		}
		Collections.sort(ids);
		return ids;
	}

	/** Taps the add tile of the photo grid as drawn. */
	private static void tapAdd(ListView lv) {
		for (View c : cells(lv)) {
			if (c.findViewWithTag("add").isShown()) {
				c.findViewWithTag("add").performClick();
				return;
			}
		}
		// Fails when no add tile is shown, for example when the grid has not been drawn yet.
		throw new AssertionError("no add tile");
	}

	private static void star(Activity a, int scoreView, int n) {
		((ViewGroup) a.findViewById(scoreView).findViewById(com.ixvito.mtho2o.R.id.ll_stars)).getChildAt(n - 1).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The first view under root showing the text. */
	private static View byText(View root, String text) {
		// Depth first, with children in index order. Returns the first TextView whose text is
		// exactly equal, or null.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = byText(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View byText(Activity a, String text) {
		return byText(a.getWindow().getDecorView(), text);
	}

	/** Taps the yes button of the confirm dialog the screen shows (once its request is answered). */
	private static void yes() {
		// The dialog may appear only after a request has been answered, so the wait is for the
		// latest dialog to be showing with a tvYes. Each call taps one dialog.
		until("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(com.ixvito.mtho2o.R.id.tvYes) != null);
		ShadowDialog.getLatestDialog().findViewById(com.ixvito.mtho2o.R.id.tvYes).performClick();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---------------------------------------------------------------- J43

	@Test
	public void j43ApplyAfterLoginNoAreaOnlyToastsCompleteOneOpensSuccess() {
		go("GO_SELL_APPLY", "PROPERTY_SALE_TYPE", "S");
		SaleApplyActivity apply = follow(SaleApplyActivity.class);
		// With no user signed in, the apply screen starts the login screen for result with request
		// code 9.
		IntentForResult asked = forResult(apply);
		assertEquals(9, asked.requestCode);
		LoginActivity login = open(LoginActivity.class, asked.intent);
		type(login, R.id.phone_number, "13800000001");
		type(login, R.id.password, "123456");
		// login(null) calls the screen's click handler directly. Its result code is then delivered
		// back to apply by hand.
		login.login(null);
		until("logged in", () -> login.isFinishing());
		shadowOf(apply).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
		assertFalse(apply.isFinishing());

		type(apply, R.id.et_detail_address, "3栋2单元501");
		type(apply, R.id.et_expected_price, "120");
		View confirm = byText(apply, "提交委托");
		// Submitting with an address and a price but no area only toasts and sends nothing.
		confirm.performClick();
		assertEquals("请输入面积", toast());
		assertTrue(backend.entrustsOf("1001").isEmpty());

		apply.findViewById(R.id.fl_building).performClick();
		// The building field asks for request 14 and passes forInput true.
		IntentForResult lookup = forResult(apply);
		assertEquals(14, lookup.requestCode);
		assertTrue(lookup.intent.getBooleanExtra("forInput", false));
		QueryBuildingActivity query = open(QueryBuildingActivity.class, lookup.intent);
		query.findViewById(R.id.ll_search).performClick();
		idle(0);
		type(query, com.ixvito.mtho2o.R.id.et_search, "金沙");
		final ListView names = (ListView) query.findViewById(R.id.listview);
		until("estates", () -> names.getAdapter() != null && names.getAdapter().getCount() > 1);
		// Picks the first estate with a null view at position 0. The search screen's result intent
		// is then delivered to apply, which shows the estate's name.
		names.performItemClick(null, 0, 0);
		shadowOf(apply).receiveResult(lookup.intent, shadowOf(query).getResultCode(), shadowOf(query).getResultIntent());
		assertEquals("金沙湾", text(apply, R.id.tv_community));

		apply.findViewById(R.id.et_room).performClick();
		// The room field opens a popup with two pickers. Setting 3 and 2 and confirming closes it
		// and fills both fields.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((NumberPicker) popup.getContentView().findViewById(com.ixvito.mtho2o.R.id.np_room)).setValue(3);
		((NumberPicker) popup.getContentView().findViewById(com.ixvito.mtho2o.R.id.np_sitting_room)).setValue(2);
		popup.getContentView().findViewById(com.ixvito.mtho2o.R.id.btn_wheel_confirm).performClick();
		assertFalse(popup.isShowing());
		assertEquals("3", text(apply, R.id.et_room));
		assertEquals("2", text(apply, R.id.et_sitting_room));

		type(apply, R.id.et_buildarea, "89");
		// With area 89 the same submit creates the entrust and opens the success screen. The
		// backend's record has estate 1007, room count 3 and witQue 101.
		confirm.performClick();
		ApplySuccessActivity success = follow(ApplySuccessActivity.class);
		assertTrue(apply.isFinishing());
		JsonObject e = backend.entrustsOf("1001").get(0);
		assertEquals(e.get("saleId").getAsString(), success.getIntent().getStringExtra("id"));
		assertEquals("1007", e.get("estateId").getAsString());
		assertEquals("S", e.get("saleType").getAsString());
		assertEquals("120", e.get("salePrice").getAsString());
		assertEquals("89", e.get("builtArea").getAsString());
		assertEquals("3", e.get("roomCount").getAsString());
		assertEquals("101", e.get("witQue").getAsString());

		// The upload button opens the photo screen for the new entrust with goEntrustDetail set,
		// and finishes the success screen.
		byText(success, "上传照片").performClick();
		Intent addPic = next(AddPhotoActivity.class);
		assertEquals(e.get("saleId").getAsString(), addPic.getStringExtra("entrustId"));
		assertTrue(addPic.getBooleanExtra("goEntrustDetail", false));
		assertTrue(success.isFinishing());
	}

	@Test
	public void j43OfficeRentWithALoneDotForAreaOnlyToasts() {
		login();
		go("GO_SELL_APPLY", "PROPERTY_SALE_TYPE", "R");
		SaleApplyActivity apply = follow(SaleApplyActivity.class);
		apply.findViewById(R.id.btn_office).performClick();
		type(apply, R.id.et_detail_address, "3栋2单元501");
		type(apply, R.id.et_expected_price, "80");
		// A lone dot is not empty, yet it gets the area-and-price toast rather than the empty-area
		// one seen in the test above.
		type(apply, R.id.et_buildarea, ".");
		byText(apply, "提交委托").performClick();
		assertEquals("请输入正确的面积和价钱", toast());
		assertFalse(apply.isFinishing());
		assertTrue(backend.entrustsOf("1001").isEmpty());
	}

	// ---------------------------------------------------------------- J44, J45

	@Test
	public void j44j45ListByStatusPendingDetailToastsOnlineOpensListingCancelledItsView() throws Exception {
		login();
		String pending = entrust("101");
		String online = entrust("103");
		String cancelled = entrust("106");
		go("GO_ENTRUST_LIST");
		EntrustListActivity list = follow(EntrustListActivity.class);
		final ListView lv = (ListView) list.findViewById(com.ixvito.mtho2o.R.id.lv_content);
		// Three entrusts with witQue 101, 103 and 106, newest first. The adapter counts one item
		// beyond the entrusts, hence 3 + 1.
		until("entrusts", () -> lv.getAdapter().getCount() == 3 + 1);
		assertEquals("已取消", text(lv.getAdapter().getView(0, null, lv), R.id.tv_status));
		assertEquals("已上线", text(lv.getAdapter().getView(1, null, lv), R.id.tv_status));
		assertEquals("审核中", text(lv.getAdapter().getView(2, null, lv), R.id.tv_status));
		// The cancelled row hides its price, and the online row shows 120.
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_price).getVisibility());
		assertEquals("120", text(lv.getAdapter().getView(1, null, lv), R.id.tv_price));

		// Position 2 is the oldest, the pending entrust. Its property button only toasts and
		// starts nothing.
		lv.performItemClick(null, 2, 0);
		EntrustDetailActivity d = follow(EntrustDetailActivity.class);
		assertEquals(pending, d.getIntent().getStringExtra("saleId"));
		until("pending detail", () -> text(d, R.id.tv_title).length() > 0);
		d.findViewById(R.id.btn_property).performClick();
		assertEquals(d.getString(R.string.entrust_disablednow), toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		lv.performItemClick(null, 1, 0);
		EntrustDetailActivity od = follow(EntrustDetailActivity.class);
		until("agent card", () -> "张伟".equals(text(od, R.id.tv_name)));
		assertEquals("120", text(od, R.id.tv_price));
		// For the online entrust the property button opens the listing by the backend's propId,
		// which the listing screen fetches once.
		od.findViewById(R.id.btn_property).performClick();
		SecondPropertyActivity listing = follow(SecondPropertyActivity.class);
		String propId = held(online, "propId");
		assertEquals(propId, listing.getIntent().getStringExtra("id"));
		until("listing", () -> backend.visits("second", propId) == 1);
		assertEquals("120万", text(listing, R.id.tv_price));

		byText(od, "电话").performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// the call is kept with the agent's id, for the call history's chat and namecard
		assertEquals("2001", new CallHistoryDbHelper(od).listHistorys(UserLocal.getInstance().getCurrentUserId()).get(0).getReceiverId());
		byText(od, "消息").performClick();
		// Message opens a chat whose Connection names agent 2001.
		Intent chat = next(ChatActivity.class);
		assertEquals("2001", ((com.ixvito.mtho2o.connection.db.Connection) chat.getSerializableExtra("connection")).getFriendId());

		lv.performItemClick(null, 0, 0);
		// A cancelled entrust opens its own detail screen instead of the ordinary one.
		EntrustCanceledDetailActivity c = follow(EntrustCanceledDetailActivity.class);
		assertEquals(cancelled, c.getIntent().getStringExtra("saleId"));
		until("cancelled detail", () -> text(c, R.id.tv_header_status).length() > 0);
		assertEquals("委托已放弃", text(c, R.id.tv_header_status));

		// a change marks the list for reload; the server now holds none of the user's entrusts
		od.findViewById(R.id.btn_addphoto).performClick();
		// The photo screen is opened only to make a change that marks the list for reload.
		next(AddPhotoActivity.class);
		backend.stop();
		backend = serve(0);
		// login is called again after the restart, since the new backend starts empty.
		login();
		back(list);
		until("reloaded empty", () -> list.findViewById(R.id.nodata).isShown());
		// The adapter keeps its one extra item even when empty.
		assertEquals(0 + 1, lv.getAdapter().getCount());
	}

	// ---------------------------------------------------------------- J46

	@Test
	public void j46BlankCommentOnlyToastsCommentAndMemoReachTheBackend() {
		login();
		String saleId = entrust("102");
		EntrustDetailActivity d = detail(saleId);
		d.findViewById(R.id.btn_comment).performClick();
		AddCommentActivity comment = follow(AddCommentActivity.class);
		// Whitespace alone counts as empty and only toasts.
		type(comment, R.id.et_content, "  ");
		shadowOf(comment).clickMenuItem(R.id.action_send);
		assertEquals(comment.getString(com.ixvito.mtho2o.R.string.submit_string_empty), toast());
		type(comment, R.id.et_content, "采光好，安静");
		// Six characters typed leave 154, as the counter shows.
		assertEquals(comment.getString(com.ixvito.mtho2o.R.string.input_left, "154"), text(comment, R.id.tv_counter));
		shadowOf(comment).clickMenuItem(R.id.action_send);
		yes();
		assertTrue(comment.isFinishing());
		assertEquals("采光好，安静", held(saleId, "ownComment"));

		// The memo screen is reached through the detail's text button. Its content lands in the
		// entrust's memos array.
		byText(d, "添加备注").performClick();
		AddMemoActivity memo = follow(AddMemoActivity.class);
		type(memo, R.id.et_content, "周末可看房");
		shadowOf(memo).clickMenuItem(R.id.action_send);
		yes();
		assertTrue(memo.isFinishing());
		assertEquals("周末可看房", held(backend, saleId).getAsJsonArray("memos").get(0).getAsJsonObject().get("remark").getAsString());
	}

	// ---------------------------------------------------------------- J47

	@Test
	public void j47CameraAndGalleryPhotosUploadedAndListedDeleteRemovesOne() throws Exception {
		login();
		String saleId = entrust("103");
		EntrustDetailActivity d = detail(saleId);
		d.findViewById(R.id.btn_addphoto).performClick();
		AddPhotoActivity photos = follow(AddPhotoActivity.class);
		final ListView lv = (ListView) photos.findViewById(com.ixvito.mtho2o.R.id.lv_content);
		// Before any photo is added the grid draws three child rows, one of which holds the add
		// tile.
		until("the add tile", () -> lv.getChildCount() == 1 + 1 + 1);
		tapAdd(lv);
		// In the add tile's dialog, yes opens the gallery (request 11, ACTION_PICK) and no opens
		// the camera (request 12).
		yes();
		IntentForResult pick = forResult(photos);
		assertEquals(11, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A cancelled pick uploads nothing.
		shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertTrue(pics(saleId).isEmpty());

		// a photo taken, then two from the gallery: the grid is drawn again with each
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 640x480 image encoded once as JPEG. Its bytes serve both the camera file and every
		// gallery pick.
		ImageIO.write(new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		for (int n = 1; n <= 3; n++) {
			tapAdd(lv);
			if (n == 1) {
				ShadowDialog.getLatestDialog().findViewById(com.ixvito.mtho2o.R.id.btnNo).performClick();
				IntentForResult shot = forResult(photos);
				assertEquals(12, shot.requestCode);
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
				// The camera result carries no data, so the JPEG is written to
				// FileStore.currentPath before the result is delivered.
				Files.write(new File(FileStore.currentPath).toPath(), jpeg.toByteArray());
				shadowOf(photos).receiveResult(shot.intent, Activity.RESULT_OK, null);
			} else {
				yes();
				pick = forResult(photos);
				// Each pick gets its own content Uri, which the shadow resolver serves with the
				// same bytes.
				Uri picture = Uri.parse("content://media/external/images/media/" + n);
				shadowOf(photos.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg.toByteArray()));
				shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
			}
			final int count = n;
			// After each photo the grid shows n pictures, and they match the server's list.
			until("photo " + n, () -> shownPics(lv).size() == count);
			assertEquals(pics(saleId), shownPics(lv));
		}

		View row = lv.getChildAt(1);
		Pic shown = (Pic) row.findViewById(com.ixvito.mtho2o.R.id.iv1).getTag();
		row.findViewById(com.ixvito.mtho2o.R.id.iv1).performClick();
		Intent viewer = next(ImageViewerActivity.class);
		// The viewer gets every url and the index of the tapped one. The url at that index must be
		// the tapped picture's path.
		assertEquals(shown.getPicPath(), viewer.getStringArrayExtra("urls")[viewer.getIntExtra("current", -1)]);

		// Delete is confirmed through the dialog. Two pictures remain, and the server's list
		// matches the grid.
		row.findViewById(com.ixvito.mtho2o.R.id.ib1).performClick();
		yes();
		until("deleted", () -> shownPics(lv).size() == 2);
		assertFalse(shownPics(lv).contains(shown.getPicId()));
		assertEquals(pics(saleId), shownPics(lv));
	}

	// ---------------------------------------------------------------- J48

	@Test
	public void j48RatingWithAScoreMissingOnlyToastsFullOneReachesTheBackend() {
		login();
		String saleId = entrust("104");
		go("GO_ENTRUST_CANCELED_DETAIL", "saleId", saleId, "cityId", "28");
		EntrustCanceledDetailActivity c = follow(EntrustCanceledDetailActivity.class);
		// An entrust at witQue 104 is opened through the cancelled-detail screen, and the wait is
		// for its header status.
		until("dealt entrust", () -> "委托已成交".equals(text(c, R.id.tv_header_status)));
		byText(c, "评价服务").performClick();
		AddRateActivity rate = follow(AddRateActivity.class);
		// With two of the three scores set, submit only toasts. The third sends them: sv_app to
		// abilityPoint, sv_service to attitudePoint, sv_shikan to satisfactPoint.
		star(rate, R.id.sv_app, 5);
		star(rate, R.id.sv_service, 4);
		rate.findViewById(R.id.btn_submit).performClick();
		assertEquals(rate.getString(com.ixvito.mtho2o.R.string.rate_empty), toast());
		assertFalse(held(backend, saleId).has("commentObj"));

		star(rate, R.id.sv_shikan, 3);
		type(rate, R.id.et_content, "顾问很专业");
		rate.findViewById(R.id.btn_submit).performClick();
		yes();
		// Once rated, the submit button is hidden and the remark is shown read-only.
		assertEquals(View.GONE, rate.findViewById(R.id.btn_submit).getVisibility());
		assertEquals("顾问很专业", text(rate, R.id.tv_remark));
		JsonObject held = held(backend, saleId).getAsJsonObject("commentObj");
		assertEquals("5", held.get("abilityPoint").getAsString());
		assertEquals("4", held.get("attitudePoint").getAsString());
		assertEquals("3", held.get("satisfactPoint").getAsString());
	}

	// ---------------------------------------------------------------- J49

	@Test
	public void j49NonNumericPriceRefusedNewPriceReachesTheBackend() {
		login();
		String saleId = entrust("103");
		EntrustDetailActivity d = detail(saleId);
		d.findViewById(R.id.btn_adjustprice).performClick();
		AdjustPriceActivity adjust = follow(AdjustPriceActivity.class);
		assertEquals("120", text(adjust, R.id.tv_price_sale));
		// A price with a decimal part is refused with validation_money.
		type(adjust, R.id.et_sale, "12.5");
		shadowOf(adjust).clickMenuItem(R.id.action_send);
		assertEquals(adjust.getString(com.ixvito.mtho2o.R.string.validation_money), toast());

		type(adjust, R.id.et_sale, "150");
		shadowOf(adjust).clickMenuItem(R.id.action_send);
		// Two confirm dialogs come one after the other before the new price is sent.
		yes();
		yes();
		assertTrue(adjust.isFinishing());
		assertEquals("150", held(saleId, "salePrice"));
		back(d);
		// Back on the detail screen, its resume fetches again and shows 150.
		until("new price", () -> "150".equals(text(d, R.id.tv_price)));
	}

	// ---------------------------------------------------------------- J50

	@Test
	public void j50SwitchToRentNeedsARentPriceThenReachesTheBackend() {
		login();
		String saleId = entrust("103");
		EntrustDetailActivity d = detail(saleId);
		d.findViewById(R.id.btn_updatesale).performClick();
		UpdateSaleActivity update = follow(UpdateSaleActivity.class);
		// Sale is selected at first. Choosing rent shows the rent fields, and sending with no rent
		// price toasts validation_money.
		assertTrue(update.findViewById(R.id.ll_sale).isSelected());
		update.findViewById(R.id.ll_rent).performClick();
		assertEquals(View.VISIBLE, update.findViewById(R.id.ll_rent_detail).getVisibility());
		shadowOf(update).clickMenuItem(R.id.action_entrust_update_sale_type);
		assertEquals(update.getString(com.ixvito.mtho2o.R.string.validation_money), toast());

		type(update, R.id.et_rent2, "3000");
		shadowOf(update).clickMenuItem(R.id.action_entrust_update_sale_type);
		yes();
		assertTrue(update.isFinishing());
		assertEquals("R", held(saleId, "saleType"));
		assertEquals("3000", held(saleId, "rentPrice"));
	}

	// ---------------------------------------------------------------- J51

	@Test
	public void j51PauseNeedsAReasonThenReachesTheBackend() {
		login();
		String saleId = entrust("103");
		EntrustDetailActivity d = detail(saleId);
		d.findViewById(R.id.btn_pause).performClick();
		PauseEntrustActivity pause = follow(PauseEntrustActivity.class);
		// button_pause3 shows the text field and leaves submit disabled until text is typed.
		pause.findViewById(R.id.button_pause3).performClick();
		assertEquals(View.VISIBLE, pause.findViewById(R.id.et_content).getVisibility());
		assertFalse(pause.findViewById(R.id.btn_submit).isEnabled());

		type(pause, R.id.et_content, "房子先自住");
		pause.findViewById(R.id.btn_submit).performClick();
		yes();
		assertTrue(pause.isFinishing());
		// Pausing sets witQue 105 and keeps the text as pauseRemark.
		assertEquals("105", held(saleId, "witQue"));
		assertEquals("房子先自住", held(saleId, "pauseRemark"));
		back(d);
		// On resume the detail screen sees the paused entrust, opens the cancelled-detail screen
		// for it and finishes.
		assertEquals(saleId, next(EntrustCanceledDetailActivity.class).getStringExtra("saleId"));
		assertTrue(d.isFinishing());
	}
}
