package com.ixvito.mtho2o.user;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import com.eagletsoft.mobi.common.http.service.ServiceClient;
import com.eagletsoft.mobi.common.service.IServiceCallback;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.user.In4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.user.service.ServiceUsages;
import com.ixvito.mtho2o.user.activity.LoadingActivity;
import com.ixvito.mtho2o.user.activity.MainActivity;
import com.ixvito.mtho2o.user.activity.welcome.WelcomeActivity;

/**
 * The start command of the README (mvn -q test -Dtest=StartApp): starts the backend of stubs/ in
 * this JVM, launches the app's launcher screen under Robolectric, follows it through the welcome
 * pages to the main screen and prints what each screen shows. -Dmtho2o.location=lat,lng,city
 * places the device (default: Chengdu).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {
	private static Backend backend;
	private static boolean located;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start(0);
		System.setProperty("mtho2o.server", backend.url());
		located = System.getProperty("mtho2o.location") == null;
		if (located) {
			System.setProperty("mtho2o.location", "30.66,104.07,成都");
		}
		System.out.println("backend: " + backend.url());
	}

	@AfterClass
	public static void stopBackend() {
		if (located) {
			System.clearProperty("mtho2o.location");
		}
		backend.stop();
	}

	@Test
	public void start() {
		show(Robolectric.buildActivity(LoadingActivity.class).setup().get());

		WelcomeActivity welcome = follow(WelcomeActivity.class);
		ViewPager pager = (ViewPager) welcome.findViewById(com.ixvito.mtho2o.R.id.viewPage);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			idle(100);
			show(welcome);
		}
		// the last page's button
		button(welcome.getWindow().getDecorView()).performClick();

		MainActivity main = follow(MainActivity.class);
		// past the radar phase, when the start button shows the counts again
		idle(7000);
		show(main);
		main.findViewById(R.id.main_tab_message).performClick();
		idle(500);
		show(main);
		main.findViewById(R.id.main_tab_my).performClick();
		idle(1000);
		show(main);
	}

	/** Prints a screen's title and the texts it shows. */
	public static void show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + " | title: " + a.getTitle());
		System.out.println("   " + texts(a.getWindow().getDecorView()));
	}

	/** Whether the view is shown and on the screen (not a page scrolled aside). */
	private static boolean visible(View v) {
		return v.isShown() && v.getGlobalVisibleRect(new Rect());
	}

	/** The texts of the visible TextViews (buttons and menu items too) under root, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		if (!visible(root)) {
			return out;
		}
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			out.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return out;
	}

	/** The first visible button under root. */
	public static View button(View root) {
		if (root instanceof android.widget.Button && visible(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View b = button(((ViewGroup) root).getChildAt(i));
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** Runs the main looper, moving its clock on, for the given milliseconds of its time. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the main looper until cond holds; the server's answers arrive on other threads, so real
	 * time passes too.
	 */
	public static void until(String what, BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(50);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next screen the app starts, which must be of the given class. */
	public static Intent next(final Class<?> cls) {
		until(cls.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (!cls.getName().equals(it.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getName() + " but " + it.getComponent().getClassName() + " started");
		}
		return it;
	}

	/** Starts the next screen the app starts, of the given class. */
	public static <T extends Activity> T follow(Class<T> cls) {
		return Robolectric.buildActivity(cls, next(cls)).setup().get();
	}

	private static final Map<String, ServiceResult> answers = new HashMap<String, ServiceResult>();
	/** Keeps each answer by its tag, for answer and result. */
	public static final IServiceCallback callback = new IServiceCallback() {
		@Override
		public void process(String tag, ServiceResult result) {
			answers.put(tag, result);
		}
	};

	/** Starts the backend of stubs/ on port (0: any free) and points ServiceClient at it; no answers kept. */
	public static Backend serve(int port) throws IOException {
		answers.clear();
		Backend b = Backend.start(port);
		point(b.url());
		return b;
	}

	/** Points the app at the server at url. */
	public static void point(String url) {
		System.setProperty("mtho2o.server", url);
		ServiceClient.init();
	}

	/** The seed data in stubs/, for a test to change and hand to serve(seed). */
	public static JsonObject seed() throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Starts the backend on an ephemeral port, seeded from seed instead of stubs/seed.json. */
	public static Backend serve(JsonObject seed) throws IOException {
		File f = File.createTempFile("seed", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("mtho2o.seed", f.getPath());
		try {
			return serve(0);
		} finally {
			System.clearProperty("mtho2o.seed");
		}
	}

	/** The answer for tag, once it has come. */
	public static ServiceResult result(final String tag) {
		until(tag, () -> answers.containsKey(tag));
		return answers.remove(tag);
	}

	/** The data of the answer for tag; fails on an error answer. */
	public static Object answer(String tag) {
		ServiceResult r = result(tag);
		assertFalse(tag + ": " + r.getMessage(), r.isError());
		return r.getData();
	}

	/** Logs in as LoginActivity does: login, then the profile, then UserLocal. */
	public static User logIn(String mobile, String password) {
		ServiceUsages.login("login", callback, mobile, password, "");
		User user = (User) answer("login");
		In4GetOtoUserInfo in = new In4GetOtoUserInfo();
		in.setUserId(String.valueOf(user.getUserId()));
		ServiceUsages.getOtoUserInfo("info", callback, in);
		UserLocal.getInstance().login(user, (M4GetOtoUserInfo) answer("info"));
		return user;
	}

	/** Logs the demo user in. */
	public static void login() {
		logIn("13800000001", "123456");
	}
}
