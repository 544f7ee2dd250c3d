/*
 * Shows the signed-in user's property browsing history, read from a local HistoryDbHelper
 * database, and lets the user open an entry or clear the whole history. The activity registers
 * itself with ActivityManager in onCreate and unregisters in onDestroy. A
 * "PROPERTY_HISTORY_CHANGE" notice only raises a flag, and the reload happens at the next
 * onResume. prepareActivityData refills the shared data list and then calls updateActivityViews,
 * which hands that list to the adapter. Clearing goes through a confirm dialog whose yes listener
 * wipes the database and the list together.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.adapter.PageManager;
import com.eagletsoft.mobi.common.event.Event;
import com.ixvito.mtho2o.favorite.HistoryDbHelper;
import com.ixvito.mtho2o.favorite.PropertyRec;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.fragment.adapter.PropertySelectionListAdapter;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BrowseHistoryActivity extends ThirdActionBarActivity implements OnPropertyChangeListener {
	private PropertySelectionListAdapter adapter;

	private ListView lvContent;

	private View noData;
	
	/**
	 * Written to and read back from the instance state together with data and mIndex.
	 */
	private PageManager pm = new PageManager();
	
	/**
	 * Backs the adapter: prepareActivityData and the clear listener empty and refill this list in
	 * place, but onRestoreInstanceState replaces it with the restored instance.
	 */
	private ArrayList<PropertyRec> data = new ArrayList<PropertyRec>();
	
	/**
	 * Set by onChange and cleared in onResume, so several change notices between two resumes cause
	 * a single reload.
	 */
	private boolean dataChange = false;
	
	/**
	 * After a load, this holds the id of the last record findAll returned; it keeps its old value
	 * when the list is empty.
	 */
	private long mIndex;
	
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browsehistory);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActivityManager.getInstance().addListener(this);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.browse_history, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear) {
        	// The confirm dialog opens only when there is history to clear; with an empty list,
        	// the item falls straight through to the base handler.
        	if (data != null && data.size() > 0) {
        		dialog = ConfirmDialog.createConfirmDialog(this, 
            			getString(R.string.my_clear), 
            			getString(R.string.my_browsehistory_clear_question),
            			yesClickListener);
        		dialog.show();
        	}
        }
        // The base handler runs for every item, including action_clear after its dialog is shown.
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		saveState(outState, "data", data);
		saveState(outState, "pm", pm);
		saveState(outState, "mIndex", mIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// The restored list replaces the field, and the adapter receives it at the next
		// updateActivityViews call.
		data = (ArrayList<PropertyRec>) restoreState(savedInstanceState, "data");
		pm = (PageManager) restoreState(savedInstanceState, "pm");
		mIndex = (Long) restoreState(savedInstanceState, "mIndex");
	}
	
	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		updateTitle(getString(R.string.my_browsehistory));
		
		adapter = new PropertySelectionListAdapter();
		adapter.setSelectable(false);
		// This id comes from the com.ixvito.mtho2o R class, while the other resources here use the
		// handheld.user R class.
		lvContent = (ListView) findViewById(com.ixvito.mtho2o.R.id.lv_content);
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long itemid) {
				// This local variable takes the adapter from the clicked AdapterView and hides the
				// field of the same name.
				PropertySelectionListAdapter adapter = (PropertySelectionListAdapter) av.getAdapter();
				PropertyRec rec = adapter.getItem(position);
				
				// A null or empty property type dispatches GO_PROPERTY with the id as a
				// serializable; any other type dispatches GO_SECOND_PROPERTY, which also carries
				// the sale type and the property type.
				if (StringUtils.isEmpty(rec.getPropertyType())) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("error",false);
					bundle.putSerializable("id", rec.getPropId());
					bundle.putString("title", rec.getDicName());
					bundle.putString("cityId", rec.getCityId());
					ThisApp.defaultDispatcher.dispatch(Event.make(
							"GO_PROPERTY", BrowseHistoryActivity.this, bundle));
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("id", rec.getPropId());
					bundle.putString("PROPERTY_SALE_TYPE",rec.getSaleType());
					bundle.putBoolean("is_recommendation", false);
					bundle.putString("PROPERTY_TYPE", rec.getPropertyType());
					bundle.putString("cityId", rec.getCityId());
					bundle.putString("title", rec.getDicName());
					ThisApp.defaultDispatcher.dispatch(Event.make(
							"GO_SECOND_PROPERTY", BrowseHistoryActivity.this, bundle));
				}
			}
		});
		
		noData = findViewById(R.id.v_nodata);
	}
	
	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		
		// A fresh helper is opened for each load and closed as soon as findAll, scoped to the
		// current user id, returns.
		HistoryDbHelper historyDbHelper = new HistoryDbHelper(this);
		List<PropertyRec> list = historyDbHelper.findAll(UserLocal.getInstance()
				.getCurrentUserId());
		historyDbHelper.close();
		// The list is emptied before refilling, so repeated reloads do not duplicate records.
		data.clear();
		for (PropertyRec f : list) {
			mIndex = f.getId();
			data.add(f);
		}
		
		updateActivityViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().removeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads only when a history change was signalled while the activity was away.
		if(dataChange) {
			dataChange = false;
			prepareActivityData();
		}
	}

	@Override
	public void onChange(String tag, Object from, Object payload) {
		if ("PROPERTY_HISTORY_CHANGE".equals(tag)) {
			dataChange = true;
		}
	}
	
	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
		adapter.setData(data);
		// The empty-state view shows when the adapter has zero rows, for example right after the
		// history is cleared.
		if (adapter.getCount() == 0) {
			noData.setVisibility(View.VISIBLE);
		} else {
			noData.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Called by the confirm dialog. clearAll takes no user id, unlike findAll. The in-memory list
	 * is cleared as well so the screen empties without a reload, and then the dialog kept in the
	 * field is dismissed.
	 */
	android.view.View.OnClickListener yesClickListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			HistoryDbHelper historyDbHelper = new HistoryDbHelper(BrowseHistoryActivity.this);
			historyDbHelper.clearAll();
			historyDbHelper.close();
			data.clear();
			updateActivityViews();
			dialog.dismiss();
		}
	};
	
	/**
	 * Reports result code 1 to the caller before closing.
	 */
	public void onClickFinished(View v) {
		setResult(1);
		finish();
	}
}
