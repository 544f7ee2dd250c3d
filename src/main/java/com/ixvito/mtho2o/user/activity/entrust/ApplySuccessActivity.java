/*
 * Confirmation screen shown after an entrust application. It offers two exits: adding pictures or
 * going to the entrust list. Each exit dispatches an event through ThisApp.defaultDispatcher and
 * then finishes.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eagletsoft.mobi.common.event.Event;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.CustomActionBar;

public class ApplySuccessActivity extends CustomActionBar  {

	private String entrustId;
	@Override
	public View getCustomActionBarView() {
		View view = this.getLayoutInflater().inflate(R.layout.actionbar_title_third, null);
		TextView tvTitle = (TextView)view.findViewById(R.id.tv_title);
		tvTitle.setText(R.string.entrust_apply_success);
		return view;
	}
	@Override
	public boolean showHomeUp() {
		return true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_apply_success);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// The id is read from the intent key "id" but saved and restored under "entrustId".
			// Without the extra bundle, entrustId stays null.
			entrustId = bundle.getString("id");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("entrustId", entrustId);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		entrustId = savedInstanceState.getString("entrustId");
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void initActivityViews() {
		super.initActivityViews();
	}
	
	public void onAddPic(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("entrustId", entrustId);
		// The picture screen receives the entrust id, the goEntrustDetail flag set to true, and
		// cityId.
		bundle.putBoolean("goEntrustDetail", true);
		bundle.putString("cityId", cityId);
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_ENTRUST_ADD_PIC", this, bundle));
		finish();
	}
	public void onShowDetail(View v) {
		// The list event carries an empty bundle, so no entrust id is passed.
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_ENTRUST_LIST", this, new Bundle()));
		finish();
	}
}
