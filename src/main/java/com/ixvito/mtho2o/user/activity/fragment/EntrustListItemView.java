/*
 * Binds one entrust record to a list row showing a picture, title, address, status, prices and
 * view counters. Records in the closed statuses show a placeholder with prices and counters
 * hidden. Other records load the picture, fill the counters and choose price rows by sale type.
 * Title, address and status are filled for every record, and CityLocal formats prices, units,
 * layouts and areas.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.entrust.M4OtoEntrustInfos;

import org.apache.commons.lang3.StringUtils;

public class EntrustListItemView extends LinearLayout{
    private View pushdata, line3;
    private TextView tvTitle, tvAddress, tvStatus, tvPrice, tvUnit, tvPrice2, tvUnit2, tvReads, tvVisits, tvFavorites;

    private ImageView ivPic;

    @SuppressLint("NewApi")
	public EntrustListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    @SuppressLint("NewApi")
	public EntrustListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public EntrustListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public EntrustListItemView(Context context) {
        super(context);
        initViews(context);
    }

    /** 初始化view */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.entrust_list_item, this, true);

        ivPic = (ImageView)findViewById(R.id.iv_pic);
        // line3 comes from the com.ixvito.mtho2o R class, not this module's R.
        line3 = findViewById(com.ixvito.mtho2o.R.id.line3);
        tvTitle = (TextView)findViewById(R.id.tv_title);
        tvAddress = (TextView)findViewById(R.id.tv_address);
        tvStatus = (TextView)findViewById(R.id.tv_status);
        tvPrice = (TextView)findViewById(R.id.tv_price);
        tvUnit = (TextView)findViewById(R.id.tv_unit);
        tvPrice2 = (TextView)findViewById(R.id.tv_price2);
        tvUnit2 = (TextView)findViewById(R.id.tv_unit2);
        tvReads = (TextView)findViewById(R.id.tv_reads);
        tvVisits = (TextView)findViewById(R.id.tv_visits);
        tvFavorites = (TextView)findViewById(R.id.tv_favorites);
        pushdata = findViewById(R.id.pushdata);
    }

    /** 更新界面 */
    public void renderModel(M4OtoEntrustInfos data) {
        //105-线下生效，104-成交，106-放弃委托
        if ("104".equals(data.getWitQue())
                || "105".equals(data.getWitQue())
                || "106".equals(data.getWitQue())) {
            // The placeholder replaces any picture, and line3 goes INVISIBLE rather than GONE, so
            // it keeps its space in the layout.
            ivPic.setImageResource(R.drawable.placeholder);
            tvPrice.setVisibility(View.GONE);
            tvPrice2.setVisibility(View.GONE);
            tvUnit.setVisibility(View.GONE);
            tvUnit2.setVisibility(View.GONE);
            pushdata.setVisibility(View.GONE);
            line3.setVisibility(View.INVISIBLE);
        } else {
            ImageLoader.load(getContext(), data.getPicPath(), ivPic, R.drawable.placeholder);
            pushdata.setVisibility(View.VISIBLE);
            line3.setVisibility(View.VISIBLE);

            // Only the read count goes through Html.fromHtml, with the count turned into a string
            // first; visits and favourites are plain formatted strings.
            tvReads.setText(Html.fromHtml(getContext().getString(R.string.entrust_counter_reads, "" + data.getVisitTime())));
            tvVisits.setText(getContext().getString(R.string.entrust_counter_visits, data.getInspecTime()));
            tvFavorites.setText(getContext().getString(R.string.entrust_counter_favorites, data.getCollectTime()));

            tvPrice.setVisibility(View.VISIBLE);
            tvUnit.setVisibility(View.VISIBLE);
            if ("S".equals(data.getSaleType())) {
                // The area is passed to getPrice as a string built by concatenation.
                String priceStr = CityLocal.getInstance().getPrice(
                        data.getPropertyType(), data.getSaleType(), data.getSalePrice(), data.getBuiltArea() + "");
                tvPrice.setText(priceStr);

                String unitStr = CityLocal.getInstance().getPropertyUnit(data.getPropertyType(), data.getSaleType());
                tvUnit.setText(unitStr);

                tvPrice2.setVisibility(View.GONE);
                tvUnit2.setVisibility(View.GONE);
            } else if ("R".equals(data.getSaleType())) {
                // A rent listing is priced from the rent price with the same property type, sale
                // type and area arguments.
                String priceStr = CityLocal.getInstance().getPrice(
                        data.getPropertyType(), data.getSaleType(), data.getRentPrice(), data.getBuiltArea() + "");
                tvPrice.setText(priceStr);

                String unitStr = CityLocal.getInstance().getPropertyUnit(data.getPropertyType(), data.getSaleType());
                tvUnit.setText(unitStr);

                tvPrice2.setVisibility(View.GONE);
                tvUnit2.setVisibility(View.GONE);
            } else {
                // Any other sale type, including null, shows two rows: the sale price and unit on
                // the first and the rent price and unit on the second.
                String priceStr = CityLocal.getInstance().getPrice(
                        data.getPropertyType(), "S", data.getSalePrice(), data.getBuiltArea() + "");
                String unitStr = CityLocal.getInstance().getPropertyUnit(data.getPropertyType(), "S");
                tvPrice.setText(priceStr);
                tvUnit.setText(unitStr);

                priceStr = CityLocal.getInstance().getPrice(
                        data.getPropertyType(), "R", data.getRentPrice(), data.getBuiltArea() + "");
                unitStr = CityLocal.getInstance().getPropertyUnit(data.getPropertyType(), "R");
                tvPrice2.setText(priceStr);
                tvUnit2.setText(unitStr);

                tvPrice2.setVisibility(View.VISIBLE);
                tvUnit2.setVisibility(View.VISIBLE);
            }
        }
        tvPrice.refreshDrawableState();
        tvUnit.refreshDrawableState();
        tvPrice2.refreshDrawableState();
        tvUnit2.refreshDrawableState();
        pushdata.refreshDrawableState();

        StringBuffer sb = new StringBuffer();
        // Parts are joined by two spaces; the layout part is added only when CityLocal counts the
        // property type as residential.
        sb.append(data.getDicName() + "  ");
        if(CityLocal.getInstance().isLiveProperty(data.getPropertyType()))
            sb.append(CityLocal.getInstance().getHouseLayout(data.getRoomCount()) + "  ");

        sb.append(CityLocal.getInstance().getBuiltArea(data.getBuiltArea() + ""));
        tvTitle.setText(sb.toString());

        StringBuffer sb1 = new StringBuffer();
        // Each address part is skipped when null or empty. Example: build name "A", no house
        // number and detail "B" give "A  B".
        if(!StringUtils.isEmpty(data.getBuildName()))
            sb1.append(data.getBuildName() + "  ");
        if(!StringUtils.isEmpty(data.getHouseNo()))
            sb1.append(data.getHouseNo() + "  ");
        if(!StringUtils.isEmpty(data.getAddressDetail()))
            sb1.append(data.getAddressDetail());
        tvAddress.setText(sb1.toString());

        // 101 and 102 share the pending text, and a code outside 101 to 106 clears the status.
        if("105".equals(data.getWitQue())){
            tvStatus.setText(Html.fromHtml(getContext().getString(R.string.entrust_status_offline)));
        }
        else if("103".equals(data.getWitQue())){
            tvStatus.setText(Html.fromHtml(getContext().getString(R.string.entrust_status_online)));
        }
        else if("101".equals(data.getWitQue()) || "102".equals(data.getWitQue())){
            tvStatus.setText(Html.fromHtml(getContext().getString(R.string.entrust_status_pending)));
        }
        else if("104".equals(data.getWitQue())){
            tvStatus.setText(Html.fromHtml(getContext().getString(R.string.entrust_status_deal)));
        }
        else if("106".equals(data.getWitQue())){
            tvStatus.setText(Html.fromHtml(getContext().getString(R.string.entrust_status_cancel)));
        }
        else{
            // The status is cleared rather than left alone, so a later render on the same view
            // with an unknown code does not keep the previous status.
            tvStatus.setText("");
        }
    }
}
