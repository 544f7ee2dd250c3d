/*
 * Lists the current user's call history from a local database in a swipe-to-delete list. Loading,
 * single deletion and clear-all each read or change the database and then refresh through
 * updateActivityViews, which shows either the list or a no-data text. dataList holds the rows in
 * the order the helper returns them and is kept across instance-state saves. A row's delete button
 * removes that record by id and reloads the whole list. The menu's clear action asks for
 * confirmation before deleting every record for the user.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.eagletsoft.mobi.common.fragment.scrollview.ScrollListviewDelete;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.call.CallHistoryDbHelper;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.activity.adapter.MyDailHistoryListAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * The class-level suppression covers the unchecked casts of the loaded and restored lists to
 * ArrayList<CallHistory>.
 */
@SuppressWarnings("unchecked")
public class MydailHistoryActivity extends CustomActionBar implements View.OnClickListener{

    private MyDailHistoryListAdapter adapter;
    private ScrollListviewDelete listView;
    /**
     * Null until the first load or restore, which the clear-menu check allows for; delete-button
     * positions index into this list.
     */
    private ArrayList<CallHistory> dataList ;
    private TextView tvNoData ;
    /**
     * The clear confirmation currently showing, which yesClickListener dismisses.
     */
    private Dialog dialog ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_dial_history) ;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dial_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.actoin_clean_dail_history == id) {
            // Clearing is offered only when rows exist; before loading, or with no rows, the menu
            // tap shows nothing.
            if(dataList != null && dataList.size() > 0){
                dialog = ConfirmDialog.createConfirmDialog(this, getString(R.string.my_clear), getString(R.string.my_dial_clear_question), yesClickListener);
                dialog.show() ;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View getCustomActionBarView() {
        View view = getLayoutInflater().inflate(R.layout.actionbar_title_third, null);
        ((TextView)view.findViewById(R.id.tv_title)).setText(R.string.my_dail_history);
        return view;
    }

    @Override
    public boolean showHomeUp() {
        return true;
    }

    @Override
    protected boolean isMenuFirst() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ArrayList is Serializable, so the loaded rows go straight into the bundle.
        outState.putSerializable("dataList", dataList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        dataList = (ArrayList<CallHistory>) savedInstanceState.getSerializable("dataList");
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews() ;
        listView = (ScrollListviewDelete)findViewById(R.id.listview);
        tvNoData = (TextView) findViewById(R.id.tv_nodata) ;
        adapter = new MyDailHistoryListAdapter();
        adapter.setOnClickListener(this);
        listView.setOnItemResetListener(adapter);
        listView.setAdapter(adapter);
    }

    @Override
    protected void prepareActivityData() {
        super.prepareActivityData() ;

        // Reads the local database instead of calling a service, so doInBackground returns no
        // request handle and reports an empty ServiceResult itself.
        new XServiceTaskManager(new DefaultPageLoadingProgressIndicator(this)) {
            @Override
            public void onFinished(Map<String, Object> context) {
                super.onFinished(context);
            }
        }.addTask(
            new XServiceTask("getDailHistory") {
                @Override
                protected RequestHandle doInBackground() {
                    CallHistoryDbHelper helper = new CallHistoryDbHelper(MydailHistoryActivity.this) ;
                    // The helper's list is cast to ArrayList, the type held in dataList and saved
                    // to the bundle.
                    dataList = (ArrayList<CallHistory>) helper.listHistorys(UserLocal.getInstance().getCurrentUserId());
                    helper.close();
                    // process delivers a fresh ServiceResult under this task's tag, so the task
                    // completes through the same onFinished path as network tasks.
                    this.process(this.getTag(), new ServiceResult());
                    return null ;
                }
                @Override
                public void onFinished(String tag, ServiceResult result) {
                    if (result.isError()) {
                        StandardErrorHandler.handle(MydailHistoryActivity.this, result);
                    } else {
                        updateActivityViews();
                    }
                }
        }).start();

    }

    @Override
    protected void updateActivityViews() {
        super.updateActivityViews(); ;
        // With no rows the adapter is left untouched, since the list is hidden and only the
        // no-data text shows.
        if(dataList.size() > 0){
            tvNoData.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.replace(dataList);
            adapter.notifyDataSetChanged(); ;
        }else{
            tvNoData.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_delete) {
            // The button's tag holds the row position, but the database row is removed by the
            // item's own id, not by position.
            int position = (Integer)v.getTag();
            CallHistory item = dataList.get(position);
            CallHistoryDbHelper helper = new CallHistoryDbHelper(this) ;
            helper.remove(item.getId());
            helper.close();
            // The whole list is read back from the database rather than removing one entry from
            // dataList, so view and database stay in step.
            prepareActivityData();
            adapter.resetDeleteItem();
        }

    }

    /**
     * Runs after the user confirms clearing. The confirmation closes, every history record for the
     * current user is deleted, and dataList becomes empty, so the refresh shows the no-data text.
     */
    View.OnClickListener yesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss() ;
            new XServiceTaskManager(new DefaultProgressIndicator(MydailHistoryActivity.this, getString(R.string.loading_title))) {
                @Override
                public void onFinished(Map<String, Object> context) {
                    super.onFinished(context);
                }
            }.addTask(
                new XServiceTask("getDailHistory") {
                    @Override
                    protected RequestHandle doInBackground() {
                        CallHistoryDbHelper helper = new CallHistoryDbHelper(MydailHistoryActivity.this) ;
                        dataList = new ArrayList<>();
                        helper.clear(UserLocal.getInstance().getCurrentUserId());
                        helper.close();
                        this.process(this.getTag(), new ServiceResult());
                        return null ;
                    }
                    @Override
                    public void onFinished(String tag, ServiceResult result) {
                        if (result.isError()) {
                            StandardErrorHandler.handle(MydailHistoryActivity.this, result);
                        } else {
                            updateActivityViews();
                        }
                    }
            }).start();
        }
    };
}
