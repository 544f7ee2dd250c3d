package com.ixvito.mtho2o.local;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.content.SharedPreferences;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.Option;
import com.ixvito.mtho2o.model.WebViewItem;
import com.ixvito.mtho2o.model.city.CityItem;

/**
 * The cities the service runs in, the current one with its detail (option lists), the city the
 * device was located in and the web-view entries, kept across starts in SharedPreferences; and the
 * rules that turn a listing's property type, sale type, price, area and rooms into the text the
 * screens show. Listeners are told "city.login" when the current city changes.
 *
 * Prices: a sale price is kept in 万 (ten thousand yuan) and shown as it is; a rent price is kept
 * per month, and an office's rent (which the owner enters per square metre) in total, so it is
 * shown per square metre.
 */
public class CityLocal {

	private static final String LIVE_PROPERTY = "ProType001";
	private static final String OFFICE_PROPERTY = "ProType002";
	private static final String SHOP_PROPERTY = "ProType003";

	private static final String PREFS = "city_local";

	private static CityLocal instance = new CityLocal();

	private SharedPreferences prefs;
	private Gson gson = new Gson();

	private String current;
	private List<CityItem> cityList;
	private Map<String, City> cityInfos = new HashMap<String, City>();
	private List<WebViewItem> webViewList;
	private String currentLocatedName;

	private List<OnPropertyChangeListener> listeners = new CopyOnWriteArrayList<OnPropertyChangeListener>();

	public static CityLocal getInstance() {
		return instance;
	}

	private CityLocal() {
	}

	/**
	 * Loads what was kept by the last run; the located city is found again on each start.
	 */
	public void init(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// a new start: no screen of an earlier one listens any more
		listeners.clear();
		current = prefs.getString("current", null);
		Type cityListType = new TypeToken<List<CityItem>>() {}.getType();
		cityList = read("cityList", cityListType);
		Type webViewType = new TypeToken<List<WebViewItem>>() {}.getType();
		webViewList = read("webViewList", webViewType);
		cityInfos.clear();
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith("city.")) {
				City city = gson.fromJson(prefs.getString(key, null), City.class);
				cityInfos.put(city.getCityId(), city);
			}
		}
		currentLocatedName = null;
	}

	public void putCityList(List<CityItem> cities) {
		cityList = cities;
		prefs.edit().putString("cityList", gson.toJson(cities)).commit();
	}

	/**
	 * @return the cities the service runs in; empty before the list was loaded
	 */
	public List<CityItem> getCityList() {
		return cityList == null ? new ArrayList<CityItem>() : cityList;
	}

	/**
	 * Makes the city the current one.
	 */
	public void login(String cityId) {
		current = cityId;
		prefs.edit().putString("current", cityId).commit();
		fire("city.login", cityId);
	}

	/**
	 * @return the current city's id, or null when none was chosen
	 */
	public String getCurrent() {
		return current;
	}

	public void putCityInfo(City city) {
		cityInfos.put(city.getCityId(), city);
		prefs.edit().putString("city." + city.getCityId(), gson.toJson(city)).commit();
	}

	/**
	 * @return the detail of the city, or null when it was never loaded
	 */
	public City getCityInfo(String cityId) {
		return cityInfos.get(cityId);
	}

	/**
	 * @return the current city's detail, or null when not loaded
	 */
	public City getCurrentCity() {
		return current == null ? null : getCityInfo(current);
	}

	public void setCurrentLocatedName(String cityName) {
		currentLocatedName = cityName;
	}

	public String getCurrentLocatedName() {
		return currentLocatedName;
	}

	/**
	 * @return the id of the city in the list named as the located city, or null
	 */
	public String getLocatedCityId() {
		if (currentLocatedName == null) {
			return null;
		}
		for (CityItem item : getCityList()) {
			if (currentLocatedName.equals(item.getTitle())) {
				return item.getKey();
			}
		}
		return null;
	}

	public void putWebView(List<WebViewItem> items) {
		webViewList = items;
		prefs.edit().putString("webViewList", gson.toJson(items)).commit();
	}

	/**
	 * @return the web-view entries, or null before they were loaded
	 */
	public List<WebViewItem> getWebViewList() {
		return webViewList;
	}

	public void addListener(OnPropertyChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(OnPropertyChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Homes to live in (residential), as opposed to offices and shops.
	 */
	public boolean isLiveProperty(String propertyType) {
		return LIVE_PROPERTY.equals(propertyType);
	}

	/**
	 * @return the name of the property type, e.g. "住宅"; "" when unknown
	 */
	public String getPropertyType(String propertyType) {
		if (LIVE_PROPERTY.equals(propertyType)) {
			return "住宅";
		} else if (OFFICE_PROPERTY.equals(propertyType)) {
			return "写字楼";
		} else if (SHOP_PROPERTY.equals(propertyType)) {
			return "商铺";
		}
		return "";
	}

	/**
	 * The unit shown after a price: "S" is a sale, any other sale type a rent.
	 */
	public String getPropertyUnit(String propertyType, String saleType) {
		if ("S".equals(saleType)) {
			return "万";
		}
		if (OFFICE_PROPERTY.equals(propertyType)) {
			return "元/㎡·月";
		}
		return "元/月";
	}

	/**
	 * The price in the unit of getPropertyUnit, with at most two decimals: an office's rent is
	 * divided by its built area. Text that is no number is shown as it is.
	 */
	public String getPrice(String propertyType, String saleType, String price, String builtArea) {
		Double value = parse(price);
		if (value == null) {
			return price == null ? "" : price;
		}
		if (!"S".equals(saleType) && OFFICE_PROPERTY.equals(propertyType)) {
			Double area = parse(builtArea);
			if (area != null && area > 0) {
				value = value / area;
			}
		}
		return new DecimalFormat("#.##").format(value);
	}

	/**
	 * @return the built area in square metres, e.g. "89.5㎡"; "" when unknown
	 */
	public String getBuiltArea(String builtArea) {
		Double value = parse(builtArea);
		if (value == null) {
			return builtArea == null ? "" : builtArea;
		}
		return new DecimalFormat("#.##").format(value) + "㎡";
	}

	/**
	 * The layout of a home by its number of rooms: the name of the current city's layout option
	 * that holds it (a value "3", or a band "min-max" where max 0 has no top), else "3室".
	 */
	public String getHouseLayout(String roomCount) {
		Double rooms = parse(roomCount);
		if (rooms == null) {
			return roomCount == null ? "" : roomCount;
		}
		City city = getCurrentCity();
		if (city != null && city.getHuxing() != null) {
			for (Option option : city.getHuxing()) {
				String value = option.getOption_VALUE();
				if (value == null) {
					continue;
				}
				String[] split = value.split("-");
				Double min = parse(split[0]);
				boolean band = split.length > 1;
				Double max = band ? parse(split[1]) : min;
				if (min != null && max != null && min <= rooms && (rooms <= max || band && max == 0)) {
					return option.getOption_DESC();
				}
			}
		}
		return new DecimalFormat("#").format(rooms) + "室";
	}

	private Double parse(String number) {
		if (number == null) {
			return null;
		}
		try {
			return Double.valueOf(number.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void fire(String tag, Object data) {
		for (OnPropertyChangeListener listener : listeners) {
			listener.onChange(tag, this, data);
		}
	}

	private <T> T read(String key, Type type) {
		String json = prefs.getString(key, null);
		return json == null ? null : gson.<T>fromJson(json, type);
	}
}
