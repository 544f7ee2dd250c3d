/*
 * Renders one row of the call history list, with photo, name and time, in a row type that supports
 * deletion. refreshView binds a CallHistory record and its position; onClick then uses that record
 * to place a call, open a chat through the app event dispatcher, or open the person's profile. The
 * delete button's handler comes from outside through setOnClickListener and is attached on each
 * refreshView, with the row position stored as the button's tag.
 */
package com.ixvito.mtho2o.user.activity.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.scrollview.ListItemDelete;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.fragment.call.Callout;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.UserProfileActivity;

import java.text.SimpleDateFormat;

public class MyDailHistoryListItemView extends ListItemDelete implements View.OnClickListener {

    private ImageView ivPic;
    private TextView tvName;
    private TextView tvTime;

    /**
     * Formats the call time as month-day hour:minute, e.g. 5 March 14:07 shows as 03-05 14:07;
     * created once per row and reused.
     */
    private SimpleDateFormat df;
    private View vCall;
    private View vMessage;
    private Context mContext;
    private Button btnDelete;

    /**
     * Set by refreshView; onClick reads it, so a record must be bound before clicks are handled.
     */
    private CallHistory data;
    private View.OnClickListener onClickListener;
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
    /**
     * Overrides the View method so the listener is stored, not attached to the row; refreshView
     * hands it to the delete button, so it must be set before refreshView runs.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Every constructor ends in initView, so the row gets the same layout and listeners whichever
     * one is used.
     */
    @SuppressLint("NewApi")
    public MyDailHistoryListItemView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle,defStyleRes);
        initView(context);
    }

    public MyDailHistoryListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public MyDailHistoryListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyDailHistoryListItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Inflates into this view with attachToRoot true, so the child views looked up below
        // belong to this row.
        LayoutInflater
                .from(context).inflate(R.layout.view_my_dial_history, this, true);

        df = new SimpleDateFormat("MM-dd HH:mm");
        mContext = context;
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvTime = (TextView) findViewById(R.id.tv_time);
        vCall = findViewById(R.id.fl_call);
        vMessage = findViewById(R.id.fl_chat);
        // The row itself handles clicks on the call area, chat area and name; the delete button is
        // left to the outside listener.
        vCall.setOnClickListener(this);
        vMessage.setOnClickListener(this);
        tvName.setOnClickListener(this);

        btnDelete = (Button) findViewById(R.id.btn_delete);
    }

    public void refreshView(int position, CallHistory data) {
        this.data = data;
        ImageLoader.load(mContext, data.getPic(), ivPic, R.drawable.user_placeholder);
        tvName.setText(data.getDistrictName());
        tvTime.setText(df.format(data.getCreatedTime()));
        // The position tag lets one shared delete listener tell which row was tapped; both are set
        // again on each bind because rows may be reused.
        btnDelete.setTag(position);
        btnDelete.setOnClickListener(onClickListener);
    }

    @Override
    public void onClick(View v) {
        // Ids are compared, and the three checks are independent ifs, each matching one of the
        // three views registered in initView.
        if (v.getId() == vCall.getId()) {
            Callout.callNumber(mContext, data);
        }
        if (v.getId() == vMessage.getId()) {
            Connection conn = new Connection();
            // The current user id becomes a string by concatenation, e.g. 42 becomes "42", and the
            // record's receiver becomes the chat friend.
            conn.setUserId("" + UserLocal.getInstance().getCurrent().getUserId());
            conn.setFriendId(data.getReceiverId());
            conn.setFriendName(data.getDistrictName());
            conn.setFriendPic(data.getPic());

            Bundle bundle = new Bundle();
            bundle.putSerializable("connection", conn);
            // The chat screen is opened indirectly: a GO_CHAT event carrying the serialized
            // Connection goes to the app's default dispatcher.
            ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", mContext, bundle));
        }
        if (v.getId() == tvName.getId()) {
            // Opens the profile with the district name and receiver id as the "name" and "id"
            // extras.
            Intent intent = new Intent(mContext, UserProfileActivity.class);
            intent.putExtra("name", data.getDistrictName());
            intent.putExtra("id", data.getReceiverId());
            mContext.startActivity(intent);
        }
    }
}
