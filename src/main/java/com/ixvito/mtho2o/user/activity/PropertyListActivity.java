/*
 * Shows a paged list of linkage summaries that grows as the user scrolls, and turns a tap on a row
 * into a GO_PROPERTY event. The first page is requested by prepareActivityData under a page-wide
 * progress indicator. Later pages are requested when the list reaches its bottom, under an
 * indicator bound to the loading footer. Each successful response advances the shared PageManager
 * and appends rows to the shared data list, which updateActivityViews hands to the adapter. Both
 * pm and data are saved to and restored from the instance state.
 */
package com.ixvito.mtho2o.user.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eagletsoft.mobi.common.adapter.ListScrollingMonitor;
import com.eagletsoft.mobi.common.adapter.PageManager;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.IProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.LoadingMoreView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.linkage.LinkageList;
import com.ixvito.mtho2o.model.linkage.LinkageSummary;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.adapter.PropertyListAdapter;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.Map;

public class PropertyListActivity extends SecondActionBarActivity {

	private LoadingMoreView loadingFooterView;
	private ListView lvProperties;
	private PropertyListAdapter adapter;
	/**
	 * Paging position shared by the scroll listener, the request, the response handler and the
	 * footer update.
	 */
	private PageManager pm = new PageManager();
	/**
	 * Holds every page loaded so far; responses append to it and the adapter is given the whole
	 * list.
	 */
	private ArrayList<LinkageSummary> data = new ArrayList<LinkageSummary>();
	/**
	 * Bound to the footer's content view; besides showing progress, its in-progress flag keeps
	 * reachBottom from starting a second load while one runs.
	 */
	private ViewProgressIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_property_list);
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();

		this.updateTitle(this.getString(R.string.title_property_list));

		lvProperties = (ListView) findViewById(R.id.lvProperty);
		loadingFooterView = new LoadingMoreView(lvProperties.getContext());
		// Added as non-selectable, so a tap on the footer does not reach OnPropertyClickListener,
		// whose cast expects a LinkageSummary row.
		lvProperties.addFooterView(loadingFooterView, null, false);
		this.indicator = new ViewProgressIndicator(loadingFooterView.findViewById(R.id.ll_content));

		adapter = new PropertyListAdapter();
		lvProperties.setOnItemClickListener(new OnPropertyClickListener());
		lvProperties.setAdapter(adapter);
		lvProperties.setOnScrollListener(new ListScrollingMonitor() {
			
			@Override
			protected void reachTop() {
			}
			
			@Override
			protected void reachBottom() {
				// Loads only when no footer load is running and pm reports a further page;
				// repeated bottom hits during a load are ignored.
				if (!indicator.isInProgress() && pm.hasNext()) {
					startLoadMoreProperties(indicator);
				}
			}
		});
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();

		// The first page uses a page-wide indicator, not the footer one, so the footer guard in
		// reachBottom does not block a scroll-triggered load during it.
		startLoadMoreProperties(new DefaultPageLoadingProgressIndicator(this));
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();

		// The whole accumulated list is passed on each update, so a restored data list reaches the
		// adapter here.
		adapter.setData(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveState(outState, "pm", this.pm);
		saveState(outState, "data", this.data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Both fields are replaced outright; the adapter keeps the previous list until
		// updateActivityViews passes the restored one.
		this.pm = (PageManager) restoreState(savedInstanceState, "pm");
		this.data = (ArrayList<LinkageSummary>) restoreState(savedInstanceState, "data");
	}

	public void startLoadMoreProperties(IProgressIndicator pi) {
		new XServiceTaskManager(pi) {
			@Override
			public void postFinished(Map<String, Object> context) {
				// Refreshes the footer from pm once the task manager reports completion.
				loadingFooterView.update(pm);
			}
		}.addTask(new XServiceTask("load_more_properties") {
			@Override
			protected RequestHandle doInBackground() {
				// Requests the page pm.next() with pm.getSize() rows per page.
				return ServiceUsages.getLinkageList("getLinkageList", this, pm.next(), pm.getSize());
			}
			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(PropertyListActivity.this, result);
				}
				else {
					LinkageList ll = (LinkageList) result.getData();
					// Records the fetched page, taken from pm.next() as the request did, together
					// with the total count from the response.
					pm.current(pm.next(), ll.getAllCount().intValue());
					data.addAll(ll.getDataList());
					updateActivityViews();
				}
			}
		}).start();
	}

	public class OnPropertyClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			Bundle bundle = new Bundle();
			// The receiver of GO_PROPERTY gets an explicit no-error flag plus the linkage id and
			// name for the title.
			bundle.putBoolean("error", false);
			LinkageSummary summery = (LinkageSummary) av.getItemAtPosition(position);
			bundle.putSerializable("id", summery.getLinkageId());
			bundle.putString("title", summery.getLinkageName());
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_PROPERTY", PropertyListActivity.this, bundle));
		}

	}

}
