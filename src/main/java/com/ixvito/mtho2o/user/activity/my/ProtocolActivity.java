/*
 * Shows the agreement text held by UserLocal in a plain TextView under the protocol title; the
 * text is read when initActivityViews runs, which needs the layout from onCreate already set.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.os.Bundle;
import android.widget.TextView;

import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.user.activity.SecondActionBarActivity;

/**
 * The user agreement that registering accepts, as loaded at start (getUserProtocol).
 */
public class ProtocolActivity extends SecondActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		updateTitle(getString(R.string.protocol_title));
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		((TextView) findViewById(R.id.tv_protocol)).setText(UserLocal.getInstance().getUserProtocol());
	}
}
