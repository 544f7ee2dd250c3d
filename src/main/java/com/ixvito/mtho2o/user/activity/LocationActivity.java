/*
 * Shows the city picker: a label for the located city and a list of cities from CityLocal with the
 * current city marked. Tapping a city fetches its info behind a progress dialog. On success the
 * city is logged in and cached, the result code is set to 1 and the screen closes; on error the
 * error is handled, RESULT_CANCELED is set and the screen closes as well.
 */
package com.ixvito.mtho2o.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.activity.BaseActivity;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.ServiceTask;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.city.CityItem;
import com.ixvito.mtho2o.user.activity.adapter.LocationAdapter;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import org.apache.commons.lang3.StringUtils;

public class LocationActivity extends BaseActivity implements View.OnClickListener {

    private LocationAdapter adapter;
    private ListView listView;
    private TextView tvLocalCity;

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        findViewById(R.id.location_close).setOnClickListener(this);
        tvLocalCity = (TextView) findViewById(R.id.tv_locat_city);

        adapter = new LocationAdapter();
        // The label has three cases: an empty located name shows the failure text, a name equal to
        // the current city's name is shown as the current location, and any other name is marked
        // as not yet opened. Example: located "A" with current city "B" gives the not-opened text.
        String cityName = CityLocal.getInstance().getCurrentLocatedName();
        City currentCity = CityLocal.getInstance().getCurrentCity();
        if (StringUtils.isEmpty(cityName)) {
            tvLocalCity.setText("定位失败");
        } else {
            if (currentCity != null && cityName.equals(currentCity.getCityName())) {
                tvLocalCity.setText(cityName + " 当前定位");
            } else {
                tvLocalCity.setText(cityName + "(暂未开通) 当前定位");
            }
        }


        listView = (ListView) findViewById(R.id.location_list);
        listView.setOnItemClickListener(new OnCityItemClickListener());
        listView.setAdapter(adapter);

        City currrentCity = CityLocal.getInstance().getCurrentCity();
        if (currrentCity != null) {
            // The adapter is told which city id to mark as selected before the list is filled.
            adapter.setSelectedCode(currrentCity.getCityId());
        }
        // The list and the selection come from what CityLocal already holds; notifyDataSetChanged
        // redraws the rows.
        adapter.replace(CityLocal.getInstance().getCityList());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.location_close) {
            finish();
        }
    }

    public class OnCityItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The item's key is used as the city id for the info request, and its title labels the
            // progress dialog.
            final CityItem item = (CityItem) parent.getItemAtPosition(position);
            ServiceTask bt = new ServiceTask(new DefaultProgressIndicator(LocationActivity.this, item.getTitle())) {
                @Override
                protected RequestHandle doInBackground() {
                    return ServiceUsages.getCityInfo("loadCityInfo", item.getKey(), this);
                }

                @Override
                public void onFinished(ServiceResult result) {
                    Intent intent = new Intent();
                    if(result.isError()) {
                        StandardErrorHandler.handle(LocationActivity.this, result);
                        LocationActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                    } else {

                        City city = (City) result.getData();
                        // The picked city is logged in and its info cached before the screen
                        // returns, so CityLocal already holds it when the caller resumes.
                        CityLocal.getInstance().login(city.getCityId());
                        CityLocal.getInstance().putCityInfo(city);

                        intent.putExtras(new Bundle());
                        // Result code 1 with an empty extras bundle signals a successful pick; it
                        // differs from RESULT_OK, so callers must check for 1.
                        LocationActivity.this.setResult(1, intent);
                    }
                    LocationActivity.this.finish();
                }
            };
            bt.start();
        }

    }

}
