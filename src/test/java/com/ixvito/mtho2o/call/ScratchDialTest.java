package com.ixvito.mtho2o.call;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.google.gson.Gson;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.user.activity.my.MydailHistoryActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScratchDialTest {
	@Test
	public void shows() {
		UserLocal.getInstance().init(RuntimeEnvironment.getApplication());
		Gson gson = new Gson();
		UserLocal.getInstance().login(gson.fromJson("{userId:7}", User.class), gson.fromJson("{userInfo:{mobile:'1'}}", M4GetOtoUserInfo.class));
		CallHistoryDbHelper h = new CallHistoryDbHelper(RuntimeEnvironment.getApplication());
		CallHistory c = new CallHistory(); c.setUserId("7"); c.setDistrictName("张"); h.insert(c);
		c = new CallHistory(); c.setUserId("7"); c.setDistrictName("李"); h.insert(c);
		c = new CallHistory(); c.setUserId("8"); c.setDistrictName("王"); h.insert(c);
		h.close();
		MydailHistoryActivity a = Robolectric.buildActivity(MydailHistoryActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) a.findViewById(R.id.listview);
		System.out.println("count " + lv.getAdapter().getCount() + " child " + lv.getChildCount());
		for (int i = 0; i < lv.getChildCount(); i++) {
			System.out.println(((TextView) lv.getChildAt(i).findViewById(R.id.tv_name)).getText());
		}
		View del = lv.getChildAt(0).findViewById(R.id.btn_delete);
		del.performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after count " + lv.getAdapter().getCount());
	}
}
