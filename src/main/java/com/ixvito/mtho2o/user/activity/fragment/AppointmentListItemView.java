/*
 * A list row that inflates appointment_item into itself and is filled from one ViewProp by
 * renderModel. renderModel works in three stages. First, the property part depends on witType:
 * type 2 builds title, price with unit, and "[district] zone" through CityLocal; type 1 shows the
 * linkage name, address and grouped price. Second, the status part depends on the witQue code
 * string and sets hint, status colour and the visibility of the agent block and viewing time.
 * Third, a propStatus of "0" overrides that with the off-sale state. The click listeners for
 * profile, call and message read the data field at click time, so they act on whatever item was
 * rendered last. Views a branch does not touch keep the state a previous render gave them.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.fragment.call.Callout;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.UserProfileActivity;

import java.text.DecimalFormat;

public class AppointmentListItemView extends RelativeLayout {

    private ImageView ivRight;
    private TextView tvNewHouse;
    private ImageView ivImage;
    private TextView tvTitle;
    private TextView tvHint;
    private TextView tvPrice;
    private TextView tvRegion;

    private ImageView ivClientHeadportrait;
    private TextView tvClientName;
    private TextView tvLookHouseTime;
    private TextView tvStatus;
    private LinearLayout llCall;
    private LinearLayout llMessage;
    private LinearLayout llClient;

    private RelativeLayout rlClient;

    String newHouseAreaFormat, buildAreaFormat, layoutFormat;
    /**
     * Kept for resource lookups, image loading and starting activities from the click listeners.
     */
    private Context context;
    private ViewProp data;

    /**
     * All four constructors end in initViews. The four-argument RelativeLayout constructor exists
     * only from API 21, hence the lint suppression.
     */
    @SuppressLint("NewApi")
    public AppointmentListItemView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews(context);
    }

    @SuppressLint("NewApi")
    public AppointmentListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public AppointmentListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AppointmentListItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.appointment_item, this, true);

        ivRight = (ImageView) findViewById(R.id.icon_right);

        tvNewHouse = (TextView) findViewById(R.id.tv_new_house);
        ivImage = (ImageView) findViewById(R.id.iv_image);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvRegion = (TextView) findViewById(R.id.tv_region);

        ivClientHeadportrait = (ImageView) findViewById(R.id.iv_client_headportrait);
        tvClientName = (TextView) findViewById(R.id.tv_client_name);
        tvLookHouseTime = (TextView) findViewById(R.id.tv_look_house_time);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        llCall = (LinearLayout) findViewById(R.id.ll_call);
        llMessage = (LinearLayout) findViewById(R.id.ll_message);

        rlClient = (RelativeLayout) findViewById(R.id.rl_client);
        llClient = (LinearLayout) findViewById(R.id.llClient);
        newHouseAreaFormat = getResources().getString(R.string.prework_new_house_area_title);
        buildAreaFormat = getResources().getString(R.string.prework_build_area_title);
        layoutFormat = getResources().getString(R.string.prework_second_hand_layout_title);
    }

    public void renderModel(ViewProp data) {
        this.data = data;

        // Reset on every render, because status "8" and the off-sale state hide the arrow.
        ivRight.setVisibility(View.VISIBLE);

        // For type 2 the title is the dic name, then a layout only for live property types, then
        // the built area, each separated by two spaces. For example, that could give "name  layout
        // area".
        if (data.getWitType() == 2) {
            tvNewHouse.setVisibility(View.GONE);
            StringBuffer sb = new StringBuffer();
            sb.append(data.getDicName() + "  ");
            if(CityLocal.getInstance().isLiveProperty(data.getPropertyType())){
		        // The room count is turned into a String by concatenation before the layout
		        // lookup.
		        sb.append(CityLocal.getInstance().getHouseLayout(data.getRoomCount()+"") + "  ");
            }
            sb.append(CityLocal.getInstance().getBuiltArea(data.getBuiltArea()));
            tvTitle.setText(sb.toString());

            String priceUnit = CityLocal.getInstance().getPropertyUnit(data.getPropertyType(), data.getSaleType());

            String  price = CityLocal.getInstance().getPrice(data.getPropertyType(), data.getSaleType(), data.getPrice(), data.getBuiltArea());
            tvPrice.setText(price +" "+ priceUnit);

            tvRegion.setText("[" + data.getDistrictName() + "] " + data.getZoneName());
        }

        // This is a separate if, not an else. A witType other than 1 or 2 leaves the title, price
        // and region from an earlier render.
        if (data.getWitType() == 1) {
            tvNewHouse.setVisibility(View.VISIBLE);
            
            tvRegion.setText(data.getLinkageAddress());
            tvTitle.setText(data.getLinkageName());
            
            // "#,###" groups thousands and drops the fraction: "1234567.8" parses to 1234567.8 and
            // is shown as "1,234,568". A null or exactly "0" price shows the zero-price text
            // instead. A non-numeric value makes parseDouble throw NumberFormatException.
            DecimalFormat df = new DecimalFormat("#,###");
            String price = data.getLinkagePrice();
            if (price == null || "0".equals(price)) {
                tvPrice.setText(R.string.property_new_zero_price);
            } else {
                price = df.format(Double.parseDouble(price));
                tvPrice.setText(price + " " + context.getResources().getString(R.string.property_title_price_unit));
            }
        }

        tvLookHouseTime.setText(data.getConBookDate());

        ImageLoader.load(context, data.getAgentPic(), ivClientHeadportrait, R.drawable.user_placeholder);

        tvClientName.setText(data.getAgentName());

        // Grey is the default; some status branches below switch it to red or green.
        tvStatus.setTextColor(context.getResources().getColor(R.color.grey_text));

        // The codes are compared as strings, so a null witQue matches no branch. "1" and "7" hide
        // the agent block and viewing time. "2" shows the agent but not the time. "3", "5" and "6"
        // show both. "8" hides the time and the arrow. "4" only sets colour and hint, leaving
        // visibility as it was.
        if ("1".equals(data.getWitQue())) {
            rlClient.setVisibility(View.GONE);
            tvLookHouseTime.setVisibility(View.GONE);

            tvHint.setText(R.string.appointment_wait_response_hint1);
            tvStatus.setTextColor(context.getResources().getColor(com.ixvito.mtho2o.R.color.red_common));
        } else if ("7".equals(data.getWitQue())) {
            rlClient.setVisibility(View.GONE);
            tvLookHouseTime.setVisibility(View.GONE);

            tvHint.setText(R.string.appointment_select_counselor_hint1);
            tvStatus.setTextColor(context.getResources().getColor(com.ixvito.mtho2o.R.color.red_common));
        } else if ("2".equals(data.getWitQue())) {
            rlClient.setVisibility(View.VISIBLE);
            tvLookHouseTime.setVisibility(View.GONE);

            tvHint.setText(R.string.appointment_wait_calling_hint);

            rlClient.setVisibility(View.VISIBLE);
            tvStatus.setTextColor(context.getResources().getColor(com.ixvito.mtho2o.R.color.red_common));
        } else if ("3".equals(data.getWitQue())) {
            rlClient.setVisibility(View.VISIBLE);
            tvLookHouseTime.setVisibility(View.VISIBLE);

            tvHint.setText(R.string.appointment_look_house);

            tvStatus.setTextColor(context.getResources().getColor(com.ixvito.mtho2o.R.color.green_status_text));
        } else if ("6".equals(data.getWitQue())) {
            tvHint.setText(R.string.appointment_look_house);
            tvLookHouseTime.setVisibility(View.VISIBLE);
            rlClient.setVisibility(View.VISIBLE);
        } else if ("8".equals(data.getWitQue())) {
            tvHint.setText(R.string.appointment_cancle_hint);
            tvLookHouseTime.setVisibility(View.GONE);
            ivRight.setVisibility(View.INVISIBLE);
            rlClient.setVisibility(View.VISIBLE);
        } else if ("5".equals(data.getWitQue())) {
            tvHint.setText(R.string.appointment_look_house);
            tvLookHouseTime.setVisibility(View.VISIBLE);
            rlClient.setVisibility(View.VISIBLE);
        } else if ("4".equals(data.getWitQue())) {
            tvStatus.setTextColor(context.getResources().getColor(com.ixvito.mtho2o.R.color.green_status_text));

            tvHint.setText(R.string.appointment_counselor_arrive_title);
        }

        // This runs after the status branch, so an off-sale item's grey colour, hint and hidden
        // time replace whatever the status chose. Otherwise the status text comes from the remark.
        if ("0".equals(data.getPropStatus())) {
            ivRight.setVisibility(View.INVISIBLE);

            tvStatus.setTextColor(context.getResources().getColor(R.color.grey_text));
            tvStatus.setText(R.string.appointment_offsale_state);
            tvLookHouseTime.setVisibility(View.GONE);

            tvHint.setText(R.string.appointment_off_sale_hint);
        } else {
            tvStatus.setText(data.getRemark());
        }

        ImageLoader.load(context, data.getPicPath(), ivImage, R.drawable.placeholder);

        // The listeners are reassigned on every render, but they are fields that read data when
        // clicked. Clicking before any renderModel call would dereference a null data.
        llCall.setOnClickListener(onCallAgent);
        llMessage.setOnClickListener(onMessgeAgent);
        llClient.setOnClickListener(llClientClickListener);
    }

    /**
     * Opens the agent's profile, passing the agent id as "id" and the agent name as "title".
     */
    public View.OnClickListener llClientClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("id", data.getAgentId());
            bundle.putString("title", data.getAgentName());
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    };

    /**
     * The call goes to the agent's mobile number. The agent's name is stored in the district-name
     * field and the agent id becomes the receiver id.
     */
    public OnClickListener onCallAgent = new OnClickListener() {

        @Override
        public void onClick(View v) {

            CallHistory history = new CallHistory();
            history.setPic(data.getAgentPic());
            history.setUserId(UserLocal.getInstance().getCurrentUserId());
            history.setDistrictName(data.getAgentName());
            history.setPhoneNum(data.getAgentMobile());
            history.setReceiverId(data.getAgentId());
            Callout.callNumber(context, history);
        }
    };

    public OnClickListener onMessgeAgent = new OnClickListener() {

        @Override
        public void onClick(View v) {
        	Connection conn = new Connection();
        	conn.setUserId(""+UserLocal.getInstance().getCurrentUserId());
        	// The agent id is concatenated with "" so the friend id is always a String. A null id
        	// becomes the text "null".
        	conn.setFriendId(""+data.getAgentId());
        	conn.setFriendName(data.getAgentName());
        	
    		Bundle bundle = new Bundle();
    		bundle.putSerializable("connection", conn);
        	ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", context, bundle));		
        }
    };

}
