/*
 * Shows a paged list of property listings fetched through the listCrmProp service and lets the
 * user narrow it with a dropdown menu bar, a building search or an estate scope. Intent extras
 * seed the sale type, property type, city, estate and price filter. initActivityViews builds the
 * views and then calls initSearchParamter to build the shared QueryCRMParameters. It then calls
 * refelshCrmPro, which loads the first page and replaces the list. getMoreCrmPro appends later
 * pages when the list is scrolled to the bottom. onSelected edits the shared query from each menu
 * pick and reloads, while the PageManager field tracks which page comes next.
 */
package com.ixvito.mtho2o.user.activity.house;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.activity.BaseActionBarActivity;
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
import com.ixvito.mtho2o.fragment.adapter.SearchHouseListAdapter;
import com.ixvito.mtho2o.fragment.extendmenu.MenuBar;
import com.ixvito.mtho2o.fragment.extendmenu.MenuDismissListener;
import com.ixvito.mtho2o.fragment.extendmenu.adpter.OnSelectListener;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.Area;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.Option;
import com.ixvito.mtho2o.model.SubArea;
import com.ixvito.mtho2o.model.crmprop.CrmPropItem;
import com.ixvito.mtho2o.model.crmprop.M4ListCrmProp;
import com.ixvito.mtho2o.model.crmprop.QueryCRMParameters;
import com.ixvito.mtho2o.model.estate.EstateItem;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnSelectListener so the MenuBar reports dropdown picks to onSelected, which turns
 * them into query filters.
 */
