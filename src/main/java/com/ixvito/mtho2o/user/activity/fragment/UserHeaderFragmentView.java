/*
 * A header view that shows the signed-in user's avatar, name, sex and mobile number, or a
 * not-logged-in hint. initViews inflates the layout, caches the child views and the two sex
 * labels, and registers this view as the click listener. refreshModel switches between the filled
 * and empty states. A tap on the detail icon checks the stored current user and sends a GO_LOGIN
 * event through the app dispatcher when there is none.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.user.UserInfo;
import com.ixvito.mtho2o.user.ThisApp;

/**
 * 用户信息详情
 *
 */
public class UserHeaderFragmentView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Used for image loading and as the context passed with the login event.
	 */
	private Context mContext;
	
	/**
	 * 头像
	 */
	private ImageView userPic;
	/**
	 * 未登录提示视图
	 */
	private TextView un_login;
	/**
	 * 姓名
	 */
	private TextView userName;
	/**
	 * 性别
	 */
	private TextView sex;
	/**
	 * 手机号
	 */
	private TextView phoneNumber;
	/**
	 * 获取用户详情
	 */
	private ImageView get_detail;
	
	/**
	 * The label is read once in initViews and reused on every refresh, so no resource lookup
	 * happens during rendering.
	 */
	private String maleLabel;
	
	private String femaleLabel;

	@SuppressLint("NewApi")
	public UserHeaderFragmentView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initViews(context);
	}

	public UserHeaderFragmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public UserHeaderFragmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public UserHeaderFragmentView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_user_header, this, true);
		
		mContext = context;

		// These lookups need the inflate call above to run first. Otherwise they would return
		// null.
		userPic = (ImageView) findViewById(R.id.user_pic);
		un_login = (TextView) findViewById(R.id.un_login);
		userName = (TextView) findViewById(R.id.userName);
		sex = (TextView) findViewById(R.id.sex);
		phoneNumber = (TextView) findViewById(R.id.phoneNumber);
		
		// The labels come from the com.ixvito.mtho2o resources, not the handheld.user R used
		// for the layout.
		maleLabel = context.getString(com.ixvito.mtho2o.R.string.male);
		femaleLabel = context.getString(com.ixvito.mtho2o.R.string.female);
		
		get_detail = (ImageView) findViewById(R.id.get_detail);
		// The avatar is registered too, but onClick only acts on the detail icon. A tap on the
		// avatar reaches the default branch and does nothing.
		get_detail.setOnClickListener(this);
		userPic.setOnClickListener(this);
	}
	
	/**
	 * 更新携带数据
	 * 
	 * @param user
	 * @param model
	 */
	public void refreshModel(User user,UserInfo model) {
		// Both the user and the user info are needed. Otherwise the name, sex and phone fields are
		// hidden and the not-logged-in hint shows.
		if(user != null && model != null){
			un_login.setVisibility(View.GONE);
			userName.setVisibility(View.VISIBLE);
			sex.setVisibility(View.VISIBLE);
			phoneNumber.setVisibility(View.VISIBLE);
			ImageLoader.load(mContext,
					user.getUserPic(),
					userPic,
					R.drawable.user_placeholder);
			userName.setText(user.getDisplayName());
			// Only the value 1 gives the male label. Any other value, including 0 or an unset
			// value, shows the female label.
			if(user.getSex()==1){
				sex.setText(maleLabel);
			}else{
				sex.setText(femaleLabel);
			}
			// The phone number comes from the UserInfo, while the picture, name and sex come from
			// the User.
			phoneNumber.setText(model.getMobile());
		}else{
			un_login.setVisibility(View.VISIBLE);
			userName.setVisibility(View.GONE);
			sex.setVisibility(View.GONE);
			phoneNumber.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The login event is dispatched only when UserLocal has no current user. A tap while
		// logged in does nothing.
		switch (v.getId()) {
		case R.id.get_detail:
			//判断是否已经登录
			User objUser = UserLocal.getInstance().getCurrent();
			if(objUser == null){
				//未登录时跳转到登录
				ThisApp.defaultDispatcher.dispatch(Event.make("GO_LOGIN", mContext, null));
			}
			break;
		default:
			break;
		}
	}
}
