/*
 * Lists the signed-in user's appointment records page by page. prepareActivityData resets the page
 * manager and the list, then loads the first page behind a full-page indicator. Reaching the
 * bottom of the list loads the next page behind the footer indicator, and each page is appended
 * before the adapter is refreshed. The activity registers for data-change events in onCreate and
 * unregisters in onDestroy. An APPOINTMENT_DATA_CHANGE event only sets a flag, so the reload from
 * page one happens at the next onResume.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.ixvito.mtho2o.model.prework.M4ListMyViewProp;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.activity.adapter.AppointmentListAdapter;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.Map;

public class RecordActivity extends ThirdActionBarActivity implements OnPropertyChangeListener{
	private View nullView;
	private Button btnLookHouse;
	private ListView lvAppointment;
	private LoadingMoreView loadingFooterView;
	private ViewProgressIndicator indicator; 
	/**
	 * Set by onChange and cleared in onResume, which turns change events into at most one reload
	 * per return to the screen.
	 */
	private boolean dataChange = false;
	protected PageManager pm = new PageManager();// 页码管理
	protected ArrayList<ViewProp> data = new ArrayList<ViewProp>();
	/**
	 * Replaced in initActivityViews; that instance is the one attached to the list.
	 */
	private AppointmentListAdapter adapter = new AppointmentListAdapter();
	
	View.OnClickListener lookHouseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Result code 1 tells the caller the user chose to go look at houses rather than stay
			// on the records screen.
			setResult(1);
			finish();
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any event can fire and removed in onDestroy, so the manager never
        // keeps a destroyed activity as a listener.
        ActivityManager.getInstance().addListener(this);
    	setContentView(R.layout.activity_appointment_record);
    	updateTitle(getString(R.string.appointment_record));
    }
    
    /**
     * 将需要保存的数据存入到Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Paging position and loaded items survive activity recreation; onRestoreInstanceState
    	// reads them back with the same keys.
    	saveState(outState, "pm", pm);
        saveState(outState, "data", data);
    }
    
    /**
     * 恢复从窗口关闭前保存的数据
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	data = (ArrayList<ViewProp>) restoreState(savedInstanceState, "data");
    	pm = (PageManager) restoreState(savedInstanceState, "pm");
    }
    
    /**
     * 无预约记录
     */
    private void showNullView() {
    	lvAppointment.setVisibility(View.GONE);
    	nullView.setVisibility(View.VISIBLE);
    }   
    
    @Override
    protected void initActivityViews() {
    	super.initActivityViews();
    	nullView = this.findViewById(R.id.record_is_null);
    	btnLookHouse = (Button) this.findViewById(R.id.btn_look_house);
    	lvAppointment = (ListView) this.findViewById(R.id.lv_appointment);
    	
    	// 配置加载更多的UI视图
    	loadingFooterView = new LoadingMoreView(lvAppointment.getContext());
    	// The footer's progress indicator drives the load-more spinner, and getData receives it
    	// for every page after the first.
    	indicator = new ViewProgressIndicator(loadingFooterView.findViewById(R.id.ll_content));
    	// Passing false makes the footer unselectable, so item clicks can never land on it.
    	lvAppointment.addFooterView(loadingFooterView, null, false);
    	//事件绑定
    	btnLookHouse.setOnClickListener(lookHouseListener);
    	adapter = new AppointmentListAdapter();
    	lvAppointment.setAdapter(adapter);
    	lvAppointment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The adapter is read from adapterView because, with a footer, the ListView wraps
				// the adapter, and that wrapper maps position to the right item.
				ViewProp item = (ViewProp) adapterView.getAdapter().getItem(position);
				
				// Taps on items with witQue "8" or propStatus "0" are ignored, so those records
				// never open detail.
				if("8".equals(item.getWitQue()) || "0".equals(item.getPropStatus()))
				{
					return;
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("id", item.getWitId()+"");
				bundle.putString("cityId", item.getCityId());
	    		ThisApp.defaultDispatcher.dispatch(Event.make("GO_APPOINTMENT_DETAIL", RecordActivity.this, bundle));
			}
		});
    	
    	//滚动监听器(用于获取是否触底)
    	lvAppointment.setOnScrollListener(new ListScrollingMonitor(){
			@Override
			protected void reachTop() {
				
			}
			@Override
			protected void reachBottom() {
				// Both checks stop duplicate loads: one skips while a page request is running, the
				// other stops once the server reports no further page.
				if(!indicator.isInProgress() && pm.hasNext()) {
					getData(indicator);
				}
			}
    	});
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	ActivityManager.getInstance().removeListener(this);
    }

	/**
	 * The indicator argument decides where progress shows: the full-page indicator for the first
	 * load, the footer for the next pages.
	 */
	private void getData(IProgressIndicator progressIndicator){
	    XServiceTaskManager taskManager = new XServiceTaskManager(progressIndicator)
	    {
    		//加载完数据后更新加载视图
    		@Override
    		public void postFinished(Map<String, Object> context) {
    			// After every request the footer is redrawn from pm, so it can switch between
    			// loading and no more data.
    			loadingFooterView.update(pm);
    		}	    	
	    };
	    
	    XServiceTask taskListMyViewProp = new XServiceTask("listMyViewProp")
	    {
    		//业务方法在这里
			@Override
			protected RequestHandle doInBackground() 
			{
				return ServiceUsages.listMyViewPropForUser("listMyViewPropForUser", this,
				pm.next(), pm.getSize());
			}
			//request获取后回调此处处理结果
			@Override
			public void onFinished(String tag, ServiceResult result) 
			{
				if(result.isError())//判断返回状态，此处为异常时
				{
					StandardErrorHandler.handle(RecordActivity.this, result);
				}else//正确时
				{
					M4ListMyViewProp entry = (M4ListMyViewProp)result.getData();//此处传入返回的实体类
					// The requested page becomes current. A hasNextPage of 1 sets hasNext to true
					// and any other value sets it to false, which ends the scroll-triggered
					// loading.
					pm.current(pm.next(), 1 == entry.getHasNextPage());
					data.addAll(entry.getViewList());
					updateActivityViews();//更新数据到UI
				}
			}
	    };
	    taskManager.addTask(taskListMyViewProp).start();//开始执行调用业务方法
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
		//重置页码管理和数据，并执行获取数据
		pm = new PageManager();
		data = new ArrayList<ViewProp>();
		getData(new DefaultPageLoadingProgressIndicator(this));
	}
	

    @Override
    protected void updateActivityViews() {
    	super.updateActivityViews();
    	
    	// 仅在无数据时显示空视图
    	if(data.isEmpty()){
    		nullView.setVisibility(View.VISIBLE);
    	}else{
    		nullView.setVisibility(View.GONE);
    	}
    	adapter.setData(data);
    	adapter.notifyDataSetChanged();
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		if(dataChange)
		{
			// The flag is cleared before reloading, so a later resume without a new event does not
			// fetch again.
			dataChange = false;
			this.prepareActivityData();
		}
	}
	
	@Override
	public void onChange(String tag, Object source, Object data) {
		if("APPOINTMENT_DATA_CHANGE".equals(tag))
		{
			dataChange = true;
		}
	}
}
