/*
 * Drives the account screens of the user app end to end under Robolectric, against a stub Backend
 * that setUp starts fresh for each test and tearDown stops: login, registration, password recovery
 * and change, profile edits and logout. Each test types into real views, taps them through checked
 * clicks, and walks screen to screen with follow and back, because Robolectric only records
 * started intents and never launches them. Outcomes are checked on screen, in UserLocal, and where
 * it matters by asking the backend again through ServiceUsages with StartApp's shared callback and
 * result lookups.
 */
package com.ixvito.mtho2o.user.activity.my;

import static com.ixvito.mtho2o.user.StartApp.callback;
import static com.ixvito.mtho2o.user.StartApp.idle;
import static com.ixvito.mtho2o.user.StartApp.logIn;
import static com.ixvito.mtho2o.user.StartApp.result;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static com.ixvito.mtho2o.user.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Backend;

import com.eagletsoft.mobi.common.event.Event;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.user.In4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.Input4OwnInvitedUsers;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.M4OwnInvitedUsers;
import com.ixvito.mtho2o.model.user.UserInfo;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.InviteCodeActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

/**
 * J17, J19-J23: log in, register, find and change the password, the profile and logging out,
 * driven from where a user starts them against the backend in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Mobile of the account the tests log in as; the asserts expect it to be user 1001 with
	 * password 123456 on the stub backend.
	 */
	private static final String DEMO = "13800000001";

	/**
	 * Replaced in every setUp; code(mobile) exposes the SMS code it issued for a number, and url()
	 * gives the base that full picture addresses start with.
	 */
	private Backend backend;
	/**
	 * Plain Activity with no app layout, used as the source of dispatched events and as the
	 * context for intents, so follow can read what it was asked to start.
	 */
	private Activity host;

	@Before
	public void setUp() throws Exception {
		// A backend per test keeps codes, changed passwords and profile edits from one test out of
		// the next.
		backend = serve(0);
		// City 28 is chosen before any screen is built; j22 fetches the info for the same id.
		CityLocal.getInstance().login("28");
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Runs after failed tests too, so a broken test still stops its backend.
		backend.stop();
	}

	/** The user's profile as the backend now holds it. */
	private M4GetOtoUserInfo info(Object userId) {
		In4GetOtoUserInfo in = new In4GetOtoUserInfo();
		// The id goes over as a string, so callers may pass a number such as 1001.
		in.setUserId(String.valueOf(userId));
		// The key given here must match the one result reads on the next line, since both go
		// through the same shared callback.
		ServiceUsages.getOtoUserInfo("info", callback, in);
		return (M4GetOtoUserInfo) result("info").getData();
	}

	/** Starts the screen the app just asked for with the given request code. */
	private <T extends Activity> T follow(Activity from, Class<T> cls, int requestCode) {
		// Each call takes one recorded start-for-result off from, so calls must come in the order
		// the screens were started.
		ShadowActivity.IntentForResult it = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), it.intent.getComponent().getClassName());
		assertEquals(requestCode, it.requestCode);
		// The activity is built from the recorded intent itself, which carries its extras and lets
		// back match the pending request later.
		return Robolectric.buildActivity(cls, it.intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void back(Activity to, Activity from) {
		// Fails early when the screen never called finish, rather than handing a default result
		// code back.
		assertTrue(from.isFinishing());
		// receiveResult finds the pending request by the intent that started from, then delivers
		// the result code and data to the onActivityResult of to.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Takes the hit for a click: the view must be visible and enabled or checkedPerformClick
	 * throws.
	 */
	private static void click(View v) {
		// performClick returns false when no listener handled the tap, so a view with no click
		// handler fails the test as well.
		assertTrue(shadowOf(v).checkedPerformClick());
	}

	/**
	 * Depth-first, pre-order search from root; returns the first TextView (buttons included) whose
	 * whole text equals text, or null when none does; partial matches do not count.
	 */
	private static View byText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		// The instanceof test in the loop condition lets a leaf view end the loop without a cast.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = byText(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View inDialog(int id) {
		// Only the most recently created dialog is examined, so a newer dialog, even one already
		// dismissed, hides an older one.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Returns null when the id is not in that dialog's layout.
		return d.findViewById(id);
	}

	private LoginActivity openLogin() {
		// The login screen is reached through the app's event dispatcher, as the app itself does,
		// rather than by building an intent here.
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_LOGIN", host, null));
		// The app asks for the login screen with request code 9.
		return follow(host, LoginActivity.class, 9);
	}

	/** Asks for a code on a form of RegisterBaseActivity and types the one the SMS brought. */
	private void typeSentCode(Activity form, String mobile) {
		View codeButton = form.findViewById(R.id.validate_code_btn);
		// The tap sends the request; the code appears on the backend only once that call has been
		// handled.
		click(codeButton);
		// Waits until the backend holds a code for mobile; code returns null before then.
		until("code", () -> backend.code(mobile) != null);
		// Once the code is sent the button stays disabled while its countdown runs.
		assertFalse(codeButton.isEnabled());
		type(form, R.id.validate_code_input, backend.code(mobile));
	}

	private MyProfileActivity openProfile() {
		// The logged-in user's info is read from UserLocal on the next line, so login has to
		// finish first.
		logIn(DEMO, "123456");
		Intent it = new Intent(host, MyProfileActivity.class)
				.putExtra("data", UserLocal.getInstance().getUserDetail().getUserInfo());
		return Robolectric.buildActivity(MyProfileActivity.class, it).setup().get();
	}

	// ---------------------------------------------------------------- J17

	@Test
	public void j17_loginChecksThePhoneThenLogsIn() {
		LoginActivity login = openLogin();
		// The login button is found by its label because the test looks it up by text rather than
		// by id.
		View button = byText(login.getWindow().getDecorView(), login.getString(R.string.login));

		// Ten digits, one short of the eleven in DEMO, so the number is refused on the device
		// before any request.
		type(login, R.id.phone_number, "1380000000");
		type(login, R.id.password, "123456");
		click(button);
		// Gives any queued work half a second, so a request or toast caused by the short number
		// would have shown up by the asserts.
		idle(500);
		assertEquals(login.getString(R.string.register_phone_error_hint),
				((EditText) login.findViewById(R.id.phone_number)).getError().toString());
		assertNull(ShadowToast.getLatestToast());
		assertFalse(login.isFinishing());

		type(login, R.id.phone_number, DEMO);
		click(button);
		// A successful login ends the screen; its result code is 1 and the session is stored in
		// UserLocal.
		until("login", () -> login.isFinishing());
		assertEquals(1, shadowOf(login).getResultCode());
		assertEquals(1001L, UserLocal.getInstance().getCurrent().getUserId().longValue());
		assertEquals(DEMO, UserLocal.getInstance().getUserDetail().getUserInfo().getMobile());
		// The login name is remembered for the next visit to the screen.
		assertEquals(DEMO, UserLocal.getInstance().getLastLoginName());
	}

	// ---------------------------------------------------------------- J19

	@Test
	public void j19_registerFromLoginWithCodeAgreementAndInviteCode() {
		final String mobile = "13900001234";
		LoginActivity login = openLogin();
		// The menu item opens registration with request code 10.
		shadowOf(login).clickMenuItem(R.id.action_login);
		RegisterActivity reg = follow(login, RegisterActivity.class, 10);
		View codeButton = reg.findViewById(R.id.validate_code_btn);

		type(reg, R.id.user_name, "小王");
		// Ten digits again: asking for a code with it sends nothing and leaves the button enabled.
		type(reg, R.id.phone_number, "1390000123");
		click(codeButton);
		idle(1500);
		assertTrue(codeButton.isEnabled());
		assertNull(backend.code("1390000123"));

		type(reg, R.id.phone_number, mobile);
		typeSentCode(reg, mobile);
		// After a second the button label shows the countdown, built from the string resource with
		// a number in place of its argument.
		idle(1000);
		assertTrue(((TextView) codeButton).getText().toString().matches(reg.getString(R.string.waitk_for_verify_code, "\\d+")));
		// 61 seconds on, the countdown is over: the button is enabled again and shows its original
		// label.
		idle(61000);
		assertTrue(codeButton.isEnabled());
		assertEquals(reg.getString(R.string.get_validate_code), ((TextView) codeButton).getText().toString());
		type(reg, R.id.password, "secret1");

		click(reg.findViewById(R.id.inviteCodeLayout));
		// The invite screen is started for result with request code 6.
		InviteCodeActivity invite = follow(reg, InviteCodeActivity.class, 6);
		type(invite, R.id.invite_code, "1001");
		click(invite.findViewById(R.id.confirm_btn));
		// the coupon dialog, not the progress dialog shown while the code is checked
		until("coupon", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(com.ixvito.mtho2o.R.id.tvYes) != null);
		// Confirming the coupon dialog is what finishes the invite screen, so back can hand its
		// result over.
		click(inDialog(com.ixvito.mtho2o.R.id.tvYes));
		back(reg, invite);
		// Once a code is accepted the row title changes and the row stops responding to taps, so
		// the code cannot be entered again.
		assertEquals(reg.getString(R.string.invite_code), ((TextView) reg.findViewById(R.id.inviteCodeTitle)).getText().toString());
		assertFalse(reg.findViewById(R.id.inviteCodeLayout).isClickable());

		// the agreement as the app loaded it at start
		ServiceUsages.getUserProtocol("protocol", callback);
		String protocol = (String) result("protocol").getData();
		assertFalse(protocol.isEmpty());
		// Stored as the app would have kept it at start; the agreement screen shows this text.
		UserLocal.getInstance().setUserProtocol(protocol);
		click(reg.findViewById(R.id.tvAgreementProtocol));
		// The agreement screen is started without a result, so the application's started-intent
		// list holds it.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProtocolActivity.class.getName(), it.getComponent().getClassName());
		ProtocolActivity agreement = Robolectric.buildActivity(ProtocolActivity.class, it).setup().get();
		assertEquals(protocol, ((TextView) agreement.findViewById(R.id.tv_protocol)).getText().toString());

		View register = reg.findViewById(R.id.register_btn);
		// Registering is blocked until the agreement box, the first child of llAgreement, is
		// ticked.
		assertFalse(register.isEnabled());
		click(((ViewGroup) reg.findViewById(R.id.llAgreement)).getChildAt(0));
		assertTrue(register.isEnabled());
		click(register);
		until("register", () -> reg.isFinishing());
		assertEquals(1, shadowOf(reg).getResultCode());
		// Registration also logs the new user in, with the display name typed on the form.
		assertEquals("小王", UserLocal.getInstance().getCurrent().getDisplayName());
		assertEquals(mobile, UserLocal.getInstance().getUserDetail().getUserInfo().getMobile());
		// Passing the registration result back makes the login screen finish with result 1 too, so
		// whoever asked for login sees success.
		back(login, reg);
		assertTrue(login.isFinishing());
		assertEquals(1, shadowOf(login).getResultCode());

		// the inviter sees the new user
		logIn(DEMO, "123456");
		Input4OwnInvitedUsers in = new Input4OwnInvitedUsers();
		in.setUserId("1001");
		// First page of up to five invited users; the new user is expected first.
		in.setBegin("0");
		in.setInterval("5");
		ServiceUsages.getOwnInvitedUsers("invited", callback, in);
		assertEquals("小王", ((M4OwnInvitedUsers) result("invited").getData()).getDataList().get(0).getUsername());
	}

	// ---------------------------------------------------------------- J20

	@Test
	public void j20_findPasswordThenLogInWithTheNewOne() {
		LoginActivity login = openLogin();
		// The forgotten-password link is found by its visible text.
		click(byText(login.getWindow().getDecorView(), "忘记密码？"));
		// Started with request code 7.
		FindPasswordActivity find = follow(login, FindPasswordActivity.class, 7);
		View confirm = find.findViewById(R.id.register_btn);

		type(find, R.id.phone_number, DEMO);
		typeSentCode(find, DEMO);
		String code = backend.code(DEMO);
		// Any value other than the sent code will do: if the sent code is 0000 the test types
		// 1111, otherwise 0000.
		type(find, R.id.validate_code_input, "0000".equals(code) ? "1111" : "0000");
		type(find, R.id.password, "newpass1");
		click(confirm);
		// A wrong code clears the code field and leaves the screen open.
		until("wrong code", () -> ((EditText) find.findViewById(R.id.validate_code_input)).getText().length() == 0);
		assertFalse(find.isFinishing());

		type(find, R.id.validate_code_input, code);
		click(confirm);
		until("update", () -> find.isFinishing());
		assertEquals(find.getString(R.string.update_password_success), ShadowToast.getTextOfLatestToast());

		// The login screen is still open under the finished recovery screen, so the new password
		// can be tried from it.
		type(login, R.id.phone_number, DEMO);
		type(login, R.id.password, "newpass1");
		click(byText(login.getWindow().getDecorView(), login.getString(R.string.login)));
		until("login", () -> login.isFinishing());
		assertEquals(1001L, UserLocal.getInstance().getCurrent().getUserId().longValue());
	}

	// ---------------------------------------------------------------- J21

	@Test
	public void j21_changePasswordFromTheProfileWithThePhoneLocked() {
		MyProfileActivity profile = openProfile();
		click(profile.findViewById(R.id.btn_changepwd));
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChangePasswordActivity.class.getName(), it.getComponent().getClassName());
		// Started without a result, so it is taken from the application's started intents rather
		// than through follow.
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, it).setup().get();
		EditText phone = (EditText) change.findViewById(R.id.phone_number);
		// The phone field is filled in asynchronously with the logged-in number and is not
		// editable.
		until("phone", () -> DEMO.equals(phone.getText().toString()));
		assertFalse(phone.isEnabled());
		View confirm = change.findViewById(R.id.register_btn);

		typeSentCode(change, DEMO);
		// Five characters keep confirm disabled; the six-character password on the next line is
		// accepted.
		type(change, R.id.password, "12345");
		assertFalse(confirm.isEnabled());
		type(change, R.id.password, "654321");
		click(confirm);
		until("update", () -> change.isFinishing());

		ServiceUsages.login("old", callback, DEMO, "123456", "");
		// After the change the old password is refused by the backend.
		assertTrue(result("old").isError());
		logIn(DEMO, "654321");
		assertEquals(DEMO, UserLocal.getInstance().getUserDetail().getUserInfo().getMobile());
	}

	// ---------------------------------------------------------------- J22

	@Test
	public void j22_renameSexAndAvatarReachTheBackend() throws Exception {
		// the city the app loaded at start, where the picture is filed
		ServiceUsages.getCityInfo("city", "28", callback);
		// Loads the city info into CityLocal before the profile screen is opened.
		CityLocal.getInstance().putCityInfo((City) result("city").getData());
		MyProfileActivity profile = openProfile();

		click(profile.findViewById(R.id.button_name));
		((EditText) inDialog(R.id.et_name)).setText("  ");
		click(inDialog(R.id.btn_confirm));
		assertEquals("请输入您的称呼", ShadowToast.getTextOfLatestToast());
		((EditText) inDialog(R.id.et_name)).setText("张先生");
		click(inDialog(R.id.btn_confirm));
		TextView name = (TextView) profile.findViewById(R.id.tv_name);
		// The new name shows once the backend accepts the rename.
		until("rename", () -> "张先生".equals(name.getText().toString()));

		click(profile.findViewById(R.id.button_sex));
		click(inDialog(R.id.llMale));
		TextView sex = (TextView) profile.findViewById(R.id.tv_sex);
		// Choosing male shows on screen, and the expected value sent to the backend is 1.
		until("sex", () -> "男".equals(sex.getText().toString()));

		click(profile.findViewById(R.id.button_image));
		// Confirming the dialog starts a gallery pick for result.
		click(inDialog(com.ixvito.mtho2o.R.id.tvYes));
		ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
		// Writes a 40 by 40 blue PNG to the cache directory and returns it as the picked picture.
		Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		face.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(picture);
		face.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		// The crop step is started with request code 999 and points at a file holding a decodable
		// image.
		assertEquals(999, crop.requestCode);
		Bitmap cropped = BitmapFactory.decodeFile(crop.intent.getData().getPath());
		assertNotNull(cropped);
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The picture counts as uploaded once the stored user picture path starts with upload/.
		until("avatar", () -> UserLocal.getInstance().getUserDetail().getUserInfo().getUserPic().startsWith("upload/"));

		UserInfo kept = UserLocal.getInstance().getUserDetail().getUserInfo();
		assertEquals("张先生", kept.getDisplayName());
		assertEquals("1", kept.getSex());
		UserInfo held = info(1001).getUserInfo();
		assertEquals("张先生", held.getDisplayName());
		assertEquals("1", held.getSex());
		// The backend returns the full address: its base url followed by the relative path the app
		// keeps.
		assertEquals(backend.url() + kept.getUserPic(), held.getUserPic());

		// logged in elsewhere: the next picture goes up but the profile refuses it; a cancelled
		// pick after that leaves the picture shown drawable
		ServiceUsages.login("elsewhere", callback, DEMO, "123456", "");
		// A second login on the same account through ServiceUsages.
		assertFalse(result("elsewhere").isError());
		click(profile.findViewById(R.id.button_image));
		click(inDialog(com.ixvito.mtho2o.R.id.tvYes));
		pick = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeFile(crop.intent.getData().getPath())));
		// The upload of this picture ends in the toast string checked here instead of a new path.
		until("refused", () -> "登录已失效".equals(ShadowToast.getTextOfLatestToast()));
		click(profile.findViewById(R.id.button_image));
		click(inDialog(com.ixvito.mtho2o.R.id.tvYes));
		pick = shadowOf(profile).getNextStartedActivityForResult();
		// Cancelling a pick must not recycle the bitmap the profile already shows.
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		ImageView shown = (ImageView) profile.findViewById(R.id.iv_image);
		assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
	}

	// ---------------------------------------------------------------- J23

	@Test
	public void j23_logOutClearsTheUser() {
		MyProfileActivity profile = openProfile();

		click(profile.findViewById(R.id.btn_exit));
		// Declining in the logout dialog keeps the user and the screen.
		click(inDialog(com.ixvito.mtho2o.R.id.btnNo));
		idle(500);
		assertNotNull(UserLocal.getInstance().getCurrent());
		assertFalse(profile.isFinishing());

		click(profile.findViewById(R.id.btn_exit));
		click(inDialog(com.ixvito.mtho2o.R.id.tvYes));
		until("logout", () -> profile.isFinishing());
		assertNull(UserLocal.getInstance().getCurrent());
		assertNull(UserLocal.getInstance().getUserDetail());
		// After logout the current user id is an empty string, not null.
		assertEquals("", UserLocal.getInstance().getCurrentUserId());
	}
}
