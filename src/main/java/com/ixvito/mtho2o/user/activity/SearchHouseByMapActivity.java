/*
 * Shows estates on a Baidu map, each marked with its listing count, and lists the properties of an
 * estate when its marker is tapped. onCreate takes the property type, sale type and city from the
 * intent extras, falling back to CityLocal. After the map's first load, each finished pan or zoom,
 * each sale/rent switch and each location fix, the visible bounds and zoom go to searchBuilding,
 * whose result replaces the markers through buildMarkerOnMap. A marker tap puts its estate name
 * into the shared inParamters query and calls refelshCrmPro for page one, and scrolling to the
 * bottom calls getMoreCrmPro, which appends the pages tracked by pm. saleType and properType drive
 * both the map search and the list query.
 */
package com.ixvito.mtho2o.user.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.eagletsoft.mobi.common.adapter.ListScrollingMonitor;
import com.eagletsoft.mobi.common.adapter.PageManager;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.map.BaiduMapUtil;
import com.eagletsoft.mobi.common.fragment.selectable.OnSelectedChangeListener;
import com.eagletsoft.mobi.common.fragment.selectable.SelectableGroupLayout;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.ServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.IProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.ViewProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.LoadingMoreView;
import com.ixvito.mtho2o.fragment.adapter.SearchHouseListAdapter;
import com.ixvito.mtho2o.fragment.extendmenu.MenuBar;
import com.ixvito.mtho2o.fragment.extendmenu.adpter.OnSelectListener;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.Option;
import com.ixvito.mtho2o.model.crmprop.CrmPropItem;
import com.ixvito.mtho2o.model.crmprop.M4ListCrmProp;
import com.ixvito.mtho2o.model.crmprop.QueryCRMParameters;
import com.ixvito.mtho2o.model.estate.Input4SearchEstateMap;
import com.ixvito.mtho2o.model.estate.M4SearchEstateMap;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.fragment.MapTitleView;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SearchHouseByMapActivity extends CustomActionBar {
	/**
	 * Starting page size for inParamters. refelshCrmPro and getMoreCrmPro overwrite it with
	 * pm.getSize() on every request.
	 */
	private static final String PAGE_SIZE = "10";
	/**
	 * Zoom level reused when a location fix recentres the map. It keeps 14 until the map reports
	 * its first load, and is then updated at every finished status change.
	 */
	private float currentLevel = 14;
	private int currentPageIndex = 1;
	private LocationClient mLocClient;
    /**
     * Registered with mLocClient in initViews, so fixes from both the startup request and the
     * locate menu item arrive here.
     */
    public MyLocationListenner locationListner = new MyLocationListenner();
	/**
	 * Marker bitmaps created from views. They are kept so recycleMarkerBitmaps can free them on each redraw
	 * and in onDestroy.
	 */
	private ArrayList<BitmapDescriptor> bdList = new ArrayList<BitmapDescriptor>();
	private TextView tvNameTitle;
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private BDLocation myLocation;
	private String buildingInMapFormat;//地图上显示房源数的格式
	/**
	 * Stays false until the map-loaded callback has run its one initial search. Until then,
	 * location fixes recentre the map without searching.
	 */
	private boolean isMapLoaded = false;
	
	private SelectableGroupLayout selectableBar;
	/**
	 * Paging state for the estate list. refelshCrmPro replaces it, onSaveInstanceState saves it,
	 * and reachBottom reads it to decide whether another page exists.
	 */
	private PageManager pm = new PageManager();
	private String unlimitTitle;
	private String saleTitle;
	private String rentTitle;
	
	private View main;
	private View divider;
	private View llTitle;
	
	private DefaultPageLoadingProgressIndicator pageIndicator;
	private MenuBar menuBar;
	private ViewProgressIndicator indicator;
	private LoadingMoreView loadingMoreView;
	
	private String layoutLabel = null;
	private ListView listView;
    private SearchHouseListAdapter adapter;
    
	/**
	 * 地图上加载(默认选中销售)
	 */
	private String saleType;
	/**
	 * Property type code. "ProType002" and "ProType003" switch the action bar to a sale/rent
	 * selector and hide the layout menu bar.
	 */
	private String properType;
	private City currentCity;
	
	/**
	 * List query shared by refelshCrmPro and getMoreCrmPro. Estate name, sale type, room and
	 * search time set by the listeners stay in it across calls.
	 */
	private QueryCRMParameters inParamters;
	private int haveNext = -1;
	
	/**
	 * Stores the same four values under the keys onRestoreInstanceState reads back, so a key
	 * renamed here must also change there.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("PROPERTY_TYPE", properType);
		outState.putString("PROPERTY_SALE_TYPE", saleType);
		outState.putSerializable("pm", pm);
		outState.putSerializable("currentCity", currentCity);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restores pm along with the other values, so paging carries on from the saved page rather
	 * than starting over.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		properType = savedInstanceState.getString("PROPERTY_TYPE");
		saleType = savedInstanceState.getString("PROPERTY_SALE_TYPE");
		pm = (PageManager) savedInstanceState.getSerializable("pm");
		currentCity = (City) savedInstanceState.getSerializable("currentCity");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		pageIndicator = new DefaultPageLoadingProgressIndicator(this);
		initViews();
		initMenuBar();
		// Estate title and list stay hidden until a marker tap makes them visible.
		this.llTitle.setVisibility(View.GONE);
		this.listView.setVisibility(View.GONE);
	}

	/**
	 * Returns the sale/rent selector for the two selectable property types and keeps it in
	 * selectableBar. Any other type gets a plain title view, and selectableBar stays null.
	 */
	@Override
	public View getCustomActionBarView() {
		if ("ProType002".equals(properType) || "ProType003".equals(properType) ) {
			selectableBar = (SelectableGroupLayout) getLayoutInflater().inflate(R.layout.action_bar_search_house_by_map, null);
			selectableBar.setOnSelectedChangeListener(onActionBarSelectedChange);
			return selectableBar;
		}
		View view = getLayoutInflater().inflate(R.layout.actionbar_title_third, null);
		TextView tview=(TextView)view.findViewById(R.id.tv_title);
		tview.setText(R.string.search_house_by_map_title);
		return view;
		
	}

	@Override
	public boolean showHomeUp() {
		return true;
	}

	/**
	 * A tap on the sale tab sets "S" and a tap on rent sets "R". Any other view leaves saleType as
	 * it was before the map is searched again.
	 */
	private OnSelectedChangeListener onActionBarSelectedChange = new OnSelectedChangeListener() {
		@Override
		public void onSelectedChanged(View selectedView, boolean isSelected) {
			if (selectedView.getId() == R.id.tv_sale) {
				saleType = "S";
			} 
			if (selectedView.getId() == R.id.tv_rent) {
				saleType = "R";
			} 
			// The query and the adapter get the same sale type, so later list loads and row
			// display match the markers. The null indicator makes searchBuilding show a
			// DefaultProgressIndicator.
			inParamters.setSaleType(saleType);
			adapter.setSaleType(saleType);
			searchBuilding(mBaiduMap.getMapStatus().bound.northeast.latitude+"",
					mBaiduMap.getMapStatus().bound.northeast.longitude+"",
					mBaiduMap.getMapStatus().bound.southwest.latitude+"",
					mBaiduMap.getMapStatus().bound.southwest.longitude+"",
					mBaiduMap.getMapStatus().zoom+"",null);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_house_by_map, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@SuppressLint("ShowToast")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Asks for a fresh fix only. The map is moved later, when MyLocationListenner receives the
		// result.
		if (R.id.action_local == id) {
			mLocClient.requestLocation();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_house_by_map);
		
		if(getIntent().getExtras()!=null)
		{
		    Bundle bundle=getIntent().getExtras();
			// Extras override any values restored earlier. When no extras are present, properType
			// and saleType keep whatever they held.
			properType = bundle.getString("PROPERTY_TYPE");
			saleType = bundle.getString("PROPERTY_SALE_TYPE");
			cityId = bundle.getString("cityId");
		}
		
		// Without a cityId extra, the id comes from CityLocal and currentCity is filled by the
		// fallback below. With one, currentCity is that city's info, or CityLocal's current city
		// if the lookup gives null.
		if(StringUtils.isEmpty(cityId)){
			cityId = CityLocal.getInstance().getCurrent();
		}else{
			currentCity = CityLocal.getInstance().getCityInfo(cityId);
		}
		if(currentCity==null) currentCity = CityLocal.getInstance().getCurrentCity();
	}
	
	/**
	 * Wires the list, map and location client. The location request is issued last, and
	 * pageIndicator is shown until the first search or a failed fix dismisses it.
	 */
	private void initViews() {
		main = findViewById(R.id.ll_main);
		divider = findViewById(com.ixvito.mtho2o.R.id.v_divider);
		layoutLabel = getResources().getString(R.string.search_by_layout_title);
		unlimitTitle = getResources().getString(R.string.unlimited_option_title);
		saleTitle = getResources().getString(R.string.property_sale_title);
		rentTitle = getResources().getString(R.string.property_rent_title);
		tvNameTitle = (TextView) findViewById(R.id.tv_name_title);
		
		menuBar = (MenuBar)findViewById(R.id.extend_menu_bar);
		menuBar.reset();
        menuBar.setExtOnSelectListener(menuItemSelectedListener);
        menuBar.setAnchor(findViewById(com.ixvito.mtho2o.R.id.v_divider));
		inParamters = new QueryCRMParameters();
		// The list query's city comes from CityLocal's current id. The list requests also pass
		// cityId as a separate argument.
		inParamters.setCityId(CityLocal.getInstance().getCurrent());
		inParamters.setPageSize(PAGE_SIZE);
		
		llTitle = findViewById(R.id.ll_title);
		
		
		listView = (ListView) findViewById(R.id.lv_listView);
		loadingMoreView = new LoadingMoreView(listView.getContext());
		indicator = new ViewProgressIndicator(loadingMoreView.findViewById(R.id.ll_content));
		// The loading footer is added as a non-selectable item, so taps on it do not reach
		// onItemClickListner.
		listView.addFooterView(loadingMoreView, null, false);
		
		adapter = new SearchHouseListAdapter(this, new ArrayList<CrmPropItem>(), saleType, properType);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListner);
		
		mMapView = (MapView) findViewById(R.id.bmapView);
        // Cleared here so the map-loaded callback below runs its first search for this map view.
        isMapLoaded = false;
		mBaiduMap = mMapView.getMap();
		mBaiduMap.getUiSettings().setCompassEnabled(true);
		mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
		mBaiduMap.getUiSettings().setRotateGesturesEnabled(false);	
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setOnMarkerClickListener(markerClickListener);
		mBaiduMap.setOnMapStatusChangeListener(onMapStatusChangeListener);
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					
				// Runs only the first time the map reports it has loaded. Later searches come from
				// status changes, sale/rent switches and location fixes.
				if(!isMapLoaded){
					searchBuilding(mBaiduMap.getMapStatus().bound.northeast.latitude+"",
							mBaiduMap.getMapStatus().bound.northeast.longitude+"",
							mBaiduMap.getMapStatus().bound.southwest.latitude+"",
							mBaiduMap.getMapStatus().bound.southwest.longitude+"",
							mBaiduMap.getMapStatus().zoom+"",
							pageIndicator);
					isMapLoaded = true;
					// Records the loaded zoom so a later location recentre keeps it.
					currentLevel = mBaiduMap.getMapStatus().zoom;
				}
			}
		});
		buildingInMapFormat = getResources().getString(
				R.string.building_title_in_map);
		mLocClient =BaiduMapUtil.getInstance().getLocationClient(this);
		mLocClient.registerLocationListener(locationListner);
		mLocClient.start();
        mLocClient.requestLocation();
		pageIndicator.show();
		listView.setOnScrollListener(new ListScrollingMonitor() {

			@Override
			protected void reachBottom() {
				// Skips the load while a page request is still running or when pm reports no next
				// page, which prevents overlapping or extra requests.
				if (indicator.isInProgress() || !pm.hasNext()) {
					return;
				}
				getMoreCrmPro();

			}

			@Override
			protected void reachTop() {

			}
		});
		// selectableBar is set only if getCustomActionBarView has already built the sale/rent bar.
		// In that case the sale tab starts selected.
		if (selectableBar != null) {
			selectableBar.select(R.id.tv_sale);
		}
		
	}

	/**
	 * For live properties, builds one layout menu whose first item carries the "UNLIMITED_OPTION"
	 * sentinel, followed by one item per huxing option of currentCity (label from the description,
	 * data from the value). For example, three options give four items. The first item starts
	 * selected. The two selectable types hide the bar afterwards.
	 */
	private void initMenuBar() {
		menuBar.setAnchor(llTitle);
		if (CityLocal.getInstance().isLiveProperty(properType)) {
			menuBar.setVisibility(View.VISIBLE);
			List<Option> optionList = currentCity.getHuxing();
			List<Map> items = new ArrayList<Map>();
			Map firstItem = new HashMap();
			firstItem.put("label", unlimitTitle);
			firstItem.put("data", "UNLIMITED_OPTION");
			items.add(firstItem);
			for (int i = 0; i < optionList.size(); i++) {
				Map item = new HashMap();
				Option option = optionList.get(i);
				item.put("label", option.getOption_DESC());
				item.put("data", option.getOption_VALUE());
				items.add(item);
			}
			menuBar.addMenuItem(layoutLabel, items, false, true);
			menuBar.setSelectedItem(0, 0, 0);
		}
		if ("ProType002".equals(properType) || "ProType003".equals(properType)) {
			menuBar.setVisibility(View.GONE);
		}
	}

	boolean mapOnMove = false;
	private BaiduMap.OnMapStatusChangeListener onMapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener(){

		@Override
		public void onMapStatusChangeStart(MapStatus mapStatus) {
			
		}

		@Override
		public void onMapStatusChange(MapStatus mapStatus) {
		}

		// Closes any open estate list, removes the old markers and records the new zoom. It then
		// searches the bounds the map settled on, showing the default progress indicator.
		@Override
		public void onMapStatusChangeFinish(MapStatus mapStatus) {
			
			if(llTitle.getVisibility() == View.VISIBLE){
				llTitle.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			}
			mBaiduMap.clear();
			currentLevel = mapStatus.zoom;
			searchBuilding(mapStatus.bound.northeast.latitude+"",
					mapStatus.bound.northeast.longitude+"",
					mapStatus.bound.southwest.latitude+"",
					mapStatus.bound.southwest.longitude+"",
					mapStatus.zoom+"",
					null);
			
		}
		
	};
	
	
	/**
	 * Opens the tapped property by dispatching "GO_SECOND_PROPERTY", with this activity as the
	 * source. The bundle carries its id and name plus the current sale type, property type and
	 * city.
	 */
	private AdapterView.OnItemClickListener onItemClickListner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle=new Bundle();
            CrmPropItem summery = (CrmPropItem) parent.getItemAtPosition(position);
          	bundle.putString("id", summery.getPropertyID());
          	bundle.putString("PROPERTY_SALE_TYPE", saleType);
          	bundle.putBoolean("is_recommendation", false);
          	bundle.putString("PROPERTY_TYPE", properType);
          	bundle.putString("title", summery.getDicName());
          	bundle.putString("cityId", cityId);
          	ThisApp.defaultDispatcher.dispatch(Event.make(
        			"GO_SECOND_PROPERTY", SearchHouseByMapActivity.this,
        			bundle));
		}
	};
	
	private OnSelectListener menuItemSelectedListener = new OnSelectListener() {
		@Override
		public void onSelected(int viewTag, int position, int subPosition,
				Map item) {
			// The layout filter applies only to live properties. Selections for other types change
			// nothing.
			if (!CityLocal.getInstance().isLiveProperty(properType)) {
                return;
            }
			Object data = item.get("data");
			// The sentinel item removes the room filter. Any other item's data string becomes the
			// room value.
			if ("UNLIMITED_OPTION".equals(data)) {
				inParamters.setRoom(null);
			} else {
				inParamters.setRoom((String)data);
			}
			// The search time set by an earlier response is cleared, so the refreshed first page
			// is queried without it.
			inParamters.setSearchTime(null);
			refelshCrmPro();
		}
		
	};
	
	private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Reads the estate that buildMarkerOnMap stored under "data" in this marker's extra
			// info.
			M4SearchEstateMap item = (M4SearchEstateMap) marker.getExtraInfo().getSerializable("data");
			inParamters.setEstateName(item.getEstateName());
			inParamters.setPropertyType(properType);
			inParamters.setSaleType(saleType);
			inParamters.setSearchTime(null);
			
			tvNameTitle.setText(item.getEstateName());
			llTitle.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
			main.requestLayout();
			refelshCrmPro();
			// Returning false leaves the marker tap to the map's own handling after the list
			// refresh has started.
			return false;
		}
	};
	
	
	/**
	 * 选择户型，见地点时加载出最新的物业列表
	 */
	public void refelshCrmPro(){
		// The adapter is emptied and pm replaced before the request, so the old estate's rows and
		// paging state are gone while page one loads.
		adapter.replace(new ArrayList<CrmPropItem>());
		adapter.notifyDataSetChanged();
		pm = new PageManager();
		XServiceTask st = new XServiceTask("listCrmProp") {
			@Override
			protected RequestHandle doInBackground() {
					currentPageIndex = 1;
					// The page index comes from the new pm's next(). On success, pm.current
					// records that page and whether hasNextPage is greater than zero.
					inParamters.setPageIndex(pm.next() + "");
					inParamters.setPageSize(pm.getSize() + "");
					return ServiceUsages.listCrmProp(
							SearchHouseByMapActivity.this, this, inParamters,cityId,"search");
				}

			@Override
			public void onFinished(String tag, ServiceResult result) {
					if (result.isError()) {
						StandardErrorHandler.handle(
								SearchHouseByMapActivity.this, result);
					} else {
						M4ListCrmProp crmProp = (M4ListCrmProp) result.getData();
						pm.current(pm.next(), crmProp.getHasNextPage() > 0);
						List<CrmPropItem> dataList = crmProp.getDataList();
						// The response's minimum search time is kept in the query, so
						// getMoreCrmPro sends it with later pages.
						inParamters.setSearchTime(crmProp.getMinSearchTime());
						
						adapter.replace(dataList);
						adapter.notifyDataSetChanged();
					}
				}
			};
			// The manager runs the task with the footer's indicator, which is also the indicator
			// reachBottom checks to block overlapping loads. postFinished refreshes the footer
			// from pm.
			new XServiceTaskManager(indicator) {

				@Override
				public void postFinished(Map<String, Object> context) {
					loadingMoreView.update(pm);
				}
			}.addTask(st).start();
	}
	
	/**
	 * Same request as refelshCrmPro, but it keeps the existing pm and adapter contents and appends
	 * the next page.
	 */
	public void getMoreCrmPro() {
		XServiceTask st = new XServiceTask("listCrmProp") {
			@Override
			protected RequestHandle doInBackground() {
				inParamters.setPageIndex(pm.next() + "");
				inParamters.setPageSize(pm.getSize() + "");
				return ServiceUsages.listCrmProp(
						SearchHouseByMapActivity.this, this, inParamters,cityId,"search");
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(SearchHouseByMapActivity.this,
							result);
				} else {
					M4ListCrmProp crmProp = (M4ListCrmProp) result.getData();
					pm.current(pm.next(), crmProp.getHasNextPage() > 0);
					List<CrmPropItem> dataList = crmProp.getDataList();
					inParamters.setSearchTime(crmProp.getMinSearchTime());
					
					adapter.append(dataList);
					adapter.notifyDataSetChanged();
				}
			}
		};
		new XServiceTaskManager(indicator) {

			@Override
			public void postFinished(Map<String, Object> context) {
				loadingMoreView.update(pm);
			}
		}.addTask(st).start();
	}

	@Override
	protected void onPause() {
		// The map view's own lifecycle calls are forwarded here and in onResume and onDestroy.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The location client is stopped only if it was started.
		if(mLocClient.isStarted())
			mLocClient.stop();
		mMapView.onDestroy();
		super.onDestroy();
		// Frees the bitmaps of the markers drawn last.
		recycleMarkerBitmaps();
	}

	/**
	 * Maps the corners onto the search input: mxp1/myp1 take the north-east longitude/latitude,
	 * mxp2/myp2 the south-west. A null additionIndicator is replaced by a
	 * DefaultProgressIndicator. On success the map is cleared and the markers rebuilt from the
	 * returned estates.
	 */
	private void searchBuilding(final String nelatitude,
			final String nelongitude, final String swlatitude,
			final String swlongitude,final String zoomScaleLevel,IProgressIndicator additionIndicator) {

		ServiceTask bt = new ServiceTask(additionIndicator==null?new DefaultProgressIndicator(SearchHouseByMapActivity.this):additionIndicator) {
			@Override
			protected RequestHandle doInBackground() {
				Input4SearchEstateMap input = new Input4SearchEstateMap();
     			input.setPropertyType(properType);
     			input.setSaleType(saleType);
     			input.setMapType("2");
     			input.setMxp1(nelongitude);
     			input.setMyp1(nelatitude);
     			input.setMyp2(swlatitude);
     			input.setMxp2(swlongitude);
     			input.setZoomScale(zoomScaleLevel);
     			input.setMapType("2");
				return ServiceUsages.searchEstateMap(
						"getNearEstate", this,input,cityId);
			}

			@Override
			public void onFinished(ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(
							SearchHouseByMapActivity.this, result);
				} else {
					// Clears the map first so markers from the previous area are not left beside
					// the new ones.
					mBaiduMap.clear();
					@SuppressWarnings("unchecked")
					List<M4SearchEstateMap> queryResult = (List<M4SearchEstateMap>) result.getData();
					buildMarkerOnMap(queryResult);
				}
			}
		};
		bt.start();
	}

	/**
	 * Recycles every stored descriptor and empties the list, so each bitmap is freed once.
	 */
	private void recycleMarkerBitmaps() {
		for (int i = 0; i < bdList.size(); i++) {
			bdList.get(i).recycle();
		}
		bdList.clear();
	}

	/**
	 * 在地图上标出各楼盘及其房源数
	 * 
	 * @param datas
	 */
	private void buildMarkerOnMap(List<M4SearchEstateMap> datas) {
		// Frees the previous markers' bitmaps before any new ones are made. Each estate's count is
		// formatted into a MapTitleView, rendered to a bitmap descriptor and placed at its
		// coordinates. A null or non-numeric coordinate string makes Double.parseDouble throw.
		recycleMarkerBitmaps();
		for (int i = 0; i < datas.size(); i++) {

			M4SearchEstateMap item = datas.get(i);
			MapTitleView titleView = new MapTitleView(this);
			titleView.refreshView(String.format(buildingInMapFormat,
					item.getPropNum()));
			BitmapDescriptor bd = BitmapDescriptorFactory.fromView(titleView);
			bdList.add(bd);
			Marker marker = BaiduMapUtil.getInstance().addBuildingOverlay(mBaiduMap, 
					Double.parseDouble(item.getEstateLatitude()), 
					Double.parseDouble(item.getEstateLongitude()), 
					bd);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", item);
			// Attaches the estate so markerClickListener can read it back under the same "data"
			// key.
			marker.setExtraInfo(bundle);
		}
	}

	 /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        /**
         * Only GPS, offline and network results count as a fix. Any other type shows a failure
         * toast and closes the startup progress indicator if it is still showing.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return;
	        int locType = location.getLocType();
	        if (locType == BDLocation.TypeGpsLocation// GPS定位结果 
	        		|| locType == BDLocation.TypeOffLineLocation //离线定位结果 通过requestOfflineLocaiton调用时对应的返回结果
	        		|| locType == BDLocation.TypeNetWorkLocation// 网络定位结果
	        		)
	        {
	           //检测缓存中的城市
		       myLocation = location; 
			   CityLocal.getInstance().setCurrentLocatedName(myLocation.getCity());
		       // CityLocal now holds the located city name, and the comparison below reads that
		       // name back from it.
		       LatLng ll = null;
		       // When the located city differs from the city being browsed, centre on that city's
		       // stored coordinates instead of the device position.
		       if(!currentCity.getCityName().equals(CityLocal.getInstance().getCurrentLocatedName()))
		       {
		         ll = new LatLng(currentCity.getLatitude(), currentCity.getLongitude()); 
		       }else
		       {
		    	 ll = new LatLng(location.getLatitude(),location.getLongitude()); 
		       }	
			  // The current box's corners are taken before the move so its size can be kept. For
			  // example, corner latitudes 31.30 and 31.20 give a half span of 0.05, and a new
			  // centre at 31.00 yields 31.05 and 30.95.
			  double topLat0 = mBaiduMap.getMapStatus().bound.northeast.latitude;
			  double topLong0 = mBaiduMap.getMapStatus().bound.northeast.longitude;
			  double bottonLat0 = mBaiduMap.getMapStatus().bound.southwest.latitude; //左下角
			  double bottonLong0 = mBaiduMap.getMapStatus().bound.southwest.longitude; 
			  double halfLatitude = Math.abs(bottonLat0 - topLat0)/2;
			  double halfLongitude = Math.abs(bottonLong0 - topLong0)/2;
			  mBaiduMap.clear();
			  // Recentres the map at the kept zoom level.
			  mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(
		    		    ll, currentLevel));

		      // Before the first map load, the fix only moves the map. The map-loaded callback
		      // performs the first search.
		      if(!isMapLoaded) return;
			  // Keeps each corner on the same side of the new centre as it was in the old box,
			  // whichever of the two stored values was larger.
			  if(bottonLat0 > topLat0 ){
				  topLat0 = ll.latitude - halfLatitude;
				  bottonLat0=ll.latitude + halfLatitude;
			  }else{
				  topLat0 = ll.latitude + halfLatitude;
				  bottonLat0=ll.latitude - halfLatitude;
			  }
			  
			  if(bottonLong0 > topLong0){
				  topLong0 = ll.longitude - halfLongitude;
				  bottonLong0 = ll.longitude + halfLongitude;
			  }else{
				  topLong0 = ll.longitude + halfLongitude;
				  bottonLong0 = ll.longitude - halfLongitude;
			  }
			 // Searches the box of the same size rebuilt around the new centre, using
			 // pageIndicator.
			 searchBuilding(topLat0+"",topLong0+"",bottonLat0+"", bottonLong0+"", currentLevel+"", pageIndicator);
	        }else{
	        	Toast.makeText(SearchHouseByMapActivity.this,
						"定位失败", Toast.LENGTH_SHORT).show();
	        	// pageIndicator is dismissed only if it is still showing from initViews.
	        	if(pageIndicator.isInProgress()){
	        		pageIndicator.dismiss();
	        	}
	        }
	       
        }
    }	 
}
