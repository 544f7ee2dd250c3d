/*
 * Lets the user state why they want to change counselor before a new booking flow starts.
 * takeReason makes the three reason buttons mutually exclusive and shows the free-text box only
 * for the third. updateStatus runs after every selection and text edit; it enables submit only
 * when a reason is resolved and records it in cancelReason. Submit forwards the launching intent's
 * extras plus the reason, FLOW_RENEW and cityId as GO_APPOINTMENT, then closes this screen.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.eagletsoft.mobi.common.event.Event;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;

import org.apache.commons.lang3.StringUtils;

public class UpdateCounselorCauseActivity extends ThirdActionBarActivity{

	private View pause1;
	private View pause2;
	private View pause3;
	private Button btnSubmit;
	private EditText etContent;

	/**
	 * Written only when a reason resolves, so after switching to an empty third option it keeps
	 * the earlier text while submit is disabled.
	 */
	private String cancelReason;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_counselor_cause);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		updateTitle(getString(R.string.change));
		
		pause1 = this.findViewById(R.id.button_pause1);
		
		pause2 = this.findViewById(R.id.button_pause2);
		
		pause3 = this.findViewById(R.id.button_pause3);
		
		btnSubmit = (Button) this.findViewById(R.id.btn_submit);
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The caller's extras are reused, so their keys pass through to the appointment
				// flow along with the three added here.
				Bundle bundle = getIntent().getExtras();
				bundle.putString("cancelReason", cancelReason);
				bundle.putString("flowId", AppointmentFlowManager.FLOW_RENEW);
				bundle.putString("cityId", cityId);
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_APPOINTMENT", UpdateCounselorCauseActivity.this, bundle));
				
				// Closed after dispatch, so going back from the appointment flow skips this
				// screen.
				finish();
			}
		});
		
		etContent = (EditText) this.findViewById(R.id.et_content);
		
		TextWatcher tw = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Rechecked after each edit, so typing non-blank text for the third reason enables
				// submit.
				updateStatus();
			}
		};
		
		etContent.addTextChangedListener(tw);
		
		// Nothing is selected at startup, so this call leaves submit disabled.
		updateStatus();
	}
	
	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
	}
	
	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
	}

	/**
	 * Clearing all three buttons before selecting v keeps exactly one reason selected.
	 */
	public void takeReason(View v) {
		pause1.setSelected(false);
		pause2.setSelected(false);
		pause3.setSelected(false);

		v.setSelected(true);
		
		// The text box shows only for the third reason. Hiding it does not clear its text, which
		// returns if the third is chosen again.
		if (v.getId() == R.id.button_pause3) {
			etContent.setVisibility(View.VISIBLE);
		} else {
			etContent.setVisibility(View.GONE);
		}

		etContent.refreshDrawableState();
		
		updateStatus();
	}
	
	public void cancelIt(View v) {
		finish();
	}
	
	/**
	 * The first selected button wins. For example, with the third selected and "   " typed,
	 * isBlank is true and submit stays disabled; typing "late" enables it and stores "late".
	 */
	private void updateStatus() {
		boolean enabled = false;
		
		if (pause1.isSelected()) {
			enabled = true;
			cancelReason = getString(R.string.counselor_not_contact_me);
		} else if (pause2.isSelected()) {
			enabled = true;
			cancelReason = getString(R.string.me_not_look_appointment_house);
		} else if (pause3.isSelected()) {
			if(!StringUtils.isBlank(etContent.getText().toString()))
			{
				enabled = true;
				cancelReason = etContent.getText().toString();
			}
		}
		
		btnSubmit.setEnabled(enabled);
		btnSubmit.refreshDrawableState();
	}
	
}
