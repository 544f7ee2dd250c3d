/*
 * Renders one saved property as a list row whose delete button reports the row position through a
 * listener set by the owner. updateView is the entry point: it stores the item, tags the delete
 * button, loads the picture, then fills the title, address, tags and price in turn. Most branches
 * depend on the prop type. Type "1" hides the address, leaves layout and area out of the title and
 * shows a grouped sale price. Other types use CityLocal to format layout, area, price and unit.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.fragment.scrollview.ListItemDelete;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.fragment.TextTagView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.user.M4MySavePropItem;

import java.text.DecimalFormat;

public class MySavePropItemView extends ListItemDelete {
	private TextView tv_title;// 小区名称
	private TextView zone_title;// 子区域
	private TextView district_title;// 区域
	private TextView tvState;
	private TextTagView tagLayout;// 搜索条件标识
	private TextView amountTitle; 
	private TextView amountLable;
	private ImageView ivPic;
	private Button btnDelete;

	private View.OnClickListener onClickListener;
	private Context mContext;
	private M4MySavePropItem  data;

	public MySavePropItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	public MySavePropItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public MySavePropItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MySavePropItemView(Context context) {
		super(context);
		initView(context);
	}

	public OnClickListener getOnClickListener() {
		return onClickListener;
	}

	/**
	 * Stores the listener instead of attaching it to the whole row; updateView attaches it to the
	 * delete button, so it must be set before updateView runs.
	 */
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	private void initView(Context context) {
		mContext = context;
		
		LayoutInflater.from(context).inflate(R.layout.item_my_save_prop_content,
				this, true);

		tv_title = (TextView) findViewById(R.id.tv_title);
		zone_title = (TextView) findViewById(R.id.zone_title);
		district_title = (TextView) findViewById(R.id.district_title);
		tvState = (TextView)findViewById(R.id.tv_state);
		tagLayout = (TextTagView) findViewById(R.id.tag_layout);
		zone_title = (TextView) findViewById(R.id.zone_title);
		amountTitle = (TextView) findViewById(R.id.amount_title);
		amountLable = (TextView) findViewById(R.id.amount_label);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnDelete = (Button)findViewById(R.id.btn_delete);
	}

	public void updateView(int position, M4MySavePropItem item) {
		data = item;
		
		// The position tag lets one shared listener tell which row's delete button was pressed.
		btnDelete.setTag(position);
		btnDelete.setOnClickListener(onClickListener);

		ImageLoader.load(mContext, item .getPicPath(), ivPic, R.drawable.placeholder);
		updateHouseName(item);
		updateAddress(item);
		updateTag(item);
		updateAmount(item);
	}

	protected void updateHouseName(M4MySavePropItem item) {
		StringBuffer sb = new StringBuffer();
		// The dic name is followed by two spaces, and for prop type "1" nothing more is added.
		sb.append(item .getDicName() + "  ");

		// 卖房求购和租房求购
		if ("1".equals(item.getPropType())) {
		} else {
			// The room layout is shown only for property types that CityLocal counts as live
			// properties.
			if (CityLocal.getInstance().isLiveProperty(item.getPropertyType())) {
				sb.append(CityLocal.getInstance().getHouseLayout(item.getRoomCount()) + "  ");
			}

			sb.append(CityLocal.getInstance().getBuiltArea(item.getBuiltArea()));
		}

		tv_title.setText(sb.toString());
	}

	protected void updateAddress(M4MySavePropItem item) {
		if ("1".equals(item.getPropType())) {
			district_title.setVisibility(View.GONE);
			zone_title.setVisibility(View.GONE);
		} else {
			district_title.setVisibility(View.VISIBLE);
			zone_title.setVisibility(View.VISIBLE);

			district_title.setText(mContext.getResources().getString(
					R.string.search_house_view_item_district,
					item.getDistrictName()));
			zone_title.setText(item.getZoneName());
		}
	}

	/**
	 * The tags appear only when all three conditions hold. Otherwise the view becomes INVISIBLE,
	 * which unlike GONE keeps its space in the row.
	 */
	protected void updateTag(M4MySavePropItem item) {
		// 用户新盘求购--隐藏标签
		if (CityLocal.getInstance().isLiveProperty(item.getPropertyType())
				&& "2".equals(item.getPropType())
				&& "S".equals(item.getSaleType())) {
			tagLayout.setVisibility(View.VISIBLE);
			tagLayout.refreshModel(item.getOnlyHousing(),
					item.getIsFiveYear(), item.getDegreeHousing(), item.getUnsecured());
		} else {
			tagLayout.setVisibility(View.INVISIBLE);
		}
	}

	protected void updateAmount(M4MySavePropItem item) {
		boolean expired = false;
		// Prop type "1" counts as expired on status "1", and other types count as expired on
		// status "0" or "2". An expired item shows the state text instead of a price.
		if ("1".equals(item.getPropType())) {
			if ("1".equals(item.getPropStatus())) {
				expired = true;
			}
		} else {
			if ("0".equals(item.getPropStatus())) {
				expired = true;
			} else if ("2".equals(item.getPropStatus())) {
				expired = true;
			}
		}

		if (expired) {
			amountLable.setVisibility(View.GONE);
			amountTitle.setVisibility(View.GONE);
			tvState.setVisibility(View.VISIBLE);
			tvState.setText(R.string.my_save_prop_hose_expired);
		} else { // 正常显示价格
			tvState.setVisibility(View.GONE);
			amountLable.setVisibility(View.VISIBLE);
			amountTitle.setVisibility(View.VISIBLE);
			if ("1".equals(item .getPropType())) {

				// 1000000去掉.0转成1,000,000的形式。
				DecimalFormat format = new DecimalFormat("#,###");
				// A null or non-numeric sale price makes parseDouble throw. The "#,###" pattern
				// drops fractions by half-even rounding, so 1234.5 becomes "1,234".
				Double linkagePrice = Double.parseDouble(item
						.getSalePrice());
				if (linkagePrice == 0.0) {// 表示面议
					amountTitle.setText(null);
					amountLable
							.setText(R.string.property_new_zero_price);
				} else {
					amountTitle.setText(format.format(linkagePrice));
					amountLable.setText(R.string.property_title_price_unit);
				}

			} else {
				String price;
				// Sale type "S" uses the sale price and any other value uses the rent price.
				// CityLocal then formats it together with the built area and picks the matching
				// unit.
				if ("S".equals(item.getSaleType())) {
					price = item.getSalePrice();
				} else {
					price = item.getRentPrice();
				}

				price = CityLocal.getInstance().getPrice(
						item.getPropertyType(),
						item.getSaleType(), price, item.getBuiltArea());
				String unit = CityLocal.getInstance().getPropertyUnit(
						item.getPropertyType(),
						item.getSaleType());

				amountLable.setText(unit);
				amountTitle.setText(price);
			}
		}
	}
}
