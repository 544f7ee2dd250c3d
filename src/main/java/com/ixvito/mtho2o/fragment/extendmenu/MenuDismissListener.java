package com.ixvito.mtho2o.fragment.extendmenu;

/**
 * Told when a MenuBar opens and closes its option list.
 */
public interface MenuDismissListener {

	void show();

	void dismiss();
}
