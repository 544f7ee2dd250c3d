package com.ixvito.mtho2o.fragment.extendmenu.adpter;

import java.util.Map;

/**
 * Told which option of a MenuBar was picked.
 */
public interface OnSelectListener {

	/**
	 * @param viewTag     index of the menu (tab) in the bar
	 * @param position    row of the option list
	 * @param subPosition column in the row's sub-menu, -1 when the row itself was picked
	 * @param item        the picked option ("label", "data", ...)
	 */
	void onSelected(int viewTag, int position, int subPosition, Map item);
}
