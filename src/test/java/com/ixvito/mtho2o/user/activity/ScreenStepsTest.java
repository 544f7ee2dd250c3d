/*
 * Checks the order in which the screen bases call their three build steps. Subclasses of two real
 * screens append to the shared static steps list before calling through. A fresh start must record
 * init then prepare, and a recreation init then update. The menu-first screen must record nothing
 * until it is made visible and the looper has run. A plain Application runs these screens in place
 * of the app's own.
 */
package com.ixvito.mtho2o.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixvito.mtho2o.fragment.toggle.SwitchView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.crmprop.M4GetCrmPropDetail;
import com.ixvito.mtho2o.user.activity.house.PropertyPropViewActivity;
import com.ixvito.mtho2o.user.activity.my.MsgSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The screen bases build a first-commit screen after its onCreate: initActivityViews, then
 * prepareActivityData on a fresh start or updateActivityViews when recreated from saved state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenStepsTest {

	/**
	 * Static so the screens Robolectric creates can reach it; cleared before each test and before
	 * each recreation.
	 */
	static List<String> steps = new ArrayList<String>();

	/** The viewings screen (a CustomActionBar), recording its steps. */
	public static class Viewings extends PropertyPropViewActivity {
		@Override
		protected void initActivityViews() {
			// Records cityId at init, so "init 28" proves the intent extra was read before this
			// step.
			steps.add("init " + cityId);
			super.initActivityViews();
		}

		@Override
		protected void prepareActivityData() {
			steps.add("prepare");
			super.prepareActivityData();
		}

		@Override
		protected void updateActivityViews() {
			steps.add("update");
			super.updateActivityViews();
		}
	}

	/** The push setting screen (a ThirdActionBarActivity, built once its menu exists). */
	public static class PushSetting extends MsgSettingActivity {
		@Override
		protected void initActivityViews() {
			steps.add("init");
			super.initActivityViews();
		}

		@Override
		protected void prepareActivityData() {
			steps.add("prepare");
			super.prepareActivityData();
		}

		@Override
		protected void updateActivityViews() {
			steps.add("update");
			super.updateActivityViews();
		}
	}

	@Before
	public void setUp() {
		steps.clear();
	}

	@Test
	public void customBarScreenIsBuiltAfterOnCreateAndUpdatedOnRestore() {
		// Detail with two viewings, passed to the screen as its "data" extra.
		M4GetCrmPropDetail detail = new Gson().fromJson("{\"propViewList\":[{\"viewDate\":\"2015-03-07\","
				+ "\"viewAgentName\":\"王强\"},{\"viewDate\":\"2015-03-09\",\"viewAgentName\":\"李娜\"}]}",
				M4GetCrmPropDetail.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Viewings.class)
				.putExtra("data", detail).putExtra("cityId", "28");

		ActivityController<Viewings> controller = Robolectric.buildActivity(Viewings.class, intent).setup();
		assertEquals(Arrays.asList("init 28", "prepare"), steps);
		// The list holds the two viewings plus one extra row.
		assertEquals(2, ((ListView) controller.get().findViewById(R.id.listview)).getAdapter().getCount() - 1);
		TextView title = (TextView) controller.get().getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
		assertEquals(controller.get().getString(R.string.property_second_propview_title), title.getText().toString());

		steps.clear();
		// Recreating restores from saved state, so update replaces prepare and the two viewings
		// still show.
		controller.recreate();
		assertEquals(Arrays.asList("init 28", "update"), steps);
		assertEquals(2, ((ListView) controller.get().findViewById(R.id.listview)).getAdapter().getCount() - 1);
	}

	@Test
	public void menuFirstScreenIsBuiltOnceItsMenuExists() {
		UserLocal.getInstance().init(RuntimeEnvironment.getApplication());
		// Push is stored as off before the screen is built.
		UserLocal.getInstance().setPushEnabled(false);

		ActivityController<PushSetting> controller = Robolectric.buildActivity(PushSetting.class)
				.create().start().postCreate(null).resume();
		// Through create, start, postCreate and resume, without being visible, nothing is built
		// yet.
		assertTrue(steps.isEmpty());
		controller.visible();
		// Running the looper lets the menu be created, which triggers the build.
		shadowOf(Looper.getMainLooper()).idle();
		// (its prepareActivityData shows what it loaded through updateActivityViews)
		assertEquals(Arrays.asList("init", "prepare", "update"), steps);
		// The switch shows the stored off setting.
		assertFalse(controller.get().findViewById(R.id.push_selector).isSelected());
		TextView title = (TextView) controller.get().getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
		assertEquals(controller.get().getString(com.ixvito.mtho2o.R.string.msgpush_setting), title.getText().toString());

		// The screen shows the setting it saved, not one changed meanwhile.
		UserLocal.getInstance().setPushEnabled(true);
		steps.clear();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("init", "update"), steps);
		assertFalse(((SwitchView) controller.get().findViewById(R.id.push_selector)).isSelected());
		assertFalse(UserLocal.getInstance().isPushEnabled());
	}
}
