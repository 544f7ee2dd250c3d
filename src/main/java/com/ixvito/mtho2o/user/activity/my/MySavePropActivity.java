/*
 * Shows the current user's saved properties as a paged, swipe-to-delete list. The first page is
 * requested when activity data is prepared, with a full-page loading indicator. Later pages are
 * requested from the scroll monitor when the list bottom is reached, with the footer's indicator.
 * Each successful page is appended to data, pm holds the paging position, and both survive
 * instance-state saves. Tapping a row sends a navigation event chosen by property type and status.
 * The delete button unfavorites the row on the server, then removes it from data and from the
 * local favorites database.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.ListScrollingMonitor;
import com.eagletsoft.mobi.common.adapter.PageManager;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.scrollview.ScrollListviewDelete;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.IProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.favorite.FavoriteDbHelper;
import com.ixvito.mtho2o.fragment.LoadingMoreView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.user.Input4ListMySaveProp;
import com.ixvito.mtho2o.model.user.M4MySaveProp;
import com.ixvito.mtho2o.model.user.M4MySavePropItem;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.activity.adapter.MySavePropListAdapter;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.Map;

public class MySavePropActivity extends CustomActionBar implements View.OnClickListener {

    private ScrollListviewDelete listView;
    private LoadingMoreView loadingMoreView;
    /**
     * Wraps the list footer's content view; its in-progress flag is what stops a second page
     * request while one is running.
     */
    private ViewProgressIndicator indicator;
    private View noDataView;

    private MySavePropListAdapter adapter;
    /**
     * Paging state shared by the request builder, the result handler and the bottom-of-list check.
     */
    private PageManager pm = new PageManager();
    /**
     * All rows loaded so far, in page order; the adapter and the delete button's position both
     * index into this list.
     */
    private ArrayList<M4MySavePropItem> data = new ArrayList<M4MySavePropItem>();

    @Override
    public View getCustomActionBarView() {
        View view = getLayoutInflater().inflate(R.layout.actionbar_title_third, null);
        ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.my_save_pro_title);
        return view;
    }

    @Override
    public boolean showHomeUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_save_prop);
    }

    @Override
    protected void prepareActivityData() {
        super.prepareActivityData();

        // Only the first page uses the full-page indicator; later pages come through reachBottom
        // with the footer indicator.
        loadMore(new DefaultPageLoadingProgressIndicator(this));
    }

    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();

        // The empty view replaces the list while no rows are loaded, for example when the first
        // page comes back with an empty list.
        if (data.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        // The adapter gets the activity's own list, so appends and removals in data show up after
        // the next notify.
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests the next page and appends it; the indicator passed in decides whether progress
     * shows full-page or in the list footer.
     */
    private void loadMore(IProgressIndicator pi) {
        new XServiceTaskManager(pi) {
            @Override
            public void onFinished(Map<String, Object> context) {
                super.onFinished(context);
            }
        }.addTask(
                new XServiceTask("getViewPropById") {
                    @Override
                    protected RequestHandle doInBackground() {
                        Input4ListMySaveProp paramter = new Input4ListMySaveProp();

                        // Page size and number go to the server as strings; the page asked for is
                        // whatever pm.next() returns when the request is built.
                        paramter.setPagesize("" + pm.getSize());
                        paramter.setPage("" + pm.next());

                        return ServiceUsages.listMySaveProp("listMySaveProp", this, paramter);
                    }

                    @Override
                    public void onFinished(String tag, ServiceResult result) {
                        if (result.isError()) {
                            StandardErrorHandler.handle(MySavePropActivity.this, result);
                        } else {
                            M4MySaveProp list = (M4MySaveProp) result.getData();
                            // Records pm.next() as the current page together with whether
                            // hasNextPage equals 1, so a value of 1 gives true and 0 gives false.
                            pm.current(pm.next(), 1 == list.getHasNextPage());
                            // Rows are appended, never replaced, so earlier pages stay above the
                            // new ones.
                            data.addAll(list.getDataList());
                            updateActivityViews();
                        }
                    }
        }).start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving pm and data lets a recreated activity keep its loaded rows and page position
        // instead of starting again from page one.
        saveState(outState, "pm", pm);
        saveState(outState, "data", data);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pm = (PageManager) restoreState(savedInstanceState, "pm");
        data = (ArrayList<M4MySavePropItem>) restoreState(savedInstanceState, "data");
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        noDataView = findViewById(R.id.v_nodata);
        listView = (ScrollListviewDelete)findViewById(R.id.lv_listview);

        adapter = new MySavePropListAdapter();
        adapter.setOnClickListener(this);
        listView.setOnItemResetListener(adapter);

        listView.setAdapter(adapter);
        // The footer holds the loading-more view, and its content view is what the footer
        // indicator shows and hides.
        loadingMoreView = new LoadingMoreView(listView.getContext());
        indicator = new ViewProgressIndicator(loadingMoreView.findViewById(R.id.ll_content));
        listView.addFooterView(loadingMoreView);
        listView.setOnScrollListener(new ListScrollingMonitor() {

            @Override
            protected void reachTop() {
            }

            @Override
            protected void reachBottom() {
                // Both checks prevent duplicate loads: nothing starts while a request is in
                // flight, and nothing starts once pm reports no further page.
                if(!indicator.isInProgress() && pm.hasNext()) {
                    loadMore(indicator);
                    // Refreshes at once, before the new page arrives; the result handler refreshes
                    // again when it does.
                    updateActivityViews();
                }
            }
        });
        listView.setOnItemClickListener(new ScrollListviewDelete.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                M4MySavePropItem selectItem = adapter.getItem(position);
                // A propType of "1" opens GO_PROPERTY unless propStatus is "1"; any other type
                // opens GO_SECOND_PROPERTY unless propStatus is "0". Rows in those statuses do
                // nothing when tapped.
                if ("1".equals(selectItem.getPropType())) { // 新房
                    if (!"1".equals(selectItem.getPropStatus())) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("error", false);
                        // This branch passes id as a Serializable with an error flag of false,
                        // while the other branch passes it as a String along with the sale type
                        // and a recommendation flag.
                        bundle.putSerializable("id", selectItem.getObjId());
                        bundle.putString("title", selectItem.getDicName());
                        bundle.putString("cityId", selectItem.getCityId());
                        ThisApp.defaultDispatcher.dispatch(Event.make("GO_PROPERTY", MySavePropActivity.this, bundle));
                    }
                } else {
                    if (!"0".equals(selectItem.getPropStatus())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id", selectItem.getObjId());
                        bundle.putString("PROPERTY_SALE_TYPE", selectItem.getSaleType());
                        bundle.putBoolean("is_recommendation", false);
                        bundle.putString("cityId", selectItem.getCityId());
                        bundle.putString("title", selectItem.getDicName());
                        ThisApp.defaultDispatcher.dispatch(Event.make("GO_SECOND_PROPERTY", MySavePropActivity.this, bundle));
                    }
                }
            }
        });
    }

    /**
     * Unfavorites one row. The server request runs first, and when the task manager finishes, the
     * row at the captured position is dropped from data and its local favorite record is deleted.
     */
    private void unfavorite(final int position, final M4MySavePropItem item) {
        new XServiceTaskManager(new DefaultProgressIndicator(this, getString(R.string.loading_title))) {
            @Override
            public void onFinished(Map<String, Object> context) {
                data.remove(position);
                updateActivityViews();
                String saleType = item.getSaleType();
                // Local records for propType "1" are keyed with sale type "N". An item with
                // propType "2" and saleType "S" is removed with "S"; the same item with propType
                // "1" is removed with "N".
                if ("1".equals(item.getPropType())) { // 新房
                    saleType = "N";
                }
                // The helper is opened and closed around this single removal, which is keyed by
                // the current user id.
                FavoriteDbHelper dbHelper = new FavoriteDbHelper(MySavePropActivity.this);
                dbHelper.remove(UserLocal.getInstance().getCurrentUserId(), item.getObjId(), saleType);
                dbHelper.close();
            }
        }.addTask(
                new XServiceTask("unfavorite") {
                    @Override
                    protected RequestHandle doInBackground() {
                        // The server gets the item's raw sale type; the "N" substitution applies
                        // only to the local database.
                        return ServiceUsages.unfavorite(getTag(), this, item.getObjId(), item.getPropType(), item.getSaleType(), item.getCityId());
                    }

                    @Override
                    public void onFinished(String tag, ServiceResult result) {
                        if (result.isError()) {
                            StandardErrorHandler.handle(MySavePropActivity.this, result);
                        }
                    }
        }).start();
    }

    public void onClickFinished(View v) {
        // Sets result code 1 for whoever started this activity, then closes it.
        setResult(1);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_delete) {
            // The delete button's tag carries its row position as an Integer, which indexes data
            // directly.
            int position = (Integer)v.getTag();
            M4MySavePropItem item = data.get(position);

            unfavorite(position, item);
            // The swiped row is reset straight away; the row itself disappears only when the
            // unfavorite task finishes.
            adapter.resetDeleteItem();
        }
    }
}
