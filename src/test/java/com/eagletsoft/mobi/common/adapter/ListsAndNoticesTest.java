/*
 * Robolectric tests of three shared helpers as the screens use them: PageManager's page counting
 * and its survival through a saved Bundle, a list adapter's data handling as a ListView sees it,
 * and ActivityManager's change notices to registered listeners. The notice test works on the
 * ActivityManager singleton itself.
 */
package com.eagletsoft.mobi.common.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.google.gson.Gson;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.model.crmprop.PropViewItem;
import com.ixvito.mtho2o.user.activity.adapter.PropertyPropViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListsAndNoticesTest {

	@Test
	public void pagesAreAskedOneAfterAnotherUntilTheLast() {
		PageManager pm = new PageManager();
		// Before any page is recorded, next() asks for page 1 and repeated calls do not advance
		// it; only current() moves the counter.
		assertEquals(1, pm.next());
		assertEquals(1, pm.next());
		assertTrue(pm.hasNext());

		// 25 rows in pages of 10, recorded as PropertyListActivity does
		assertEquals(10, pm.getSize());
		// Trace with 25 rows and size 10: after page 1 next() is 2 and more follow, after page 2
		// more still follow, and after page 3 the thirty rows cover 25, so hasNext() is false.
		pm.current(pm.next(), 25);
		assertEquals(2, pm.next());
		assertTrue(pm.hasNext());
		pm.current(pm.next(), 25);
		assertTrue(pm.hasNext());
		pm.current(pm.next(), 25);
		assertEquals(3, pm.getPage());
		assertFalse(pm.hasNext());

		// kept across recreation as screens save it
		pm = new PageManager();
		// The boolean form records page 1 and says more follow; the state goes through a real
		// Parcel to show both the page and that flag survive recreation.
		pm.current(pm.next(), true);
		Bundle state = new Bundle();
		state.putSerializable("pm", pm);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		PageManager restored = (PageManager) parcel.readBundle(getClass().getClassLoader()).getSerializable("pm");
		assertEquals(2, restored.next());
		assertEquals(1, restored.getPage());
		// false marks this as the last page, so hasNext() turns false.
		restored.current(restored.next(), false);
		assertFalse(restored.hasNext());
	}

	@Test
	public void listAdapterShowsItsDataChanges() {
		ListView listView = new ListView(RuntimeEnvironment.getApplication());
		PropertyPropViewAdapter adapter = new PropertyPropViewAdapter();
		listView.setAdapter(adapter);

		List<PropViewItem> shown = new ArrayList<PropViewItem>();
		shown.add(visit("王强"));
		// setData keeps the caller's list: the item added to it afterwards shows up once
		// notifyDataSetChanged runs, giving two rows.
		adapter.setData(shown);
		shown.add(visit("李娜"));
		adapter.notifyDataSetChanged();
		assertEquals(2, listView.getCount());
		assertEquals("李娜", name(adapter.getView(1, null, listView)));

		List<PropViewItem> copied = new ArrayList<PropViewItem>(shown);
		// replace takes its own copy: clearing the passed list leaves the rows in place, and
		// append adds a third without growing the earlier list, which stays at two.
		adapter.replace(copied);
		copied.clear();
		adapter.append(visit("赵敏"));
		adapter.notifyDataSetChanged();
		assertEquals(3, listView.getCount());
		assertEquals(2, shown.size());
		assertSame(adapter.getItem(2), listView.getItemAtPosition(2));
		// Passing this row back as convertView returns the same view refilled with position 2's
		// data.
		View row = adapter.getView(0, null, listView);
		assertSame(row, adapter.getView(2, row, listView));
		assertEquals("赵敏", name(row));
	}

	@Test
	public void noticesReachTheListenersStillRegistered() {
		final List<String> heard = new ArrayList<String>();
		final ActivityManager manager = ActivityManager.getInstance();
		OnPropertyChangeListener once = new OnPropertyChangeListener() {
			@Override
			public void onChange(String tag, Object source, Object data) {
				heard.add("once " + tag + " " + data);
				// Removing itself inside onChange does not disturb the notice being delivered: the
				// other listener still hears it, and this one hears nothing afterwards.
				manager.removeListener(this);
			}
		};
		OnPropertyChangeListener screen = new OnPropertyChangeListener() {
			@Override
			public void onChange(String tag, Object source, Object data) {
				// The source handed to every listener is the manager itself.
				assertSame(manager, source);
				heard.add("screen " + tag + " " + data);
			}
		};
		manager.addListener(once);
		manager.addListener(screen);
		// Adding the same listener twice still gives one call per notice, as the expected list
		// shows.
		manager.addListener(screen);

		manager.notifyDataChange("ENTRUST_DETAIL_CHANGE", null);
		manager.notifyDataChange("APPOINTMENT_DATA_CHANGE", "7");
		// After removal the third notice reaches nobody, so three entries are expected in all.
		manager.removeListener(screen);
		manager.notifyDataChange("ENTRUST_DETAIL_CHANGE", null);

		List<String> expected = new ArrayList<String>();
		expected.add("once ENTRUST_DETAIL_CHANGE null");
		expected.add("screen ENTRUST_DETAIL_CHANGE null");
		expected.add("screen APPOINTMENT_DATA_CHANGE 7");
		assertEquals(expected, heard);
	}

	private PropViewItem visit(String agent) {
		return new Gson().fromJson("{\"viewDate\":\"2015-03-07\",\"viewAgentName\":\"" + agent + "\"}", PropViewItem.class);
	}

	private String name(View row) {
		return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
	}
}
