/*
 * Robolectric tests of the app's SQLite helpers: browse and call history checked through the
 * screens that list them, favorites keyed by user, property and sale type, the record made from a
 * saved-property item, and the shake times kept by AppointmentDbHelper. loginAs makes a user
 * current before a screen is built, since those screens list only that user's rows, and rowTexts
 * idles the main looper so the list's children exist before they are read.
 */
package com.ixvito.mtho2o.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixvito.mtho2o.appointment.db.AppointmentDbHelper;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.call.CallHistoryDbHelper;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.M4MySavePropItem;
import com.ixvito.mtho2o.user.activity.my.BrowseHistoryActivity;
import com.ixvito.mtho2o.user.activity.my.MydailHistoryActivity;

/**
 * The SQLite stores: rows per user, newest first, as the history screens show them, removed and
 * cleared; the shake times.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageDbTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private PropertyRec rec(String userId, String propId, String saleType) {
		PropertyRec rec = new PropertyRec();
		rec.setUserId(userId);
		rec.setPropId(propId);
		rec.setSaleType(saleType);
		// Sale type N carries no property type, matching what fromMySavePro produces for new
		// homes.
		rec.setPropertyType("N".equals(saleType) ? null : "ProType001");
		rec.setDicName("房" + propId);
		return rec;
	}

	private String props(List<PropertyRec> list) {
		List<String> props = new ArrayList<String>();
		for (PropertyRec rec : list) {
			props.add(rec.getPropId() + rec.getSaleType());
		}
		return props.toString();
	}

	private void loginAs(String userId) {
		Gson gson = new Gson();
		UserLocal.getInstance().init(context);
		// Gson parses these unquoted keys leniently; only the user id and a mobile number are set.
		UserLocal.getInstance().login(gson.fromJson("{userId:" + userId + "}", User.class),
				gson.fromJson("{userInfo:{mobile:'13800000000'}}", M4GetOtoUserInfo.class));
	}

	private List<String> rowTexts(ListView list, int textId) {
		// The list creates its rows in posted layout work, so the main looper is idled before the
		// children are counted.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	@Test
	public void browseHistoryShowsTheUsersViewsNewestFirst() {
		loginAs("7");
		HistoryDbHelper helper = new HistoryDbHelper(context);
		helper.insert(rec("7", "a", "S"));
		helper.insert(rec("7", "b", "R"));
		helper.insert(rec("8", "c", "S"));
		// Viewing a again after b moves it to the front rather than adding a second row, and user
		// 8's row never shows on user 7's screen, so the list reads p, a, b.
		helper.insert(rec("7", "a", "S"));
		helper.insert(rec("7", "p", "N"));
		helper.close();

		BrowseHistoryActivity screen = Robolectric.buildActivity(BrowseHistoryActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(com.ixvito.mtho2o.R.id.lv_content);
		assertEquals("[房p, 房a, 房b]", rowTexts(list, R.id.tv_property_name).toString());

		helper = new HistoryDbHelper(context);
		assertEquals("[cS]", props(helper.findAll("8")));
		// clearAll empties every user's history, not just one user's.
		helper.clearAll();
		assertTrue(helper.findAll("7").isEmpty());
		assertTrue(helper.findAll("8").isEmpty());
		helper.close();
	}

	@Test
	public void favoritesPerUserAndSaleType() {
		FavoriteDbHelper helper = new FavoriteDbHelper(context);
		helper.insert(rec("7", "a", "S"));
		helper.insert(rec("7", "p", "N"));
		helper.insert(rec("8", "a", "S"));
		assertTrue(helper.isFavorite("7", "a", "S"));
		// Sale type is part of the key: a saved as S is not a favorite as R.
		assertFalse(helper.isFavorite("7", "a", "R"));

		helper.remove("7", "a", "S");
		helper.remove("7", "p", "N");
		// A reopened helper still shows both removals, and user 8's identical row is untouched.
		helper.close();
		helper = new FavoriteDbHelper(context);
		assertFalse(helper.isFavorite("7", "a", "S"));
		assertFalse(helper.isFavorite("7", "p", "N"));
		assertTrue(helper.isFavorite("8", "a", "S"));
		helper.close();
	}

	@Test
	public void savedPropertyBecomesARecord() {
		Gson gson = new Gson();
		// propType 1 becomes sale type N, and the property type is dropped even though the item
		// has one.
		PropertyRec home = PropertyRec.fromMySavePro("7", gson.fromJson("{objId:'L1',propType:'1',propertyType:'ProType001',"
				+ "cityId:'28',dicName:'新盘',salePrice:'12000'}", M4MySavePropItem.class));
		assertEquals(null, home.getPropertyType());
		assertEquals("N", home.getSaleType());
		assertEquals("L1", home.getPropId());

		PropertyRec rent = PropertyRec.fromMySavePro("7", gson.fromJson("{objId:'P2',propType:'2',propertyType:'ProType001',"
				+ "saleType:'R',cityId:'28',dicName:'小区',salePrice:'100',rentPrice:'2500'}", M4MySavePropItem.class));
		assertEquals("ProType001", rent.getPropertyType());
		// For a rental the rent price, not the sale price, becomes the record's price.
		assertEquals("2500", rent.getPrice());
		assertEquals("7", rent.getUserId());
	}

	private CallHistory call(String userId, String name) {
		CallHistory history = new CallHistory();
		history.setUserId(userId);
		history.setDistrictName(name);
		history.setPhoneNum("138");
		return history;
	}

	@Test
	public void callHistoryShowsTheUsersCallsNewestFirstAndDeletes() {
		loginAs("7");
		CallHistoryDbHelper helper = new CallHistoryDbHelper(context);
		helper.insert(call("7", "张"));
		helper.insert(call("7", "李"));
		helper.insert(call("8", "王"));
		helper.insert(call("7", "赵"));
		helper.close();

		MydailHistoryActivity screen = Robolectric.buildActivity(MydailHistoryActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listview);
		assertEquals("[赵, 李, 张]", rowTexts(list, R.id.tv_name).toString());

		// Deleting the middle row on the screen takes it out of the list at once, leaving the
		// other two in order.
		list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		assertEquals("[赵, 张]", rowTexts(list, R.id.tv_name).toString());

		helper = new CallHistoryDbHelper(context);
		// clear works per user, so user 8's call stays.
		helper.clear("7");
		assertTrue(helper.listHistorys("7").isEmpty());
		assertEquals("王", helper.listHistorys("8").get(0).getDistrictName());
		helper.close();
	}

	@Test
	public void shakeTimeAfterClose() throws Exception {
		AppointmentDbHelper helper = new AppointmentDbHelper(context);
		// -1 means there is no row for that user and id pair.
		assertEquals(-1, helper.getLastSharkeTime("7", "100"));
		helper.close();

		long before = System.currentTimeMillis();
		helper.insert("7", "100");
		long first = helper.getLastSharkeTime("7", "100");
		assertTrue(first >= before);
		assertEquals(-1, helper.getLastSharkeTime("8", "100"));
		assertEquals(-1, helper.getLastSharkeTime("7", "101"));

		// The short sleep makes the update's time strictly later than the insert's; the change
		// made through a second helper is seen by the first, still open.
		Thread.sleep(5);
		AppointmentDbHelper other = new AppointmentDbHelper(context);
		other.updateLastSharke("7", "100");
		other.close();
		assertTrue(helper.getLastSharkeTime("7", "100") > first);

		// clear removes the pair, so the lookup is back to -1.
		helper.clear("7", "100");
		assertEquals(-1, helper.getLastSharkeTime("7", "100"));
		helper.close();
	}
}