public class SearchHouseActivity extends BaseActionBarActivity implements
		OnSelectListener {
	private ActionBar actionBar;
	/**
	 * Query shared by first-page and next-page loads. initSearchParamter replaces it, which drops
	 * any menu filters; the update methods and the load callbacks change it in place.
	 */
	private QueryCRMParameters inParamters;
	private SearchHouseListAdapter adapter;
	private DefaultPageLoadingProgressIndicator defaultIndicator;
	private ViewProgressIndicator indicator;
	/**
	 * When true, the action bar shows the estate name as its title and the query is limited to
	 * that estate's name.
	 */
	boolean isFromBuilding = false;
	/**
	 * Paging cursor. refelshCrmPro replaces it with a fresh instance on every reload, and it is
	 * also saved in instance state.
	 */
	private PageManager pm = new PageManager();
	private LoadingMoreView loadingMoreView;
	private ListView listView;
	private View noData;
	private TextView tvSearch;
	private City currentCity;
	private SearchHouseMenuHandler menuHandler;
	private MenuBar menuBar;
	private boolean isFromCRMDetail = false;
	/**
	 * Price taken from the intent. initSearchParamter parses it as a number, multiplying it by
	 * 10000 for sale type "S", and matches it to a price option.
	 */
	private String priceParameter;
	private boolean isSameLocation;
	private boolean isSamePrice;
	private EstateItem estateItem;
	private String properType = "";
	private String saleType = "";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_house, menu);
		MenuItem itemMap = menu.findItem(R.id.action_map);
		// The map action is hidden when the list was opened with the isSameLocation or isSamePrice
		// flag.
		if (isSameLocation || isSamePrice) {
			itemMap.setVisible(false);
		} else {
			itemMap.setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Map search receives the current property type, sale type and cityId through the
		// GO_MAPSEARCH event.
		if (R.id.action_map == id) {
			Bundle bundle = new Bundle();
			bundle.putString("PROPERTY_TYPE", properType);
			bundle.putString("PROPERTY_SALE_TYPE", saleType);
			bundle.putString("cityId", cityId);
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_MAPSEARCH", this,
					bundle));
			return true;
		} else {
			if (android.R.id.home == id) {
				// Up from an estate-scoped search returns to the unscoped city search in place,
				// unless the screen was opened from CRM detail. It clears the estate, shows the
				// menu bar, rebuilds the title and query, and reloads; otherwise Up falls through
				// to the default handling.
				if (!isFromCRMDetail && inParamters != null
						&& !StringUtils.isEmpty(inParamters.getEstateName())) {
					estateItem = null;
					isFromBuilding = false;
					menuBar.setVisibility(View.VISIBLE);
					initActionBar();
					initSearchParamter();
					refelshCrmPro(defaultIndicator);
					return true;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_house);
		// Without extras every field keeps its default. The cityId read here decides which city
		// initActivityViews loads.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			isFromBuilding = bundle.getBoolean("is_search_house_from_building");
			saleType = bundle.getString("PROPERTY_SALE_TYPE");
			properType = bundle.getString("PROPERTY_TYPE");
			estateItem = (EstateItem) bundle.getSerializable("estate_item");
			isFromCRMDetail = bundle.getBoolean("isFromCRMDetail");
			priceParameter = bundle.getString("priceParameter");
			isSameLocation = bundle.getBoolean("isSameLocation");
			isSamePrice = bundle.getBoolean("isSamePrice");
			cityId = bundle.getString("cityId");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the keys that onRestoreInstanceState reads back, including the paging cursor.
		outState.putBoolean("is_search_house_from_building", isFromBuilding);
		outState.putString("PROPERTY_TYPE", properType);
		outState.putString("PROPERTY_SALE_TYPE", saleType);
		outState.putSerializable("estate_item", estateItem);
		outState.putBoolean("isFromCRMDetail", isFromCRMDetail);
		outState.putBoolean("isSameLocation", isSameLocation);
		outState.putBoolean("isSamePrice", isSamePrice);
		outState.putSerializable("pm", pm);
		super.onSaveInstanceState(outState);
	}

	// This function called after onStart()
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads back exactly the keys that onSaveInstanceState wrote, so any key added there needs
		// a matching read here.
		isFromBuilding = savedInstanceState
				.getBoolean("is_search_house_from_building");
		properType = savedInstanceState.getString("PROPERTY_TYPE");
		saleType = savedInstanceState.getString("PROPERTY_SALE_TYPE");
		estateItem = (EstateItem) savedInstanceState
				.getSerializable("estate_item");
		isFromCRMDetail = savedInstanceState.getBoolean("isFromCRMDetail");
		isSameLocation = savedInstanceState.getBoolean("isSameLocation");
		isSamePrice = savedInstanceState.getBoolean("isSamePrice");
		pm = (PageManager) savedInstanceState.getSerializable("pm");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Order matters here. currentCity must be resolved before the menu handler and the query are
	 * built. The adapter and loading footer must exist before refelshCrmPro, because it touches
	 * both.
	 */
	protected void initActivityViews() {
		super.initActivityViews();
		defaultIndicator = new DefaultPageLoadingProgressIndicator(this);
		defaultIndicator.setOnRefreshListner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refelshCrmPro(defaultIndicator);
			}
		});
		// An empty cityId, or one that getCityInfo cannot resolve, falls back to the current city.
		if (StringUtils.isEmpty(cityId)) {
			currentCity = CityLocal.getInstance().getCurrentCity();
		} else {
			currentCity = CityLocal.getInstance().getCityInfo(cityId);
		}
		if (currentCity == null) {
			currentCity = CityLocal.getInstance().getCurrentCity();
		}
		menuBar = (MenuBar) findViewById(R.id.extend_menu_bar);
		menuBar.reset();
		menuBar.setExtOnSelectListener(this);
		menuBar.setDismissListener(new MenuDismissListener() {

			@Override
			public void show() {
				// Dims the list background to alpha 100 of 255 while a dropdown is open, and
				// restores full opacity on dismiss.
				listView.getBackground().setAlpha(100);
			}

			@Override
			public void dismiss() {
				listView.getBackground().setAlpha(255);
			}
		});
		listView = (ListView) findViewById(R.id.search_house_listview);
		loadingMoreView = new LoadingMoreView(listView.getContext());
		indicator = new ViewProgressIndicator(loadingMoreView
				.findViewById(R.id.ll_content));
		// The footer is added as not selectable, so tapping it does not reach
		// OnPropertyClickListener.
		listView.addFooterView(loadingMoreView, null, false);
		listView.setOnItemClickListener(new OnPropertyClickListener());
		noData = findViewById(R.id.v_nodata);
		tvSearch = (TextView) noData.findViewById(com.ixvito.mtho2o.R.id.tv_search);
		adapter = new SearchHouseListAdapter(SearchHouseActivity.this,
				new ArrayList<CrmPropItem>(), saleType, properType);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new ListScrollingMonitor() {
			@Override
			protected void reachBottom() {
				// Requests the next page only when no footer load is running and the last response
				// reported another page, which avoids duplicate requests while scrolling.
				if (!indicator.isInProgress() && pm.hasNext()) {
					getMoreCrmPro();
				}
			}

			@Override
			protected void reachTop() {
			}
		});
		// Must be created before initSearchParamter, which calls setPriceSelection and
		// updateLocationByEstateItem on it.
		menuHandler = new SearchHouseMenuHandler(menuBar,
				SearchHouseActivity.this, currentCity);
		menuHandler.refreshView(properType, saleType, isFromBuilding,
				currentCity);
		initActionBar();
		initSearchParamter();
		menuBar.setAnchor(findViewById(R.id.v_divider_line));
		refelshCrmPro(defaultIndicator);
		// The timeout view acts as a retry button that reloads the first page.
		findViewById(R.id.v_timeout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refelshCrmPro(defaultIndicator);
			}
		});
	}

	/**
	 * Builds a fresh query from the city, sale type and property type, with default order
	 * "LastDatedesc", then applies the intent price and the estate scope. Room, area, order and
	 * label filters from the menu are therefore lost.
	 */
	private void initSearchParamter() {
		this.inParamters = new QueryCRMParameters();
		this.inParamters.setCityId(currentCity.getCityId());
		this.inParamters.setSaleType(saleType);
		this.inParamters.setPropertyType(properType);
		this.inParamters.setOrderBy("LastDatedesc");
		// The price option list depends on whether the property type is residential
		// (isLiveProperty) and whether the sale type is "S". For example, with sale type "S" and
		// priceParameter "150", selectedPrice is 1500000, so an option "1000000-2000000" matches.
		// An option whose max is 0 is open-ended: "3000000-0" matches any price above 3000000. The
		// first match wins. A non-numeric priceParameter throws NumberFormatException, and each
		// option value must hold a "-".
		if (!StringUtils.isEmpty(priceParameter)) {
			List<Option> pricelist;
			if (CityLocal.getInstance().isLiveProperty(properType)) {
				if ("S".equals(saleType)) {
					pricelist = currentCity.getSpriceArea();
				} else {
					pricelist = currentCity.getRpriceArea();
				}
			} else {
				if ("S".equals(saleType)) {
					pricelist = currentCity.getBusinessSprice();
				} else {
					pricelist = currentCity.getBusinessRprice();
				}
			}
			double selectedPrice;
			if ("S".equals(saleType)) {
				selectedPrice = Double.parseDouble(priceParameter) * 10000;
			} else {
				selectedPrice = Double.parseDouble(priceParameter);
			}
			String[] selectedValues = null;
			int selectedIndex = -1;
			for (int index = 0; index < pricelist.size(); index++) {
				Option option = pricelist.get(index);
				String[] split = option.getOption_VALUE().split("-");
				double optionMin = Double.parseDouble(split[0]);
				double optionMax = Double.parseDouble(split[1]);
				if (optionMin <= selectedPrice && optionMax >= selectedPrice
						|| optionMax == 0 && optionMin < selectedPrice) {
					selectedValues = split;
					selectedIndex = index;
					break;
				}
			}
			// If no option matches, no price filter is set and the menu keeps its default
			// selection.
			if (selectedValues != null) {
				inParamters.setTotalPriceMin(selectedValues[0]);
				inParamters.setTotalPriceMax(selectedValues[1]);
				menuHandler.setPriceSelection(properType, saleType,
						selectedIndex);
			}
		}
		// Estate scope applies the estate name and, only when the estate has a CRM area id, its
		// district. The location menu is updated to match.
		if (isFromBuilding && estateItem != null) {
			this.inParamters.setEstateName(estateItem.getESTATE_NAME());
			if (!StringUtils.isEmpty(estateItem.getCrmAreaId())) {
				this.inParamters.setDistrictID(estateItem.getCrmAreaId());
			}
			menuHandler.updateLocationByEstateItem(properType, estateItem,
					currentCity);
		}
	}

	/**
	 * Loads the page after the current one using the footer indicator. On success it appends the
	 * rows and advances pm. postFinished refreshes the footer in every case.
	 */
	public void getMoreCrmPro() {
		(new XServiceTaskManager(indicator) {
			@Override
			public void postFinished(Map<String, Object> context) {
				loadingMoreView.update(pm);
			}
		}).addTask(new XServiceTask("listCrmProp") {
			@Override
			protected RequestHandle doInBackground() {
				// The page index comes from pm.next() and the size from pm.getSize(). Any error or
				// timeout view is hidden before the request is sent.
				inParamters.setPageIndex(String.valueOf(pm.next()));
				inParamters.setPageSize(String.valueOf(pm.getSize()));
				listView.setVisibility(View.VISIBLE);
				noData.setVisibility(View.GONE);
				findViewById(R.id.v_timeout).setVisibility(View.GONE);
				return ServiceUsages.listCrmProp(SearchHouseActivity.this,
						this, inParamters, cityId, "search");
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					// Error code 0 swaps the list for the timeout view. Every error, of any code,
					// is then passed to StandardErrorHandler.
					if (result.getErrorCode() == 0) {
						listView.setVisibility(View.GONE);
						noData.setVisibility(View.GONE);
						findViewById(R.id.v_timeout).setVisibility(
								View.VISIBLE);
					}
					StandardErrorHandler
							.handle(SearchHouseActivity.this, result);
				} else {
					M4ListCrmProp crmProp = (M4ListCrmProp) result.getData();
					List<CrmPropItem> dataList = crmProp.getDataList();
					// The response's minimum search time is stored in the query and sent with
					// later page requests. onSelected clears it before a new search.
					inParamters.setSearchTime(crmProp.getMinSearchTime());
					adapter.append(dataList);
					adapter.notifyDataSetChanged();
					// Records pm.next() as the current page together with the response's next-page
					// flag, which reachBottom reads through hasNext.
					pm.current(pm.next(), crmProp.getHasNextPage() > 0
							? true
							: false);
				}
			}
		}).start();
	}

	/**
	 * Restarts paging with a new PageManager and empties the list before the request, so rows from
	 * the old query never mix with the new results. Callers pass defaultIndicator for initial
	 * loads and retries, and the footer indicator for menu changes.
	 */
	public void refelshCrmPro(IProgressIndicator progressIndicator) {
		this.pm = new PageManager();
		loadingMoreView.update(pm);
		adapter.replace(new ArrayList<CrmPropItem>());
		adapter.notifyDataSetChanged();
		(new XServiceTaskManager(progressIndicator) {
			@Override
			public void postFinished(Map<String, Object> context) {
				loadingMoreView.update(pm);
			}
		}).addTask(new XServiceTask("listCrmProp") {
			@Override
			protected RequestHandle doInBackground() {
				listView.setVisibility(View.VISIBLE);
				noData.setVisibility(View.GONE);
				findViewById(R.id.v_timeout).setVisibility(View.GONE);
				inParamters.setPageIndex(String.valueOf(pm.next()));
				inParamters.setPageSize(String.valueOf(pm.getSize()));
				return ServiceUsages.listCrmProp(SearchHouseActivity.this,
						this, inParamters, cityId, "search");
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					if (result.getErrorCode() == 0) {
						listView.setVisibility(View.GONE);
						noData.setVisibility(View.GONE);
						findViewById(R.id.v_timeout).setVisibility(
								View.VISIBLE);
					}
					StandardErrorHandler
							.handle(SearchHouseActivity.this, result);
				} else {
					M4ListCrmProp crmProp = (M4ListCrmProp) result.getData();
					// pm is updated before the empty check, so an empty first page still records
					// whether more pages exist.
					pm.current(pm.next(), crmProp.getHasNextPage() > 0);
					List<CrmPropItem> dataList = crmProp.getDataList();
					inParamters.setSearchTime(crmProp.getMinSearchTime());
					// An empty first page shows the no-data view with a summary of the active
					// filters. Each term is appended as a quoted description followed by " + ".
					if (dataList == null || dataList.size() <= 0) {
						noData.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						StringBuffer sb = new StringBuffer();
						// The district is resolved against the city's area list. Its sub-area is
						// looked up only inside the matched district.
						if (inParamters.getDistrictID() != null) {
							List<Area> areaList = currentCity.getArea();
							Area area = null;
							SubArea subarea = null;
							for (Area t : areaList) {
								if (inParamters.getDistrictID().equals(
										t.getAreaId())) {
									area = t;
									break;
								}
							}
							if (area != null
									&& inParamters.getSubAreaId() != null) {
								for (SubArea t : area.getSubArea()) {
									if (inParamters.getSubAreaId().equals(
											t.getSubAreaId())) {
										subarea = t;
										break;
									}
								}
							}
							if (subarea != null) {
								sb.append("\""
										+ area.getAreaName()
										+ " ["
										+ subarea.getSubAreaName()
										+ "]\" + ");
							} else if (area != null) {
								sb.append("\"" + area.getAreaName() + " \" + ");
							}
						}
						if (inParamters.getEstateName() != null) {
							sb.append("\"" + inParamters.getEstateName()
									+ "\" + ");
						}
						// Unlike the other filters there is no break here, so every tag option
						// whose value equals the label is added.
						if (inParamters.getLabel() != null) {
							List<Option> optionList = currentCity.getTag();
							for (Option option : optionList) {
								if (option.getOption_VALUE().equals(
										inParamters.getLabel())) {
									sb.append("\"" + option.getOption_DESC()
											+ "\" + ");
								}
							}
						}
						// The area term is added only when a max is set. It is matched by
						// rebuilding the "min-max" string, for example min "50" and max "90" give
						// "50-90", and comparing it with each option value.
						if (inParamters.getAreaMax() != null) {
							List<Option> optionList = null;
							if (CityLocal.getInstance().isLiveProperty(
									properType)) {
								optionList = currentCity.getBuiltArea();
							} else {
								optionList = currentCity.getBusinessBuiltArea();
							}
							String value = inParamters.getAreaMin() + "-"
									+ inParamters.getAreaMax();
							for (Option option : optionList) {
								if (option.getOption_VALUE().equals(value)) {
									sb.append("\"" + option.getOption_DESC()
											+ "\" + ");
									break;
								}
							}
						}
						// The price option list is chosen the same way as in initSearchParamter,
						// and the match uses the same "min-max" string form.
						if (inParamters.getTotalPriceMin() != null) {
							List<Option> optionList = null;
							if (CityLocal.getInstance().isLiveProperty(
									properType)) {
								if ("S".equals(saleType)) {
									optionList = currentCity.getSpriceArea();
								} else {
									optionList = currentCity.getRpriceArea();
								}
							} else {
								if ("S".equals(saleType)) {
									optionList = currentCity.getBusinessSprice();
								} else {
									optionList = currentCity
											.getBusinessRprice();
								}
							}
							String value = inParamters.getTotalPriceMin() + "-"
									+ inParamters.getTotalPriceMax();
							for (Option option : optionList) {
								if (option.getOption_VALUE().equals(value)) {
									sb.append("\"" + option.getOption_DESC()
											+ "\" + ");
									break;
								}
							}
						}
						if (inParamters.getRoom() != null) {
							List<Option> optionList = currentCity.getHuxing();
							for (Option option : optionList) {
								if (option.getOption_VALUE().equals(
										inParamters.getRoom())) {
									sb.append("\"" + option.getOption_DESC()
											+ "\" + ");
									break;
								}
							}
						}
						// Cutting the last two characters removes the trailing "+ ". For example
						// "\"A\" + \"B\" + " becomes "\"A\" + \"B\" " with a trailing space.
						if (sb.length() > 0) {
							tvSearch.setText(sb.substring(0, sb.length() - 2));
						} else {
							tvSearch.setText("");
						}
					} else {
						noData.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					// The adapter's contents are replaced by this page's rows whether or not the
					// list is empty.
					adapter.replace(dataList);
					adapter.notifyDataSetChanged();
				}
			}
		}).start();
	}

	/**
	 * The custom view is either the estate title (estate scope) or a search bar. The search bar
	 * opens QueryBuildingActivity with request code 2, whose result onActivityResult handles.
	 */
	@SuppressLint("InflateParams")
	private void initActionBar() {
		// For CompatVersion
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.primary)));
		// setDisplayOptions replaces the earlier flags, leaving only home-as-up and the custom
		// view shown.
		actionBar
				.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_CUSTOM);
		ActionBar.LayoutParams layoutParaments = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		View actionBarView;
		if (isFromBuilding) {
			actionBarView = getLayoutInflater().inflate(
					R.layout.actionbar_title_second, null);
			TextView titleView = (TextView) actionBarView
					.findViewById(R.id.tv_title);
			if (estateItem != null) {
				titleView.setText(estateItem.getESTATE_NAME());
			} else {
				titleView.setText("");
			}
		} else {
			actionBarView = getLayoutInflater().inflate(
					R.layout.search_house_search_bar, null);
			actionBarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("PROPERTY_TYPE", properType);
					bundle.putString("PROPERTY_SALE_TYPE", saleType);
					bundle.putString("cityId", cityId);
					Intent intent = new Intent(SearchHouseActivity.this,
							QueryBuildingActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, 2);
				}
			});
		}
		actionBar.setCustomView(actionBarView, layoutParaments);
	}

	@Override
	public void onBackPressed() {
		// Back goes to the menu bar first. The activity finishes only when onPressBack returns
		// false.
		if (!menuBar.onPressBack()) {
			finish();
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// 释放菜单资源
		menuBar.onPressBack();
		super.onDestroy();
	}

	/**
	 * viewTag picks the dropdown and position the row inside the "more" dropdown. A subPosition
	 * above -1 means a sub-item was chosen. For residential rent or sale, location is tab 0, price
	 * 1 and room 2; only sale adds a tag row at position 2. Property types "ProType002" and
	 * "ProType003" put the sale type at 0, location at 1 and price at 2. Each branch is tested
	 * separately.
	 */
	@Override
	public void onSelected(int viewTag, int position, int subPosition, Map item) {
		if (CityLocal.getInstance().isLiveProperty(properType) && "R".equals(saleType)) {
			// 租房菜单
			switch (viewTag) {
			case 0:
				updateLocationParamters(0, subPosition > -1, item);
				break;
			case 1:
				updatePriceParamters(item);
				break;
			case 2:
				updateRoomParamter(item);
				break;
			case 3:
				if (position == 0) {
					updateBuildAreaParamter(item);
				} else if (position == 1) {
					updateOrderParamter(item);
				}
				break;
			default:
				break;
			}
		}

		if (CityLocal.getInstance().isLiveProperty(properType) && "S".equals(saleType)) {
			// 卖房菜单
			switch (viewTag) {
			case 0:
				updateLocationParamters(0, subPosition > -1, item);
				break;
			case 1:
				updatePriceParamters(item);
				break;
			case 2:
				updateRoomParamter(item);
				break;
			case 3:
				if (position == 0) {
					updateBuildAreaParamter(item);
				} else if (position == 1) {
					updateOrderParamter(item);
				} else if (position == 2) {
					updateTagParamter(item);
				}
				break;
			default:
				break;
			}
		}

		if ("ProType002".equals(properType) || "ProType003".equals(properType)) {
			// 写字楼,商铺
			switch (viewTag) {
			case 0:
				updateSaleParamters(item);
				break;
			case 1:
				updateLocationParamters(1, subPosition > -1, item);
				break;
			case 2:
				updatePriceParamters(item);
				break;
			case 3:
				if (position == 0) {
					updateBuildAreaParamter(item);
				} else if (position == 1) {
					updateOrderParamter(item);
				}
				break;
			default:
				break;
			}
		}

		// Clearing the search time detaches the new query from the previous response before the
		// first page is reloaded with the footer indicator.
		inParamters.setSearchTime(null);
		refelshCrmPro(indicator);
	}

	/**
	 * 卖房/租房
	 * 
	 * @param item
	 */
	private void updateSaleParamters(Map item) {
		// Switching the sale type clears the building-area range and resets the order to
		// "LastDatedesc". Price, location and room filters are kept. The adapter and menu handler
		// receive the new type.
		String value = (String) item.get("data");
		this.saleType = value;
		adapter.setSaleType(value);
		menuHandler.updateSaleType(value);
		inParamters.setSaleType(value);
		inParamters.setAreaMax(null);
		inParamters.setAreaMin(null);
		inParamters.setOrderBy("LastDatedesc");
	}

	/**
	 * 更新地址参数
	 * 
	 * @param tagIndex
	 *            标识哪个菜单
	 * @param selectedSubMenu
	 *            是否选中子目录
	 * @param item
	 */
	private void updateLocationParamters(int tagIndex,
			boolean selectedSubMenu, Map item) {
		// Menu row 0 is the unlimited row, so the area at list index i sits on row i+1; within an
		// area, sub-row 0 is that area's own unlimited entry. Each branch first clears rows 0 to
		// areaCount and then marks the chosen one. For example, picking unlimited inside the area
		// at index 2 sets its district, clears the sub-area and marks row 3, sub-row 0.
		Object obj = item.get("data");
		if (selectedSubMenu && "UNLIMITED_OPTION".equals(obj)) {
			Area area = (Area) item.get("subData");
			this.inParamters.setDistrictID(area.getAreaId());
			this.inParamters.setSubAreaId(null);
			int areaCount = currentCity.getArea().size();
			for (int i = 0; i <= areaCount; i++) {
				menuBar.setSelectedItem(tagIndex, i, -1);
			}
			int areaIndex = currentCity.getArea().indexOf(area);
			menuBar.setSelectedItem(tagIndex, areaIndex + 1, 0);
		} else {
			if ("UNLIMITED_OPTION".equals(obj)) {
				this.inParamters.setDistrictID(null);
				this.inParamters.setSubAreaId(null);
				int areaCount = currentCity.getArea().size();
				for (int i = 0; i <= areaCount; i++) {
					menuBar.setSelectedItem(tagIndex, i, -1);
				}
				menuBar.setSelectedItem(tagIndex, 0, -1);
			} else {
				// A concrete sub-area is matched to the area that contains it. If no area owns it,
				// areaIndex stays 0 and row 0 is marked with no sub-item, but the sub-area id is
				// still set.
				SubArea subArea = (SubArea) item.get("data");
				Area area = null;
				int areaIndex = 0;
				for (int i = 0; i < currentCity.getArea().size(); i++) {
					Area cityArea = currentCity.getArea().get(i);
					if (cityArea.getSubArea().contains(subArea)) {
						area = cityArea;
						areaIndex = i + 1;
						break;
					}
				}
				int areaCount = currentCity.getArea().size();
				for (int i = 0; i <= areaCount; i++) {
					if (i != areaIndex) {
						menuBar.setSelectedItem(tagIndex, i, -1);
					}
				}
				if (area != null) {
					this.inParamters.setDistrictID(area.getAreaId());
					int subAreaIndex = area.getSubArea().indexOf(subArea);
					menuBar.setSelectedItem(tagIndex, areaIndex, subAreaIndex + 1);
				} else {
					menuBar.setSelectedItem(tagIndex, areaIndex, -1);
				}
				this.inParamters.setSubAreaId(subArea.getSubAreaId());
			}
		}
	}

	private void updatePriceParamters(Map item) {
		String data = (String) item.get("data");
		if ("UNLIMITED_OPTION".equals(data)) {
			this.inParamters.setTotalPriceMax(null);
			this.inParamters.setTotalPriceMin(null);
		} else {
			// The value must have the "min-max" form; unlimited clears both bounds instead.
			String[] split = data.split("-");
			this.inParamters.setTotalPriceMin(split[0]);
			this.inParamters.setTotalPriceMax(split[1]);
		}
	}

	private void updateRoomParamter(Map item) {
		Object obj = item.get("data");
		if ("UNLIMITED_OPTION".equals(obj)) {
			this.inParamters.setRoom(null);
		} else {
			this.inParamters.setRoom((String) obj);
		}
	}

	private void updateBuildAreaParamter(Map item) {
		Object obj = item.get("data");
		if ("UNLIMITED_OPTION".equals(obj)) {
			inParamters.setAreaMax(null);
			inParamters.setAreaMin(null);
		} else {
			String optionString = (String) obj;
			// The value is applied only when it splits into exactly two parts; otherwise the
			// previous range is kept.
			String[] areas = optionString.trim().split("-");
			if (areas.length == 2) {
				inParamters.setAreaMin(areas[0]);
				inParamters.setAreaMax(areas[1]);
			}
		}
	}

	private void updateOrderParamter(Map item) {
		String value = (String) item.get("data");
		// Unlimited sets the order to null rather than back to "LastDatedesc".
		if ("UNLIMITED_OPTION".equals(value)) {
			inParamters.setOrderBy(null);
		} else {
			inParamters.setOrderBy(value);
		}
	}

	private void updateTagParamter(Map item) {
		String value = (String) item.get("data");
		if ("UNLIMITED_OPTION".equals(value)) {
			inParamters.setLabel(null);
		} else {
			inParamters.setLabel(value);
		}
	}

	/**
	 * Opens the tapped listing through the GO_SECOND_PROPERTY event. The sale type is read from
	 * the query, which updateSaleParamters keeps equal to the saleType field.
	 */
	public class OnPropertyClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> av, View v, int position,
				long id) {
			Bundle bundle = new Bundle();
			CrmPropItem summery = (CrmPropItem) av.getItemAtPosition(position);
			bundle.putString("id", summery.getPropertyID());
			bundle.putString("PROPERTY_SALE_TYPE",
					inParamters.getSaleType());
			bundle.putBoolean("is_recommendation", false);
			bundle.putString("PROPERTY_TYPE", properType);
			bundle.putString("cityId", cityId);
			bundle.putString("title", summery.getDicName());
			ThisApp.defaultDispatcher.dispatch(Event.make("GO_SECOND_PROPERTY",
					SearchHouseActivity.this, bundle));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result 1 for request 2 carries the chosen estate in its extras. It switches to estate
		// scope and rebuilds the menu, title and query before reloading.
		if (requestCode == 2 && resultCode == 1) {
			estateItem = (EstateItem) intent.getExtras().getSerializable(
					"estate_item");
			isFromBuilding = true;
			menuHandler.refreshView(properType, saleType, isFromBuilding,
					currentCity);
			initActionBar();
			initSearchParamter();
			refelshCrmPro(defaultIndicator);
		}
	}

}
