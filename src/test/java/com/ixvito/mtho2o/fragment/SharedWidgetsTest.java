/*
 * Builds a MenuBar the way the house search screen does, through SearchHouseMenuHandler and a City
 * parsed from JSON, then taps through its popups. The listener stores each pick in picked as tab,
 * row, sub-row and data, so each step can check both what was reported and what the tab then
 * shows. The helpers find the popup through the application shadow's latest PopupWindow, so only
 * the popup opened last can be reached. Lists are read through their adapters, whose items are
 * maps holding a label key.
 */
package com.ixvito.mtho2o.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.fragment.extendmenu.MenuBar;
import com.ixvito.mtho2o.fragment.extendmenu.adpter.OnSelectListener;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.SubArea;
import com.ixvito.mtho2o.user.activity.house.SearchHouseMenuHandler;

/**
 * The shared views as the screens wire them: the search filter bar built by SearchHouseMenuHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest {

	/**
	 * Area a1 has one sub-area and a2 has none. There are two price bands and one option each for
	 * layout, built area, sort key and tag.
	 */
	private static final String CITY = "{cityId:'28',area:[{areaId:'a1',areaName:'锦江',subArea:[{subAreaId:'s1',subAreaName:'春熙路'}]},"
			+ "{areaId:'a2',areaName:'青羊',subArea:[]}],"
			+ "spriceArea:[{option_DESC:'100-200万',option_VALUE:'100-200'},{option_DESC:'200万以上',option_VALUE:'200-0'}],"
			+ "huxing:[{option_DESC:'两室',option_VALUE:'2'}],builtArea:[{option_DESC:'50-90㎡',option_VALUE:'50-90'}],"
			+ "saleSortKey:[{option_DESC:'总价从低到高',option_VALUE:'Priceasc'}],tag:[{option_DESC:'满五年',option_VALUE:'T5'}]}";

	/**
	 * Each entry holds the tab tag, row, sub-row and the item's data value, in that order, so
	 * Arrays.toString gives a comparable string.
	 */
	private final List<Object[]> picked = new ArrayList<Object[]>();

	private PopupWindow latestPopup() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Clicking the tab's child view opens its popup. The main list is then taken from that popup,
	 * which must be showing.
	 */
	private ListView open(MenuBar bar, int tab) {
		bar.getChildAt(tab).performClick();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView().findViewById(R.id.lv_menu);
	}

	private ListView subList() {
		return (ListView) latestPopup().getContentView().findViewById(R.id.lv_submenu);
	}

	private void tap(ListView lv, int position) {
		// The row view comes from the adapter, so the click goes through the same view the list
		// would show. Position also serves as the item id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	private String label(ListView lv, int position) {
		return (String) ((Map) lv.getAdapter().getItem(position)).get("label");
	}

	private String tab(MenuBar bar, int tab) {
		return ((TextView) bar.getChildAt(tab)).getText().toString();
	}

	@Test
	public void menuBarPicksSearchHouseOptions() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MenuBar bar = new MenuBar(activity);
		activity.setContentView(bar);
		bar.setExtOnSelectListener(new OnSelectListener() {
			@Override
			public void onSelected(int viewTag, int position, int subPosition, Map item) {
				picked.add(new Object[] { viewTag, position, subPosition, item.get("data") });
			}
		});
		City city = new Gson().fromJson(CITY, City.class);
		SearchHouseMenuHandler handler = new SearchHouseMenuHandler(bar, activity, city);
		// Refreshing for ProType001 and saleType S gives four tabs, with price at index 1.
		handler.refreshView("ProType001", "S", false, city);
		assertEquals(4, bar.getChildCount());
		assertEquals("售价", tab(bar, 1));

		// price: a band is picked, shown on the tab, and "不限" gives the tab its label back
		ListView menu = open(bar, 1);
		// Three rows: the unlimited row at 0, then the two price bands, so band "100-200万" sits at
		// row 1.
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals("100-200万", label(menu, 1));
		tap(menu, 1);
		assertFalse(latestPopup().isShowing());
		// A one-level list reports sub-row -1 and the band's option value as data. The popup
		// closes and the tab takes the band's text.
		assertEquals("[1, 1, -1, 100-200]", Arrays.toString(picked.get(0)));
		assertEquals("100-200万", tab(bar, 1));
		tap(open(bar, 1), 0);
		// Row 0 reports the UNLIMITED_OPTION value and puts the tab's own label back.
		assertEquals("[1, 0, -1, UNLIMITED_OPTION]", Arrays.toString(picked.get(1)));
		assertEquals("售价", tab(bar, 1));

		// area: a row with sub-areas opens them instead of being picked
		menu = open(bar, 0);
		// Row 1 is area a1, which has a sub-area, so the tap opens the sub-list and adds nothing
		// to picked.
		tap(menu, 1);
		assertEquals(2, picked.size());
		ListView sub = subList();
		assertEquals(View.VISIBLE, sub.getVisibility());
		assertEquals("春熙路", label(sub, 1));
		tap(sub, 1);
		assertEquals(0, picked.get(2)[0]);
		assertEquals(1, picked.get(2)[1]);
		assertEquals(1, picked.get(2)[2]);
		// A sub-row pick reports the SubArea object itself as data, and the tab shows the
		// sub-area's name.
		assertEquals("s1", ((SubArea) picked.get(2)[3]).getSubAreaId());
		assertEquals("春熙路", tab(bar, 0));

		// more: the order list starts with the default order; the tab keeps its label
		menu = open(bar, 3);
		assertEquals("排序", label(menu, 1));
		tap(menu, 1);
		assertEquals("默认排序", label(subList(), 0));
		tap(subList(), 1);
		assertEquals("[3, 1, 1, Priceasc]", Arrays.toString(picked.get(3)));
		assertEquals("更多", tab(bar, 3));

		// an incoming price is shown on the price tab; Back closes an open list first
		handler.setPriceSelection("ProType001", "S", 1);
		assertEquals("200万以上", tab(bar, 1));
		open(bar, 2);
		// Back returns true while it closes an open popup and false once none is open. Neither
		// this nor setPriceSelection adds a pick.
		assertTrue(bar.onPressBack());
		assertFalse(latestPopup().isShowing());
		assertFalse(bar.onPressBack());
		assertEquals(4, picked.size());
	}
}
