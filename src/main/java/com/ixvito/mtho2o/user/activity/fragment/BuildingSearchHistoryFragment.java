/*
 * Shows a picker list of estates: search-history rows from the local history store, then estates
 * near a location fetched from the service. The estate the user taps is returned to the hosting
 * activity. prepareData reads the history, starts the location client and renders the labels and
 * history rows. The location callback then picks coordinates and calls loadNearByBuilding, whose
 * task fills nearByList and whose manager callback calls updateViews to rebuild the whole adapter.
 * historyList and nearByList are the state that updateViews renders and onSaveInstanceState keeps,
 * and initViews must run before prepareData because prepareData uses mLocClient, adapter and
 * indicator, all created there.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.eagletsoft.mobi.common.fragment.StatefulFragment;
import com.eagletsoft.mobi.common.fragment.map.BaiduMapUtil;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.IProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.LoadingMoreView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.EstateSearchHistoryLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.estate.EstateConverter;
import com.ixvito.mtho2o.model.estate.EstateItem;
import com.ixvito.mtho2o.model.estate.Input4GetNearEstate;
import com.ixvito.mtho2o.model.estate.M4GetNearEstate;
import com.ixvito.mtho2o.user.activity.adapter.BuildingSearchListAdapter;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BuildingSearchHistoryFragment extends StatefulFragment {
    /**
     * Passed as the zoomScale of every nearby query started from the location callback.
     */
    public final static String DEFAULT_ZOOMSCALE = "1000";

    ListView listview;
    BuildingSearchListAdapter adapter;
    IProgressIndicator indicator;
    LoadingMoreView loadingMoreView;

    ArrayList<EstateItem> historyList = new ArrayList<EstateItem>();
    ArrayList<EstateItem> nearByList = new ArrayList<EstateItem>();

    /**
     * Caps how many history rows appear; any value of zero or below shows the whole list, as the
     * default -1 does.
     */
    int maxHistory = -1;

    /**
     * Empties both the persisted history and the in-memory copy, then rebuilds the rows so the
     * history section shows only its label.
     */
    private View.OnClickListener onClearHistory = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EstateSearchHistoryLocal.getInstance().cleanHistory();
            historyList.clear();
            updateViews();
        }
    };

    LocationClient mLocClient;
    City currentCity;

    public BuildingSearchHistoryFragment() {
        super();
    }

    public BuildingSearchHistoryFragment(IProgressIndicator indicator, int maxHistory, City currentCity) {
        this.maxHistory = maxHistory;
        this.currentCity = currentCity;
    }

    public AdapterView.OnItemClickListener onItemClickListner = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Labels are ordinary EstateItem rows told apart by item type, so they are filtered
            // out here and only real estates are returned.
            EstateItem item = (EstateItem) parent.getAdapter().getItem(position);

            if("LIST_LABEL".equals(item.getItemType())
                || "CLEAR_HISTORY_LABEL".equals(item.getItemType())){
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("estate_item", item);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // The chosen item travels under the "estate_item" key with RESULT_FIRST_USER, and the
            // activity closes at once.
            getActivity().setResult(Activity.RESULT_FIRST_USER, intent);

            getActivity().finish();
        }
    };


    private BDLocationListener myLocationListner = new BDLocationListener () {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if(location != null){
                int locType = location.getLocType();

                // Only GPS, offline and network fixes count as success.
                if(locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeNetWorkLocation){
                    CityLocal.getInstance().setCurrentLocatedName(location.getCity());

                    // If the device is in the city being browsed, its own coordinates are
                    // searched; otherwise the city's stored coordinates are used, so browsing
                    // another city still lists estates in that city.
                    if(currentCity.getCityName().equals(CityLocal.getInstance().getCurrentLocatedName()))
                        loadNearByBuilding(location.getLatitude()+"", location.getLongitude()+"", DEFAULT_ZOOMSCALE);
                    else
                        loadNearByBuilding(currentCity.getLatitude()+"", currentCity.getLongitude()+"", DEFAULT_ZOOMSCALE);
                    // Stopped after a successful fix, so one fix drives one nearby query.
                    if (mLocClient.isStarted()) mLocClient.stop();
                }else{
                    // Any other location type only shows a toast; the client keeps running and no
                    // nearby query is made.
                    Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated layout is the ListView itself and is the fragment's whole view.
        listview = (ListView)inflater.inflate(R.layout.fragment_search_building_history_list, container, false);
        return listview;
    }

    // 旋转屏幕的时候数据也能保存
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists are saved as Serializable so they survive recreation such as a rotation.
        outState.putSerializable("historyList", historyList);
        outState.putSerializable("nearByList", nearByList);
    }

    // 旋转屏幕的时候数据也能保存
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        historyList = (ArrayList<EstateItem>) savedInstanceState.getSerializable("historyList");
        nearByList = (ArrayList<EstateItem>) savedInstanceState.getSerializable("nearByList");
    }

    @Override
    protected void initViews() {
        super.initViews();
        mLocClient = BaiduMapUtil.getInstance().getLocationClient(getActivity());
        mLocClient.registerLocationListener(myLocationListner);
        listview.setOnItemClickListener(onItemClickListner);
        loadingMoreView = new LoadingMoreView(getActivity());
        // The progress indicator lives inside the footer, so the loading state shows beneath the
        // list rows.
        indicator = new ViewProgressIndicator(loadingMoreView.findViewById(R.id.ll_content));
        // Added as a non-selectable footer; it belongs to the ListView, so it stays when the
        // adapter is set again.
        listview.addFooterView(loadingMoreView, null, false);
        adapter = new BuildingSearchListAdapter();
    }

    @Override
    protected void prepareData() {
        super.prepareData();
        // Replaces the initial empty list with the persisted history.
        historyList = EstateSearchHistoryLocal.getInstance().getEstateHistory();
        // Location is requested before the rows are built; its result arrives later through
        // myLocationListner.
        mLocClient.start();
        mLocClient.requestLocation();
        adapter.setOnClearHistory(onClearHistory);
        EstateItem historyLabel = new EstateItem();
        historyLabel.setItemType("CLEAR_HISTORY_LABEL");
        historyLabel.setESTATE_NAME(getResources().getString(R.string.search_history));
        adapter.append(historyLabel);
        // Example: with maxHistory 5 and 8 saved items, subList(0, 5) shows the first five; with 3
        // saved items, min gives 3 and all of them show.
        if(historyList.size()>0){
            if(maxHistory>0){
                adapter.append(historyList.subList(0, Math.min(maxHistory, historyList.size())));
            }else{
                adapter.append(historyList);
            }
        }
        EstateItem nearByLabel = new EstateItem();
        nearByLabel.setItemType("LIST_LABEL");
        nearByLabel.setESTATE_NAME(getResources().getString(R.string.building_near_by_title));
        adapter.append(nearByLabel);
        listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Shows the loading footer while the nearby query has not returned; no nearby rows are
        // appended here.
        indicator.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mLocClient!=null && mLocClient.isStarted()){
            mLocClient.stop();
        }
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        // The adapter is cleared and refilled from the two lists on every call, so repeated calls
        // do not duplicate labels or rows.
        adapter.getData().clear();
        EstateItem historyLabel = new EstateItem();
        historyLabel.setItemType("CLEAR_HISTORY_LABEL");
        historyLabel.setESTATE_NAME(getResources().getString(R.string.search_history));

        adapter.append(historyLabel);

        if(historyList.size()>0){
            if(maxHistory>0){
                adapter.append(historyList.subList(0, Math.min(maxHistory, historyList.size())));
            }else{
                adapter.append(historyList);
            }
        }

        EstateItem nearByLabel = new EstateItem();
        nearByLabel.setItemType("LIST_LABEL");
        nearByLabel.setESTATE_NAME(getResources().getString(R.string.building_near_by_title));
        adapter.append(nearByLabel);
        // Before any query has finished, nearByList is empty and the nearby section holds only its
        // label.
        adapter.append(nearByList);

        listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    protected void loadNearByBuilding(final String latitude, final String longitude, final String zoomScale){
        // Skipped when the fragment is detached, since the callbacks below need the activity.
        if(getActivity()==null) return;

        // The manager's onFinished re-renders the list from nearByList; the task's own onFinished
        // only fills that list.
        new XServiceTaskManager(indicator){
            @Override
            public void onFinished(Map<String, Object> context) {
                super.onFinished(context);
                if(getActivity()==null) return;

                updateViews();
                loadingMoreView.requestLayout();
            }
        }.addTask(new XServiceTask("getNearEstate") {

            @Override
            protected RequestHandle doInBackground() {
                Input4GetNearEstate input = new Input4GetNearEstate();
                // The city id comes from CityLocal's current value, while currentCity's id is
                // passed separately to the service call.
                input.setCityId(CityLocal.getInstance().getCurrent());
                input.setLatitude(latitude);
                input.setLongitude(longitude);
                input.setZoomScale(zoomScale);
                input.setMapType("2");

                return ServiceUsages.getNearEstate("getNearEstate", this, input, currentCity.getCityId());
            }

            @Override
            public void onFinished(String tag, ServiceResult result) {
                if(getActivity()==null) return;

                // Errors are shown through the standard handler and leave nearByList as it was.
                if(result.isError()){
                    StandardErrorHandler.handle(getActivity(), result);
                    return;
                }

                List<M4GetNearEstate> queryResult = (List<M4GetNearEstate>) result.getData();

                // Cleared before refilling so the list holds only this query's results, each
                // converted to an EstateItem.
                nearByList.clear();
                for(int i = 0; i < queryResult.size(); i++){
                    nearByList.add(EstateConverter.convert(queryResult.get(i)));
                }
            }
        }).start();
    }
}
