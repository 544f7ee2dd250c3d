/*
 * Checks the three kept singletons, CityLocal, UserLocal and EstateSearchHistoryLocal, by writing
 * through them and then calling init again, which reloads what was stored the way a new start
 * does. setUp inits all three against the Robolectric application before each test. Entrust rows
 * are rendered through EntrustListItemView to show how the current city's layout options, the
 * property type and the sale type shape the texts of a row.
 */
package com.ixvito.mtho2o.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.city.CityItem;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.entrust.M4OtoEntrustInfos;
import com.ixvito.mtho2o.model.estate.EstateItem;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.UserInfo;
import com.ixvito.mtho2o.user.activity.fragment.EntrustListItemView;

/**
 * The kept state: the city and its formatting rules, the session, the estate search history, each
 * read back as a new start (init) reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStateTest {

	private final Gson gson = new Gson();
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		CityLocal.getInstance().init(context);
		UserLocal.getInstance().init(context);
		EstateSearchHistoryLocal.getInstance().init(context);
	}

	/**
	 * Stores two cities in the list but city info only for 28, so getCityInfo("29") stays null.
	 * login("28") then makes 28 current and is the step that tells listeners.
	 */
	private void putCurrentCity() {
		CityLocal local = CityLocal.getInstance();
		List<CityItem> cities = gson.fromJson("[{key:'28',title:'成都市'},{key:'29',title:'重庆市'}]",
				new TypeToken<List<CityItem>>() {}.getType());
		local.putCityList(cities);
		local.putCityInfo(gson.fromJson("{cityId:'28',cityName:'成都市',huxing:["
				+ "{option_VALUE:'1',option_DESC:'一室'},{option_VALUE:'2',option_DESC:'两室'},"
				+ "{option_VALUE:'3-4',option_DESC:'三四室'},{option_VALUE:'5-0',option_DESC:'五室以上'}]}", City.class));
		local.login("28");
	}

	@Test
	public void cityIsKeptAndLocatedByName() {
		final List<String> told = new ArrayList<String>();
		OnPropertyChangeListener listener = new OnPropertyChangeListener() {
			@Override
			public void onChange(String tag, Object source, Object data) {
				told.add(tag + ":" + data);
			}
		};
		CityLocal.getInstance().addListener(listener);
		putCurrentCity();
		CityLocal.getInstance().removeListener(listener);
		// Only login notifies, with tag city.login and the city id as data. Storing the list and
		// the info tells nothing.
		assertEquals("[city.login:28]", told.toString());

		// A re-init reads back the current id, its info and the two-city list.
		CityLocal.getInstance().init(context);
		CityLocal local = CityLocal.getInstance();
		assertEquals("28", local.getCurrent());
		assertEquals("成都市", local.getCurrentCity().getCityName());
		assertNull(local.getCityInfo("29"));
		assertEquals(2, local.getCityList().size());

		// The located id is looked up by matching the located name against the titles in the city
		// list: "重庆市" gives 29, while "北京市" matches nothing and gives null.
		assertNull(local.getLocatedCityId());
		local.setCurrentLocatedName("重庆市");
		assertEquals("29", local.getLocatedCityId());
		local.setCurrentLocatedName("北京市");
		assertNull(local.getLocatedCityId());
	}

	/**
	 * Returns the title, the price with its unit, and the second price with its unit, each pair
	 * joined by one space.
	 */
	private String[] renderEntrust(String json) {
		EntrustListItemView row = new EntrustListItemView(context);
		row.renderModel(gson.fromJson(json, M4OtoEntrustInfos.class));
		return new String[] { text(row, R.id.tv_title), text(row, R.id.tv_price) + " " + text(row, R.id.tv_unit),
				text(row, R.id.tv_price2) + " " + text(row, R.id.tv_unit2) };
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void entrustRowsShowPricesUnitsAreasAndTheCityLayouts() {
		putCurrentCity();

		// a home for sale: 万 as kept, the layout named by the city's option that holds the rooms
		String[] home = renderEntrust("{witQue:'101',dicName:'锦绣花园',propertyType:'ProType001',saleType:'S',"
				+ "salePrice:'125.50',builtArea:'89.50',roomCount:'4'}");
		assertEquals("锦绣花园  三四室  89.5㎡", home[0]);
		assertEquals("125.5 万", home[1]);

		// an office for sale and rent: the total rent shown per square metre and month
		String[] office = renderEntrust("{witQue:'101',dicName:'国际大厦',propertyType:'ProType002',saleType:'B',"
				+ "salePrice:'900',rentPrice:'9640',builtArea:'120.5'}");
		assertEquals("国际大厦  120.5㎡", office[0]);
		assertEquals("900 万", office[1]);
		assertEquals("80 元/㎡·月", office[2]);

		// A shop let for rent shows the total per month instead, and 3500.0 drops its fraction to
		// 3500.
		String[] shop = renderEntrust("{witQue:'101',dicName:'临街铺',propertyType:'ProType003',saleType:'R',"
				+ "rentPrice:'3500.0',builtArea:'60'}");
		assertEquals("3500 元/月", shop[1]);

		// Six rooms fall under option "5-0", whose 0 upper bound leaves the range open.
		assertEquals("锦绣花园  五室以上  89.5㎡", renderEntrust("{witQue:'101',dicName:'锦绣花园',"
				+ "propertyType:'ProType001',saleType:'R',rentPrice:'4000',builtArea:'89.5',roomCount:'6'}")[0]);
		// a city without that layout option: plain rooms
		CityLocal.getInstance().login("29");
		assertEquals("锦绣花园  2室  89.5㎡", renderEntrust("{witQue:'101',dicName:'锦绣花园',"
				+ "propertyType:'ProType001',saleType:'R',rentPrice:'4000',builtArea:'89.5',roomCount:'2'}")[0]);

		assertEquals("写字楼", CityLocal.getInstance().getPropertyType("ProType002"));
		assertEquals("商铺", CityLocal.getInstance().getPropertyType("ProType003"));
	}

	@Test
	public void sessionIsKeptAndListenersAreTold() {
		final List<String> told = new ArrayList<String>();
		OnPropertyChangeListener listener = new OnPropertyChangeListener() {
			@Override
			public void onChange(String tag, Object source, Object data) {
				told.add(tag);
			}
		};
		UserLocal local = UserLocal.getInstance();
		local.addListener(listener);
		assertNull(local.getCurrent());
		// With no session, the user id is an empty string, not null.
		assertEquals("", local.getCurrentUserId());

		User user = gson.fromJson("{userId:7,accessToken:'t7',displayName:'小王',sex:1}", User.class);
		M4GetOtoUserInfo detail = gson.fromJson("{userInfo:{userId:'7',mobile:'13800000007',displayName:'小王',sex:'1'}}",
				M4GetOtoUserInfo.class);
		// Stores the User and its detail and tells listeners user.login.
		local.login(user, detail);

		local.init(context);
		local.addListener(listener); // a new start forgets the listeners
		assertEquals("7", local.getCurrentUserId());
		assertEquals("t7", local.getUser().getAccessToken());
		assertEquals("13800000007", local.getUserDetail().getUserInfo().getMobile());

		UserInfo changed = local.getUserDetail().getUserInfo();
		changed.setDisplayName("王先生");
		// The changed UserInfo is stored and survives the next init. Listeners are told
		// user.update.
		local.updateUserIno(changed);
		local.init(context);
		local.addListener(listener);
		assertEquals("王先生", local.getUserDetail().getUserInfo().getDisplayName());

		// Logging out clears the user and the detail but keeps the last login name, which is the
		// detail's mobile rather than the display name.
		local.exit();
		local.init(context);
		assertNull(local.getCurrent());
		assertNull(local.getUserDetail());
		assertEquals("", local.getCurrentUserId());
		assertEquals("13800000007", local.getLastLoginName());

		local.removeListener(listener);
		local.login(user, detail);
		// After the last init no listener is added, so the second login reaches nobody. told holds
		// exactly one tag each for login, update and logout.
		assertEquals("[user.login, user.update, user.logout]", told.toString());
	}

	@Test
	public void pushRegistersWhileEnabled() {
		UserLocal local = UserLocal.getInstance();
		// Push starts enabled, and startPush gives a push user id.
		assertTrue(local.isPushEnabled());
		local.startPush();
		String pushUserId = local.getPushUserId();
		assertNotNull(pushUserId);

		// Disabling is kept across init and clears the push user id. Enabling again yields an id
		// different from the first one.
		local.setPushEnabled(false);
		local.init(context);
		assertFalse(local.isPushEnabled());
		assertNull(local.getPushUserId());

		local.setPushEnabled(true);
		assertNotNull(local.getPushUserId());
		assertFalse(pushUserId.equals(local.getPushUserId()));
	}

	@Test
	public void estateHistoryIsNewestFirstWithoutRepeatsOrLabels() {
		EstateSearchHistoryLocal local = EstateSearchHistoryLocal.getInstance();
		local.addEstateHsitory(estate("1", "锦绣花园"));
		local.addEstateHsitory(estate("2", "天府新城"));
		local.addEstateHsitory(estate(null, "自填小区"));
		local.addEstateHsitory(estate("1", "锦绣花园"));
		EstateItem label = estate(null, "搜索“abc”");
		label.setItemType("SEARCH_LABEL");
		local.addEstateHsitory(label);

		local.init(context);
		// The second add of id 1 moves it to the front instead of adding a copy. The entry without
		// an id is kept, and the SEARCH_LABEL item is not stored, so the newest-first order is
		// 锦绣花园, 自填小区, 天府新城.
		assertEquals("[锦绣花园, 自填小区, 天府新城]", names(local.getEstateHistory()));

		// Clearing is stored too, so the reloaded list is empty.
		local.cleanHistory();
		local.init(context);
		assertTrue(local.getEstateHistory().isEmpty());
	}

	private EstateItem estate(String id, String name) {
		EstateItem item = new EstateItem();
		item.setESTATE_ID(id);
		item.setESTATE_NAME(name);
		return item;
	}

	private String names(List<EstateItem> items) {
		List<String> names = new ArrayList<String>();
		for (EstateItem item : items) {
			names.add(item.getESTATE_NAME());
		}
		return names.toString();
	}
}
