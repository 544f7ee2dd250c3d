/*
 * Drives two shared views under Robolectric: the register screen's field checks and a call-history
 * row. On confirm, the first field that fails its check, in the order name, phone, code, gets its
 * hint as its error, and a field that then passes has no error. The second test seeds the call
 * history through CallHistoryDbHelper, binds a row to that entry and clicks its call button. It
 * then reads the table back through a fresh helper to see what the click wrote.
 */
package com.ixvito.mtho2o.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.app.Activity;
import android.content.Intent;

import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.call.CallHistoryDbHelper;
import com.ixvito.mtho2o.user.activity.my.MyDailHistoryListItemView;
import com.ixvito.mtho2o.user.activity.my.RegisterActivity;

/**
 * The shared views inside screens: the register form's checks, a call from the call history.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenWidgetsTest {

	@Test
	public void registerFieldShowsItsHintWhenItsCheckFails() {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		ErrorStyleEditText name = (ErrorStyleEditText) activity.findViewById(R.id.user_name);
		ErrorStyleEditText phone = (ErrorStyleEditText) activity.findViewById(R.id.phone_number);
		ErrorStyleEditText code = (ErrorStyleEditText) activity.findViewById(R.id.validate_code_input);
		// Phone and code hold values that the later checks reject, so this first confirm shows
		// that the empty name is checked before them.
		phone.setText("1380013");
		code.setText("12");
		activity.onConfirm(null);
		assertEquals(activity.getString(R.string.register_name_error_hint), name.getError().toString());

		// Once the name is filled its error is cleared, and the phone, seven digits here, becomes
		// the first failing field.
		name.setText("张三");
		activity.onConfirm(null);
		assertNull(name.getError());
		assertEquals(activity.getString(R.string.register_phone_error_hint), phone.getError().toString());

		// asking for a code checks the phone number alone and keeps the button for a valid one
		activity.getVerifyCode(null);
		assertEquals(activity.getString(R.string.register_phone_error_hint), phone.getError().toString());
		assertTrue(activity.findViewById(R.id.validate_code_btn).isEnabled());

		// Eleven digits pass the phone check, which leaves the two-character code as the failing
		// field.
		phone.setText("13800138000");
		activity.onConfirm(null);
		assertNull(phone.getError());
		assertEquals(activity.getString(R.string.register_validate_code_error_hint), code.getError().toString());
	}

	@Test
	public void callFromHistoryDialsAndIsRecorded() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CallHistory history = new CallHistory();
		history.setUserId("7");
		history.setReceiverId("u9");
		history.setDistrictName("王经理");
		history.setPhoneNum("13900000000");
		CallHistoryDbHelper helper = new CallHistoryDbHelper(activity);
		helper.insert(history);
		MyDailHistoryListItemView row = new MyDailHistoryListItemView(activity);
		// Binds the row at position 0 to the entry just read back, so it carries the stored id
		// along with the copied fields.
		row.refreshView(0, helper.listHistorys("7").get(0));
		// The helper is closed before the click, so the second entry read below can only have come
		// from the click.
		helper.close();

		row.findViewById(R.id.fl_call).performClick();

		// The click only opens the dialler through ACTION_DIAL with a tel: URI built from the
		// stored number; it does not place the call.
		Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000000", dial.getDataString());
		helper = new CallHistoryDbHelper(activity);
		List<CallHistory> calls = helper.listHistorys("7");
		helper.close();
		// Two entries: the seeded one and the one the click added. The new one keeps the district
		// name and receiver id and sorts first because its id is higher.
		assertEquals(2, calls.size());
		assertEquals("王经理", calls.get(0).getDistrictName());
		assertEquals("u9", calls.get(0).getReceiverId());
		assertTrue(calls.get(0).getId() > calls.get(1).getId());
	}
}
