package com.ixvito.mtho2o.fragment.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.call.CallHistoryDbHelper;
import com.ixvito.mtho2o.local.UserLocal;

/**
 * Starts a call: opens the dialler with the number and records the call in the user's call
 * history.
 */
public class Callout {

	/**
	 * A call to a number with no agent behind it (the helpline), recorded under the current user.
	 */
	public static void callNumber(Context context, String label, String number) {
		CallHistory history = new CallHistory();
		history.setUserId(UserLocal.getInstance().getCurrentUserId());
		history.setDistrictName(label);
		history.setPhoneNum(number);
		callNumber(context, history);
	}

	public static void callNumber(Context context, CallHistory history) {
		CallHistoryDbHelper helper = new CallHistoryDbHelper(context);
		helper.insert(history);
		helper.close();

		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + history.getPhoneNum()));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
