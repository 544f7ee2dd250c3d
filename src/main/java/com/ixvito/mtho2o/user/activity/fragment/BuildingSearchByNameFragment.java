/*
 * Searches estates by name as the user types and returns the chosen one to the hosting activity.
 * Each SearchView text change updates queryString and starts a server query. The answer refills
 * the shared data list, and the task manager then redraws the list through updateViews, with
 * progress shown in the list footer. Tapping a result, the header bar or the label row sends an
 * EstateItem back as the "estate_item" extra with RESULT_FIRST_USER and finishes the activity.
 * showSearchTitle picks the mode: either a visible header that echoes the typed text, or a label
 * entry appended after the results.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.navisdk.util.common.StringUtils;
import com.eagletsoft.mobi.common.fragment.StatefulFragment;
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
import com.ixvito.mtho2o.model.estate.EstateItem;
import com.ixvito.mtho2o.model.estate.Input4QueryEstate;
import com.ixvito.mtho2o.model.estate.M4QueryEstate;
import com.ixvito.mtho2o.user.activity.adapter.BuildingSearchListAdapter;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BuildingSearchByNameFragment extends StatefulFragment implements SearchView.OnQueryTextListener {
	private ListView listView;
	/**
	 * Shared with the adapter in updateViews. It is filled only by query results and is cleared
	 * when the text is empty.
	 */
	ArrayList<EstateItem> data = new ArrayList<EstateItem>();
	BuildingSearchListAdapter adapter;

	private IProgressIndicator indicator;
	private TextView tvSearch;
	/**
	 * Pattern that is filled with the typed text. initViews picks it by mode, for either the
	 * header title or the label row.
	 */
	private String formatString;
	/**
	 * Latest text from onQueryTextChange; query answers for any other text are discarded.
	 */
	private String queryString;
	private View flsearch;

	boolean showSearchTitle = false;

	/**
	 * Set only by the three-argument constructor; its city id goes with every query.
	 */
	private City currentCity;

	public BuildingSearchByNameFragment() {
	}

	public BuildingSearchByNameFragment(
			IProgressIndicator indicator, boolean showSearch, City currentCity) {
		this.showSearchTitle = showSearch;
		this.currentCity = currentCity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_search_building_by_name, container,
				false);
	}

	@Override
	protected void initViews() {
		super.initViews();
		listView = (ListView) this.getView().findViewById(R.id.listview);
		LoadingMoreView loadingMoreView = new LoadingMoreView(listView.getContext());
		// Query progress is shown inside the footer's ll_content area.
		indicator = new ViewProgressIndicator(loadingMoreView.findViewById(R.id.ll_content));
		// The footer is added as not selectable, so item clicks come only from result rows, and
		// with no header views their positions match adapter indices.
		listView.addFooterView(loadingMoreView, null, false);
		this.tvSearch = (TextView) getView().findViewById(R.id.tv_search_text_title);
		this.flsearch = getView().findViewById(R.id.fl_search);
		if (showSearchTitle) {
			this.formatString = getResources().getString(R.string.building_search_search_title);
		}
		else {
			this.formatString = getResources().getString(R.string.building_search_input_title);
		}
		listView.setOnItemClickListener(onItemClickListner);
		this.flsearch.setOnClickListener(onClickListener);
		// Created here but attached to the list only in updateViews.
		adapter = new BuildingSearchListAdapter();
	}

	@Override
	protected void prepareData() {
		super.prepareData();
		updateViews();
	}

	@Override
	protected void updateViews() {
		super.updateViews();
		if(showSearchTitle) {
			this.flsearch.setVisibility(View.VISIBLE);
		}
		else {
			this.flsearch.setVisibility(View.GONE);
		}
		adapter.setData(data);
		// The adapter is set on the list again on every refresh, after it is given the current
		// data.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The header returns something only when text has been typed; the returned item
			// carries just the name.
			if (!StringUtils.isEmpty(queryString)) {
				Intent intent = new Intent();
				EstateItem queryItem = new EstateItem();
				queryItem.setESTATE_NAME(queryString);
				intent.putExtra("estate_item", queryItem);
				// RESULT_FIRST_USER with the "estate_item" extra is how the chosen estate goes
				// back to the caller.
				BuildingSearchByNameFragment.this.getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
				BuildingSearchByNameFragment.this.getActivity().finish();
			}
		}
	};

	public AdapterView.OnItemClickListener onItemClickListner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			EstateItem item = adapter.getItem(position);

			Intent intent = new Intent();
			// The SEARCH_LABEL row stands for the typed text itself, so it needs a query. Without
			// one, a toast asks for a name and nothing is returned.
			if ("SEARCH_LABEL".equals(item.getItemType())) {
				if (StringUtils.isEmpty(queryString)) {
					Toast.makeText(getActivity(), "请输入楼盘名称" ,Toast.LENGTH_SHORT).show();
					return;
				}
				EstateItem queryItem = new EstateItem();
				queryItem.setESTATE_NAME(queryString);
				intent.putExtra("estate_item", queryItem);
			}
			else {
				intent.putExtra("estate_item", item);
			}
			// History gets the tapped adapter item, which for the label row is the label entry
			// rather than queryItem.
			EstateSearchHistoryLocal.getInstance().addEstateHsitory(item);
			BuildingSearchByNameFragment.this.getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
			BuildingSearchByNameFragment.this.getActivity().finish();
		}
	};

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling; the search already
		// runs on every text change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(final String text) {
		if(showSearchTitle) {
			// Null text is shown as empty in the title.
			tvSearch.setText(String.format(formatString, text == null ? "" : text));
		}
		queryString = text;
		this.adapter.highLinght(text == null ? "" : text);
		// Empty text clears the results and redraws without a server call.
		if(StringUtils.isEmpty(text) || text.length() == 0){
			data.clear();
			updateViews();
		}
		else{
			// Redraws the list when the tasks finish unless the activity is gone. It also redraws
			// when a stale answer was dropped, which leaves the data unchanged.
			new XServiceTaskManager(indicator){
				public void onFinished(Map<String,Object> context) {
					super.onFinished(context);
					if(BuildingSearchByNameFragment.this.getActivity() == null) {
						return;
					}
					updateViews();
				}
			}.addTask(new XServiceTask("queryEstate") {

				@Override
				protected RequestHandle doInBackground() {
					Input4QueryEstate inputParamters = new Input4QueryEstate();
					// The query carries both the locally stored current city and currentCity's id.
					inputParamters.setCityId(CityLocal.getInstance().getCurrent());
					inputParamters.setPropertyName(text);
					return ServiceUsages.queryEstate("search", this, inputParamters, currentCity.getCityId());
				}

				@Override
				public void onFinished(String tag, ServiceResult result) {
					// A response can arrive after the activity is gone, or after the text has
					// changed again. Results are dropped in those cases.
					if(BuildingSearchByNameFragment.this.getActivity() == null || !text.equals(queryString)) {
						return;
					}
					if (result.isError()) {
						StandardErrorHandler.handle(BuildingSearchByNameFragment.this.getActivity(), result);
					} else {
						M4QueryEstate queryResult = (M4QueryEstate) result.getData();
						List<EstateItem> dataList = queryResult.getEstateList();
						// Results replace the previous list, and a null estate list leaves it
						// empty.
						data.clear();
						if(dataList != null) {
							data.addAll(dataList);
						}
						// Without the header, a label row built from the typed text is appended
						// last, even when no estate matched.
						if(!showSearchTitle) {
							EstateItem otherItem = new EstateItem();
							otherItem.setItemType("SEARCH_LABEL");
							otherItem.setESTATE_NAME(String.format(formatString, queryString));
							data.add(otherItem);
						}
					}
				}
			}).start();
		}
		// True marks the text change as handled here.
		return true;
	}


}
