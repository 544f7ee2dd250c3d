/*
 * Shows two choices when there is no appointment data; each dispatches a navigation event through
 * the app dispatcher and then finishes the host activity. The detail button passes the ids given
 * to the constructor. The other button chooses between the property list and a house search, using
 * the host activity's intent extras.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.StatefulFragment;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.user.ThisApp;

public class FragmentAppointmentNoData extends StatefulFragment {
	Button btnDetail, btnShowOther;
	String witId,cityId;

	/**
	 * Used when the system recreates the fragment; witId and cityId then stay null.
	 */
	public FragmentAppointmentNoData() {

	}

	public FragmentAppointmentNoData(String witId, String cityId) {
		super();
		this.witId = witId;
		this.cityId = cityId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_appointment_no_data,
				container, false);
	}

	@Override
	protected void initViews() {
		super.initViews();
		btnDetail = (Button) getView().findViewById(R.id.btn_detail);
		btnShowOther = (Button) getView().findViewById(R.id.btn_show_other);
		btnDetail.setOnClickListener(onClick);
		btnShowOther.setOnClickListener(onClick);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both buttons share this listener, so the view id picks the branch.
			if (v.getId() == btnDetail.getId()) {
				Bundle bundle = new Bundle();
				bundle.putString("id",witId);
				bundle.putString("cityId",cityId);
				ThisApp.defaultDispatcher.dispatch(Event.make(
						"GO_APPOINTMENT_DETAIL",
						FragmentAppointmentNoData.this.getActivity(), bundle));
				getActivity().finish();
			} else if (v.getId() == btnShowOther.getId()) {

				Bundle bundle = getActivity().getIntent().getExtras();
				String saleType = bundle.getString("saleType");
				String propertyType = bundle.getString("propertyType");
				// getInt yields 0 when the key is absent, so a missing witType takes the search
				// branch.
				int witType = bundle.getInt("witType");
				if (1 == witType) {
					// Type 1 opens the property list with no filters.
					ThisApp.defaultDispatcher.dispatch(Event
							.make("GO_PROPERTY_LIST",
									FragmentAppointmentNoData.this.getActivity(),
									new Bundle()));
					getActivity().finish();
				} else {
					// Carries the sale and property type from the extras on to the search screen.
					Bundle ext = new Bundle();
					ext.putString("PROPERTY_SALE_TYPE", saleType);
					ext.putString("PROPERTY_TYPE", propertyType);
					ext.putBoolean("is_search_house_from_building", false);  //从楼盘图搜索房源
					ThisApp.defaultDispatcher.dispatch(Event.make(
							"SEARCH_HOUSE",
							FragmentAppointmentNoData.this.getActivity(), ext));
					getActivity().finish();
				}

			}
		}
	};

}
