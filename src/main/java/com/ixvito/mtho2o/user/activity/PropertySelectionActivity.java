/*
 * Lets the user pick one property from two tabbed lists and return it to the calling activity as
 * the result. The favorites tab is filled page by page from the listMySaveProp service, while the
 * history tab is read once from the local history database for the current user. A selectable
 * action-bar group switches tabs; both lists share a single empty-message TextView, and selectedId
 * records the active tab so updateActivityViews shows that tab's list or message. Tapping a row
 * marks it in its adapter and reveals the send menu item. Choosing send returns the highlighted
 * row under "selection" with RESULT_OK and finishes.
 */
package com.ixvito.mtho2o.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.ListScrollingMonitor;
import com.eagletsoft.mobi.common.adapter.PageManager;
import com.eagletsoft.mobi.common.fragment.selectable.OnSelectedChangeListener;
import com.eagletsoft.mobi.common.fragment.selectable.SelectableGroupLayout;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.IProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.favorite.HistoryDbHelper;
import com.ixvito.mtho2o.favorite.PropertyRec;
import com.ixvito.mtho2o.fragment.LoadingMoreView;
import com.ixvito.mtho2o.fragment.adapter.PropertySelectionListAdapter;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.user.Input4ListMySaveProp;
import com.ixvito.mtho2o.model.user.M4MySaveProp;
import com.ixvito.mtho2o.model.user.M4MySavePropItem;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PropertySelectionActivity extends CustomActionBar implements
        OnSelectedChangeListener {
    private PropertySelectionListAdapter historyAdapter;
    private PropertySelectionListAdapter favoriteAdapter;
    /**
     * Paging state for the favorites service; created fresh in prepareActivityData and saved with
     * the instance state.
     */
    private PageManager pm;
    private ListView lvHistory;
    private ListView lvFavorite;
    private SelectableGroupLayout actionBarTitle;
    /**
     * Tied to the favorites footer; its in-progress flag also stops overlapping scroll-triggered
     * loads.
     */
    private ViewProgressIndicator indicator;
    private DefaultPageLoadingProgressIndicator pageIndicator;
    /**
     * Kept from onCreateOptionsMenu so showSend can toggle the send item later.
     */
    private Menu menu;
    private ArrayList<PropertyRec> historyData = new ArrayList<PropertyRec>();
    /**
     * Favorite rows after splitting; one saved item of sale type "B" becomes two rows here.
     */
    private ArrayList<PropertyRec> favData = new ArrayList<PropertyRec>();
    /**
     * Starts on the favorites tab, matching the tab the action bar selects and the visible list
     * set up in initViews.
     */
    private int selectedId = R.id.fl_favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_propertyselection);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The paging state and both lists are Serializable and stored directly under fixed keys
        // that onRestoreInstanceState reads back.
        outState.putSerializable("pm", pm);
        outState.putSerializable("historyData", historyData);
        outState.putSerializable("favData", favData);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pm = (PageManager) savedInstanceState.getSerializable("pm");
        historyData = (ArrayList<PropertyRec>) savedInstanceState
                .getSerializable("historyData");
        favData = (ArrayList<PropertyRec>) savedInstanceState
                .getSerializable("favData");
    }

    @Override
    public View getCustomActionBarView() {
        actionBarTitle = (SelectableGroupLayout) this.getLayoutInflater()
                .inflate(R.layout.action_bar_property_selection, null);
        // The favorites tab is selected up front, matching the initial selectedId and the list
        // visibility set in initViews.
        actionBarTitle.select(R.id.fl_favorite);
        actionBarTitle.setOnSelectedChangeListener(this);
        return actionBarTitle;
    }

    @Override
    protected boolean isMenuFirst() {
        return true;
    }

    @Override
    public void onSelectedChanged(View selectedView, boolean isSelected) {
        // Records the id of whichever view changed, so later updateActivityViews calls apply the
        // empty-message rules to that tab.
        selectedId = selectedView.getId();
        if (selectedView.getId() == R.id.fl_favorite && isSelected) {
            lvFavorite.setVisibility(View.VISIBLE);
            lvHistory.setVisibility(View.INVISIBLE);
            // Scrolls the list being hidden back to its first row.
            lvHistory.setSelection(0);
            if (favData.size() == 0) {
                // The same TextView serves both tabs, so its text is reset to the favorites
                // message on each switch.
                TextView tvNoData = ((TextView) findViewById(R.id.tv_favorite_nodata));
                tvNoData.setText(R.string.property_selection_favorite_no_data);
                tvNoData.setVisibility(View.VISIBLE);
                lvFavorite.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.tv_favorite_nodata).setVisibility(
                        View.INVISIBLE);
            }
        }
        if (selectedView.getId() == R.id.fl_history && isSelected) {
            lvFavorite.setVisibility(View.INVISIBLE);
            lvFavorite.setSelection(0);
            lvHistory.setVisibility(View.VISIBLE);
            if (historyData.size() == 0) {
                TextView tvNoData = ((TextView) findViewById(R.id.tv_favorite_nodata));
                tvNoData.setText(R.string.property_selection_history_no_data);
                tvNoData.setVisibility(View.VISIBLE);
                lvHistory.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.tv_favorite_nodata).setVisibility(
                        View.INVISIBLE);
            }
        }
        // Any switch hides send until a row on the new tab is tapped.
        showSend(false);
    }

    @Override
    public boolean showHomeUp() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.propertyselection, menu);
        this.menu = menu;
        // Send starts hidden because no row is highlighted yet.
        menu.findItem(R.id.action_send).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            Intent intent = new Intent();
            PropertyRec pr;
            // The visible list decides which adapter's highlighted index is returned.
            if (lvFavorite.getVisibility() == View.VISIBLE) {
                pr = favoriteAdapter
                        .getItem(favoriteAdapter.getSelectedIndex());
            } else {
                pr = historyAdapter.getItem(historyAdapter
                        .getSelectedIndex());

            }
            // The PropertyRec goes into the result Intent as the "selection" extra.
            intent.putExtra("selection", pr);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void prepareActivityData() {
        super.prepareActivityData();
        // A new PageManager restarts favorites paging before the first request.
        pm = new PageManager();
        loadMore(indicator);
    }

    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();
        // Only the favorites adapter is rebound here; the history adapter keeps the list bound in
        // initViews.
        favoriteAdapter.setData(favData);
        favoriteAdapter.notifyDataSetChanged();
        
        // On the selected tab, the empty message replaces the list while that tab has no rows.
        // Otherwise, on that tab, the list is shown.
        if (favData.size() == 0 && selectedId == R.id.fl_favorite) {
            TextView tvNoData = ((TextView) findViewById(R.id.tv_favorite_nodata));
            tvNoData.setText(R.string.property_selection_favorite_no_data);
            tvNoData.setVisibility(View.VISIBLE);
            lvFavorite.setVisibility(View.INVISIBLE);
        } else if (selectedId == R.id.fl_favorite){
            findViewById(R.id.tv_favorite_nodata).setVisibility(
                    View.INVISIBLE);
            lvFavorite.setVisibility(View.VISIBLE);
        }
        
        if (historyData.size() == 0 && selectedId == R.id.fl_history) {
            TextView tvNoData = ((TextView) findViewById(R.id.tv_favorite_nodata));
            tvNoData.setText(R.string.property_selection_history_no_data);
            tvNoData.setVisibility(View.VISIBLE);
            lvHistory.setVisibility(View.INVISIBLE);
        } else if (selectedId == R.id.fl_history){
            findViewById(R.id.tv_favorite_nodata).setVisibility(
                    View.INVISIBLE);
            lvHistory.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {

        // Page-wide indicator; loads in this class go through the footer indicator.
        pageIndicator = new DefaultPageLoadingProgressIndicator(this);
        lvFavorite = (ListView) findViewById(R.id.lv_favorite);
        lvFavorite.setVisibility(View.VISIBLE);
        LoadingMoreView loadingMoreView = new LoadingMoreView(
                lvFavorite.getContext());
        // Footer-bound indicator for favorites loads, shared by prepareActivityData and the scroll
        // listener.
        indicator = new ViewProgressIndicator(
                loadingMoreView.findViewById(R.id.ll_content));
        lvFavorite.addFooterView(loadingMoreView);
        lvFavorite.setOnScrollListener(new ListScrollingMonitor() {

            @Override
            protected void reachTop() {
            }

            @Override
            protected void reachBottom() {
                // Loads only when no footer load is running and pm reports a further page.
                if (!indicator.isInProgress() && pm.hasNext()) {
                    loadMore(indicator);
                }
            }
        });
        favoriteAdapter = new PropertySelectionListAdapter();
        lvFavorite.setAdapter(favoriteAdapter);

        lvFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position,
                    long itemid) {
                // Highlights the tapped row, stores its position for onOptionsItemSelected and
                // then reveals send.
                v.setSelected(true);
                favoriteAdapter.setSelectedIndex(position);
                showSend(true);
            }
        });
        lvHistory = (ListView) findViewById(R.id.lv_history);
        lvHistory.setVisibility(View.INVISIBLE);
        historyAdapter = new PropertySelectionListAdapter();
        HistoryDbHelper historyDbHelper = new HistoryDbHelper(this);
        // History rows for the current user are copied into historyData, the list object the
        // history adapter holds.
        List<PropertyRec> list = historyDbHelper.findAll(UserLocal
                .getInstance().getCurrentUserId());
        historyData.clear();
        historyData.addAll(list);
        historyAdapter.setData(historyData);
        lvHistory.setAdapter(historyAdapter);

        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position,
                    long itemid) {
                v.setSelected(true);
                // Same selection handling as the favorites list, recorded in the history adapter.
                historyAdapter.setSelectedIndex(position);
                showSend(true);
            }
        });

        historyAdapter.notifyDataSetChanged();
    }

    private void loadMore(IProgressIndicator pi) {
        new XServiceTaskManager(pi) {
            @Override
            public void onFinished(Map<String, Object> context) {
                super.onFinished(context);
            }
        }.addTask(new XServiceTask("getViewPropById") {
            @Override
            protected RequestHandle doInBackground() {
                Input4ListMySaveProp paramter = new Input4ListMySaveProp();
                // The service takes page size and page number as strings built from pm.
                paramter.setPagesize("" + pm.getSize());
                paramter.setPage("" + pm.next());
                return ServiceUsages.listMySaveProp("listMySaveProp", this,
                        paramter);
            }

            @Override
            public void onFinished(String tag, ServiceResult result) {
                if (result.isError()) {
                    // Refreshing first lets the empty-message logic reflect the current rows
                    // before the error handler reacts to the failure.
                    updateActivityViews();
                    StandardErrorHandler.handle(
                            PropertySelectionActivity.this, result);
                } else {
                    M4MySaveProp m = (M4MySaveProp) result.getData();
                    // Checked before current() records this response, so it reflects the page pm
                    // held beforehand; at page 0 the old rows are dropped and the response
                    // replaces rather than appends.
                    if (pm.getPage() == 0) {
                        favData.clear();
                    }
                    // Records the fetched page, taken from pm.next() as the request did; further
                    // pages are expected only when the response's hasNextPage equals 1.
                    pm.current(pm.next(), 1 == m.getHasNextPage());
                    // A response without a data list still advances pm but adds no rows.
                    if (m.getDataList() != null) {
                        for (int i = 0; i < m.getDataList().size(); i++) {
                            M4MySavePropItem obj = m.getDataList().get(i);
                            // "B" (both) items are listed once as sale and once as rent
                            if ("B".equals(obj.getSaleType())) {
                                // Example: a page of three items, one with type "B", adds four
                                // rows, an "S" row and then an "R" row for that item.
                                obj.setSaleType("S");
                                PropertyRec p = PropertyRec.fromMySavePro(
                                        UserLocal.getInstance()
                                                .getCurrentUserId(), obj);
                                favData.add(p);
                                obj.setSaleType("R");
                                p = PropertyRec.fromMySavePro(UserLocal
                                        .getInstance().getCurrentUserId(), obj);
                                favData.add(p);
                                // Puts the original sale type back so the response item is
                                // unchanged after its two rows are built.
                                obj.setSaleType("B");
                            } else {
                                PropertyRec p = PropertyRec.fromMySavePro(
                                        UserLocal.getInstance()
                                                .getCurrentUserId(), obj);
                                favData.add(p);
                            }
                        }
                    }
                    // Refreshes the adapter and the empty-message state for the selected tab.
                    updateActivityViews();
                }
            }
        }).start();
    }

    private void showSend(boolean show) {
        // Relies on the menu field stored by onCreateOptionsMenu.
        menu.findItem(R.id.action_send).setVisible(show);
    }

}
