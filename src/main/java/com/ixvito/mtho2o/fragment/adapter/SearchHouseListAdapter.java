/*
 * Binds CrmPropItem search results to reusable listing rows. One sale type and one property type
 * apply to the whole list rather than to each item. The property type decides whether the room
 * layout is shown, and the sale type decides which price field is read and which unit CityLocal
 * adds. Tags appear only for living property types with sale type "S".
 */
package com.ixvito.mtho2o.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.R;
import com.ixvito.mtho2o.fragment.TextTagView;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.crmprop.CrmPropItem;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * Rows of listings found by a search: picture, name, layout (homes) and area, district and zone,
 * the sale or rent price as the search asks for it, and the tags of homes for sale.
 */
public class SearchHouseListAdapter extends AbstractListAdapter<CrmPropItem> {

	private Context context;
	private String saleType;
	private String propertyType;

	public SearchHouseListAdapter(Context context, List<CrmPropItem> items, String saleType, String propertyType) {
		this.context = context;
		this.saleType = saleType;
		this.propertyType = propertyType;
		setData(items);
	}

	/**
	 * This setter doesn't refresh the list itself; only rows bound afterwards use the new sale
	 * type.
	 */
	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	@Override
	protected View createOrUpdateView(int position, View convertView, CrmPropItem obj, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.widget_search_house_item, parent, false);
		}
		CityLocal city = CityLocal.getInstance();
		boolean live = city.isLiveProperty(propertyType);
		ImageLoader.load(context, obj.getPicPath(), (ImageView) convertView.findViewById(R.id.iv_house_pic),
				R.drawable.placeholder);
		((TextView) convertView.findViewById(R.id.tv_house_name)).setText(obj.getDicName());

		String info = city.getBuiltArea(obj.getBuiltArea());
		if (live) {
			info = city.getHouseLayout(obj.getRoomCount()) + " " + info;
		}
		((TextView) convertView.findViewById(R.id.tv_house_info)).setText(info.trim());
		// defaultString turns null into an empty string, and trim drops the extra space. A missing
		// district or zone therefore leaves just the other name, and if both are missing the text
		// is empty.
		String district = (StringUtils.defaultString(obj.getDistrictName()) + " "
				+ StringUtils.defaultString(obj.getZoneName())).trim();
		((TextView) convertView.findViewById(R.id.tv_house_district)).setText(district);

		// Any sale type other than "S" reads the rent price.
		String price = "S".equals(saleType) ? obj.getSalePrice() : obj.getRentPrice();
		((TextView) convertView.findViewById(R.id.tv_house_price)).setText(
				city.getPrice(propertyType, saleType, price, obj.getBuiltArea())
						+ city.getPropertyUnit(propertyType, saleType));

		TextTagView tags = (TextTagView) convertView.findViewById(R.id.ttv_house_tags);
		// On other rows the tag strip is hidden, and refreshModel clears old tags itself, so a
		// recycled row never shows another listing's tags.
		if (live && "S".equals(saleType)) {
			tags.setVisibility(View.VISIBLE);
			tags.refreshModel(obj.getOnlyHousing(), obj.getIsFiveYear(), obj.getDegreeHousing(), obj.getUnsecured());
		} else {
			tags.setVisibility(View.GONE);
		}
		return convertView;
	}
}
