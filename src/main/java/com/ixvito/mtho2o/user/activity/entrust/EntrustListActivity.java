/*
 * Shows the user's entrusts as a paged list fetched from the server, appending each page to data
 * and redrawing through updateActivityViews. prepareActivityData starts the first load with a
 * full-page progress indicator. Scrolling to the bottom loads later pages with the footer
 * indicator while pm reports more pages. An ENTRUST_DETAIL_CHANGE notification sets dataChange, so
 * the next onResume drops pm and data and reloads from a fresh PageManager. Row clicks open one of
 * two detail screens based on the witQue code, and goRent/goSale open the sell apply screen and
 * close this one.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.adapter.ListScrollingMonitor;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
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
import com.ixvito.mtho2o.model.entrust.M4ListEntrustInfos;
import com.ixvito.mtho2o.model.entrust.M4OtoEntrustInfos;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.activity.adapter.EntrustListAdapter;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.Map;

public class EntrustListActivity extends ThirdActionBarActivity implements
        OnPropertyChangeListener {
    /**
     * Holds the rows of every page loaded so far; it is swapped for a new list on reload and
     * carried across recreation by the saved state.
     */
    private ArrayList<M4OtoEntrustInfos> data = new ArrayList<M4OtoEntrustInfos>();
    /**
     * Paging state: pm.next() is the page requested, and it only moves forward in onFinished after
     * a successful response.
     */
    private PageManager pm = new PageManager();
    private EntrustListAdapter adapter;
    private ListView lvContent;
    private View nodata;
    private LoadingMoreView loadingFooterView;
    private ViewProgressIndicator footerIndicator;
    /**
     * Set by onChange and consumed in onResume, so a detail change triggers at most one reload per
     * return to this screen.
     */
    private boolean dataChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrustlist);

        // Registers this activity for notifications, which arrive in onChange.
        ActivityManager.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityManager.getInstance().removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both pm and data are replaced before reloading; otherwise the new request would ask for
        // the page after the last one and append to rows already shown.
        if (dataChange) {
            dataChange = false;
            pm = new PageManager();
            data = new ArrayList<M4OtoEntrustInfos>();
            prepareActivityData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Keeping data and pm lets a recreated activity show the loaded rows and continue paging
        // from the same point.
        saveState(bundle, "data", data);
        saveState(bundle, "pm", pm);
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        data = (ArrayList<M4OtoEntrustInfos>) restoreState(savedInstanceState, "data");
        pm = (PageManager) restoreState(savedInstanceState, "pm");
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        updateTitle(getString(R.string.entrust_title));

        // Ensures a list exists before any load calls data.addAll on it.
        if (data == null) {
            data = new ArrayList<M4OtoEntrustInfos>();
        }

        // setup data handling
        adapter = new EntrustListAdapter();
        // setup widget
        lvContent = (ListView) findViewById(com.ixvito.mtho2o.R.id.lv_content);
        lvContent.setAdapter(adapter);

        // progresssladen
        loadingFooterView = new LoadingMoreView(lvContent.getContext());
        // Added as not selectable, so taps on the loading footer are not delivered as item clicks.
        lvContent.addFooterView(loadingFooterView, null, false);
        footerIndicator = new ViewProgressIndicator(
                loadingFooterView.findViewById(R.id.ll_content));

        lvContent.setOnItemClickListener(new OnItemClickListenerImpl());

        lvContent.setOnScrollListener(new ListScrollingMonitor() {
            @Override
            protected void reachTop() {

            }

            @Override
            protected void reachBottom() {
                // reachBottom can fire repeatedly while the list sits at its end; the isInProgress
                // check stops a second request for the same page, and hasNext stops loading after
                // the last page.
                if (!footerIndicator.isInProgress() && pm.hasNext()) {
                    startLoadMore(footerIndicator);
                }
            }
        });

        nodata = findViewById(R.id.nodata);
    }

    @Override
    protected void prepareActivityData() {
        super.prepareActivityData();

        // The first page uses a page-wide indicator; later pages use the footer indicator from
        // reachBottom.
        startLoadMore(new DefaultPageLoadingProgressIndicator(this));
    }

    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();

        // An empty result shows the nodata view and empties the adapter, so rows shown before a
        // reload do not stay.
        if (data == null || data.isEmpty()) {
            nodata.setVisibility(View.VISIBLE);
            adapter.getData().clear();
            adapter.notifyDataSetChanged();
        } else {
            nodata.setVisibility(View.GONE);
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }

    public void startLoadMore(IProgressIndicator pi) {
        new XServiceTaskManager(pi) {
            @Override
            public void postFinished(Map<String, Object> attachment) {
                // Refreshes the footer from pm after the task, so it reflects whether more pages
                // remain.
                loadingFooterView.update(pm);
            }

        }.addTask(new XServiceTask("getEntrustList") {
            @Override
            protected RequestHandle doInBackground() {
                // Requests page pm.next() with page size pm.getSize(); because pm is not advanced
                // here, a failed request leaves the same page to be requested again.
                return ServiceUsages.getEntrustList("getEntrustList", this,
                        pm.next(), pm.getSize());
            }

            @Override
            public void onFinished(String tag, ServiceResult result) {
                if (result.isError()) {
                    StandardErrorHandler.handle(EntrustListActivity.this,
                            result);
                } else {
                    M4ListEntrustInfos m4List = (M4ListEntrustInfos) result
                            .getData();

                    // Advances pm to the page just received; for example, a response with
                    // hasNextPage 0 makes pm.hasNext() false, so reachBottom loads nothing more.
                    pm.current(pm.next(), m4List.getHasNextPage() > 0);

                    // Appends rather than replaces, so the list grows page by page;
                    // updateActivityViews then hands the whole list to the adapter.
                    data.addAll(m4List.getDataList());

                    updateActivityViews();
                }
            }
        }).start();
    }

    public class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            M4OtoEntrustInfos info = (M4OtoEntrustInfos) parent
                    .getItemAtPosition(position);
            // witQue codes 104, 105 and 106 open the canceled detail; any other value, including
            // null, opens the normal detail.
            if ("104".equals(info.getWitQue()) || "105".equals(info.getWitQue())
                    || "106".equals(info.getWitQue())) {
                Bundle bundle = new Bundle();
                bundle.putString("saleId", info.getSaleId());
                bundle.putString("cityId", info.getCityId());
                ThisApp.defaultDispatcher.dispatch(Event.make(
                        "GO_ENTRUST_CANCELED_DETAIL",
                        EntrustListActivity.this, bundle));
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("saleId", info.getSaleId());
                bundle.putString("cityId", info.getCityId());
                ThisApp.defaultDispatcher.dispatch(Event.make(
                        "GO_ENTRUST_DETAIL", EntrustListActivity.this, bundle));
            }
        }

    }

    public void goRent(View v) {
        Bundle bundle = new Bundle();
        // Sale type R is passed to the apply screen; goSale passes S instead.
        bundle.putString("PROPERTY_SALE_TYPE", "R");// 出租
        ThisApp.defaultDispatcher.dispatch(Event.make("GO_SELL_APPLY", this,
                bundle));// 发挂售房房源
        // Closing this list means the apply screen does not return to it on back.
        finish();
    }

    public void goSale(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("PROPERTY_SALE_TYPE", "S");// 出售
        ThisApp.defaultDispatcher.dispatch(Event.make("GO_SELL_APPLY", this,
                bundle));// 发挂售房房源
        finish();
    }

    @Override
    public void onChange(String type, Object sender, Object data) {
        // Only this notification type marks the list dirty; the reload waits for onResume so it
        // runs when the user comes back.
        if ("ENTRUST_DETAIL_CHANGE".equals(type)) {// detail有变化
            dataChange = true;
        }
    }
}
