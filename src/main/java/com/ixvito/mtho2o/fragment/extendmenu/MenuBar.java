package com.ixvito.mtho2o.fragment.extendmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.fragment.extendmenu.adpter.OnSelectListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filter bar: one tab per menu. Tapping a tab drops its option list below the anchor (tapping it
 * again closes it). A menu added with sub-menus shows, for the row tapped, the row's "submenu"
 * list beside it. Picking an option closes the list and reports (tab, row, sub column or -1,
 * option) to the OnSelectListener. Options are Maps with "label" and "data", plus "submenu".
 * The list doesn't take Back itself: the screen passes it on through onPressBack.
 */
public class MenuBar extends LinearLayout {

	private static final String UNLIMITED_OPTION = "UNLIMITED_OPTION";

	private List<Tab> tabs = new ArrayList<Tab>();
	private OnSelectListener extOnSelectListener;
	private MenuDismissListener dismissListener;
	private View anchor;

	private PopupWindow popupWindow;
	private ListView lvMenu;
	private ListView lvSubMenu;
	private OptionAdapter menuAdapter = new OptionAdapter();
	private OptionAdapter subMenuAdapter = new OptionAdapter();
	private int openedIndex = -1;
	private int browsedRow = -1;

	public MenuBar(Context context) {
		super(context);
		initViews(context);
	}

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public MenuBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(HORIZONTAL);
		View content = LayoutInflater.from(context).inflate(R.layout.widget_menu_popup, null);
		lvMenu = (ListView) content.findViewById(R.id.lv_menu);
		lvSubMenu = (ListView) content.findViewById(R.id.lv_submenu);
		lvMenu.setAdapter(menuAdapter);
		lvSubMenu.setAdapter(subMenuAdapter);
		lvMenu.setOnItemClickListener(onMenuClick);
		lvSubMenu.setOnItemClickListener(onSubMenuClick);

		popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.widget_background)));
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				openedIndex = -1;
				markOpenedTab();
				if (dismissListener != null) {
					dismissListener.dismiss();
				}
			}
		});
	}

	public void setExtOnSelectListener(OnSelectListener extOnSelectListener) {
		this.extOnSelectListener = extOnSelectListener;
	}

	public void setDismissListener(MenuDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	/**
	 * The option list opens below this view (below the bar itself when none is set).
	 */
	public void setAnchor(View anchor) {
		this.anchor = anchor;
	}

	public void addMenuItem(String label, List<Map> items, boolean hasSubmenu, boolean showSelection) {
		addMenuItem(label, items, hasSubmenu, showSelection, 0);
	}

	/**
	 * @param hasSubmenu    rows with a "submenu" list open it instead of being picked
	 * @param showSelection the tab shows the picked option instead of its label
	 * @param selectedIndex the row selected at first
	 */
	public void addMenuItem(String label, List<Map> items, boolean hasSubmenu, boolean showSelection,
			int selectedIndex) {
		Tab tab = new Tab();
		tab.label = label;
		tab.items = items;
		tab.hasSubmenu = hasSubmenu;
		tab.showSelection = showSelection;
		tab.row = selectedIndex;
		tab.view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.widget_menu_tab, this, false);
		tab.view.setText(label);
		final int index = tabs.size();
		tab.view.setTag(index);
		tab.view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (openedIndex == index) {
					closeMenu();
				} else {
					openMenu(index);
				}
			}
		});
		tabs.add(tab);
		addView(tab.view, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * Replaces a tab's label and options; the selection goes back to the first row.
	 */
	public void updateMenuItem(int index, String label, List<Map> items, boolean showSelection) {
		Tab tab = tabs.get(index);
		tab.label = label;
		tab.items = items;
		tab.showSelection = showSelection;
		tab.row = 0;
		tab.subs.clear();
		tab.view.setText(label);
		if (openedIndex == index) {
			showOptions(tab);
		}
	}

	/**
	 * Removes every tab.
	 */
	public void reset() {
		closeMenu();
		tabs.clear();
		removeAllViews();
	}

	public void setSelectedItem(int index, int row, int subColumn) {
		setSelectedItem(index, row, subColumn, false);
	}

	/**
	 * Marks a row of a tab, and the column of that row's sub-menu (-1 for none). Each row keeps its
	 * own column. No listener is told.
	 *
	 * @param showOnTab the tab also shows the marked option
	 */
	public void setSelectedItem(int index, int row, int subColumn, boolean showOnTab) {
		Tab tab = tabs.get(index);
		tab.row = row;
		tab.subs.put(row, subColumn);
		if (showOnTab) {
			showSelectionOnTab(tab);
		}
		if (openedIndex == index) {
			showOptions(tab);
		}
	}

	/**
	 * @return true when an open option list was closed
	 */
	public boolean onPressBack() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}
		return false;
	}

	private void openMenu(int index) {
		openedIndex = index;
		showOptions(tabs.get(index));
		markOpenedTab();
		if (!popupWindow.isShowing()) {
			popupWindow.showAsDropDown(anchor != null ? anchor : this);
			if (dismissListener != null) {
				dismissListener.show();
			}
		}
	}

	private void closeMenu() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private void markOpenedTab() {
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).view.setSelected(i == openedIndex);
		}
	}

	private void showOptions(Tab tab) {
		browsedRow = tab.row;
		menuAdapter.setItems(tab.items, tab.row);
		if (tab.hasSubmenu) {
			lvSubMenu.setVisibility(View.VISIBLE);
			showSubOptions(tab, tab.row);
		} else {
			lvSubMenu.setVisibility(View.GONE);
		}
	}

	private void showSubOptions(Tab tab, int row) {
		List<Map> subItems = null;
		if (row >= 0 && row < tab.items.size()) {
			subItems = (List<Map>) tab.items.get(row).get("submenu");
		}
		subMenuAdapter.setItems(subItems, tab.subs.get(row, -1));
	}

	private void showSelectionOnTab(Tab tab) {
		Map item = tab.items.get(tab.row);
		int subColumn = tab.subs.get(tab.row, -1);
		List<Map> subItems = tab.hasSubmenu ? (List<Map>) item.get("submenu") : null;
		String text;
		if (subItems != null && subColumn > -1 && subColumn < subItems.size()) {
			Map subItem = subItems.get(subColumn);
			// "unlimited" inside a sub-menu stands for the whole row
			text = (String) (UNLIMITED_OPTION.equals(subItem.get("data")) ? item.get("label") : subItem.get("label"));
		} else {
			text = UNLIMITED_OPTION.equals(item.get("data")) ? tab.label : (String) item.get("label");
		}
		tab.view.setText(text);
	}

	private void select(int row, int subColumn, Map item) {
		int index = openedIndex;
		Tab tab = tabs.get(index);
		tab.row = row;
		tab.subs.put(row, subColumn);
		if (tab.showSelection) {
			showSelectionOnTab(tab);
		}
		closeMenu();
		if (extOnSelectListener != null) {
			extOnSelectListener.onSelected(index, row, subColumn, item);
		}
	}

	private AdapterView.OnItemClickListener onMenuClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Tab tab = tabs.get(openedIndex);
			Map item = tab.items.get(position);
			if (tab.hasSubmenu && item.get("submenu") != null) {
				browsedRow = position;
				menuAdapter.setItems(tab.items, position);
				showSubOptions(tab, position);
			} else {
				select(position, -1, item);
			}
		}
	};

	private AdapterView.OnItemClickListener onSubMenuClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			select(browsedRow, position, (Map) subMenuAdapter.getItem(position));
		}
	};

	private static class Tab {
		String label;
		List<Map> items;
		boolean hasSubmenu;
		boolean showSelection;
		int row;
		// sub-menu column per row, -1 when none
		SparseIntArray subs = new SparseIntArray();
		TextView view;
	}

	private static class OptionAdapter extends BaseAdapter {
		private List<Map> items;
		private int selected = -1;

		void setItems(List<Map> items, int selected) {
			this.items = items;
			this.selected = selected;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_menu_option, parent, false);
			}
			TextView tv = (TextView) convertView;
			tv.setText((String) items.get(position).get("label"));
			tv.setSelected(position == selected);
			tv.setTextColor(parent.getResources().getColor(
					position == selected ? R.color.widget_highlight : R.color.widget_text));
			return convertView;
		}
	}
}
