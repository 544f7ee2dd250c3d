/*
 * Binds PropertyRec items to reusable property rows, filling in a picture, a name, an info line
 * and a price line, then marks the selected row. For sale type "N" the info line is left empty and
 * the price is either a zero-price text or the price with an average-price unit. Any other type
 * builds the info line from CityLocal's area, a layout for living types and the district, and
 * builds the price and its unit through CityLocal. setSelectedIndex refreshes the list so the new
 * selection is drawn, while setSelectable(false) hides the mark but keeps the index.
 */
package com.ixvito.mtho2o.fragment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.favorite.PropertyRec;
import com.ixvito.mtho2o.local.CityLocal;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of kept listings and new homes (PropertyRec): picture, name, layout, area, district and
 * price. When selectable, the row at the selected index is marked.
 */
public class PropertySelectionListAdapter extends AbstractListAdapter<PropertyRec> {

	private boolean selectable = true;
	/**
	 * -1 means no row is selected, because no position equals it.
	 */
	private int selectedIndex = -1;

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	protected View createOrUpdateView(int position, View convertView, PropertyRec obj, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_property_item, parent, false);
		}
		CityLocal city = CityLocal.getInstance();
		ImageLoader.load(parent.getContext(), obj.getPic(), (ImageView) convertView.findViewById(R.id.iv_property_pic),
				R.drawable.placeholder);
		((TextView) convertView.findViewById(R.id.tv_property_name)).setText(obj.getDicName());
		String price;
		if ("N".equals(obj.getSaleType())) {
			((TextView) convertView.findViewById(R.id.tv_property_info)).setText(null);
			// An empty or null price gives an empty line and "0" gives the zero-price text. Any
			// other value gets the average-price unit, so "12000" becomes 12000 followed by that
			// unit.
			price = StringUtils.isEmpty(obj.getPrice()) ? "" : "0".equals(obj.getPrice())
					? parent.getResources().getString(R.string.property_new_zero_price)
					: obj.getPrice() + parent.getResources().getString(R.string.widget_average_price_unit);
		} else {
			String info = city.getBuiltArea(obj.getBuiltArea());
			if (city.isLiveProperty(obj.getPropertyType())) {
				// The room layout is added in front only for living property types; other types
				// show the area alone before the district.
				info = city.getHouseLayout(obj.getRoomCount()) + " " + info;
			}
			if (!StringUtils.isEmpty(obj.getDistrictName())) {
				info = info + " " + obj.getDistrictName();
			}
			((TextView) convertView.findViewById(R.id.tv_property_info)).setText(info.trim());
			price = city.getPrice(obj.getPropertyType(), obj.getSaleType(), obj.getPrice(), obj.getBuiltArea())
					+ city.getPropertyUnit(obj.getPropertyType(), obj.getSaleType());
		}
		((TextView) convertView.findViewById(R.id.tv_property_price)).setText(price);
		boolean selected = selectable && position == selectedIndex;
		convertView.setSelected(selected);
		// The background is set on every call, in both cases, because convertView may be a
		// recycled row that was selected earlier.
		convertView.setBackgroundColor(parent.getResources().getColor(
				selected ? R.color.widget_line : R.color.widget_background));
		return convertView;
	}
}
