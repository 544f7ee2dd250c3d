/*
 * Invite screen that loads two things through one XServiceTaskManager: the city's share settings
 * as key/value pairs, and a short list of users this user has invited. The share settings fill
 * fields and prime a Umeng social service, which the four share buttons then post through to
 * WeChat, WeChat Moments, Sina Weibo or Tencent Weibo. The invited-user list is drawn as inflated
 * rows inside a section that a header row expands and collapses. Only the invited-user result is
 * kept across recreation; the share fields are filled again when the settings are reloaded.
 */
package com.ixvito.mtho2o.user.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.user.Input4OwnInvitedUsers;
import com.ixvito.mtho2o.model.user.M4OwnInvitedUsers;
import com.ixvito.mtho2o.model.user.M4OwnInvitedUsersItem;
import com.ixvito.mtho2o.share.ShareInfo;
import com.ixvito.mtho2o.user.service.ServiceUsages;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ShareActivity extends CustomActionBar implements View.OnClickListener {
	private M4OwnInvitedUsers	 invitedUsers;
	private TextView tvDescription;
	private TextView tvCode;
	private LinearLayout llRecords;
	private ImageView iconRight;
	private ViewGroup llRecommendRecord;
	/**
	 * It starts true, so the first tap on the records header sets it to false and shows the list.
	 */
	private boolean isOpen = true;
	private List<Map<String, Object>> shareInfos;
	private String title;
	private String url;
	private String image;
	private String detail;
	private String description;
	private String phone;
	private String shareDetail;
	private AlertDialog dialog;
	/**
	 * A single social service instance for this screen; its share text and media are set during
	 * loading and replaced again before WeChat shares.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	public View getCustomActionBarView() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_title,null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText(com.ixvito.mtho2o.R.string.invite_all_gifts);
		return view;
	}

	@Override
	public boolean showHomeUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the invited users are saved, so the share fields depend on loading the settings
		// again.
		outState.putSerializable("invitedUsers", invitedUsers);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		invitedUsers = (M4OwnInvitedUsers) savedInstanceState.getSerializable("invitedUsers");
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		mController.getConfig().closeToast(); 
		//取消友盟分享页面的提示toast
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvCode = (TextView) findViewById(R.id.tvCode);
		tvCode.setText(UserLocal.getInstance().getCurrentUserId());
		llRecommendRecord = (ViewGroup)findViewById(R.id.llRecommendRecord);
		llRecords = (LinearLayout)findViewById(R.id.llRecords);
		iconRight = (ImageView) llRecommendRecord.findViewById(R.id.icon_right);
		findViewById(R.id.ivWechat).setOnClickListener(this);
		findViewById(R.id.ivWechatCircle).setOnClickListener(this);
		findViewById(R.id.ivSinaWeibo).setOnClickListener(this);
		findViewById(R.id.ivTencentWeibo).setOnClickListener(this);
		llRecommendRecord.setOnClickListener(this);
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();

		// The manager's onFinished runs after its tasks report back; here it only calls
		// updateActivityViews, which adds nothing beyond the superclass.
		new XServiceTaskManager(new DefaultPageLoadingProgressIndicator(this)) {
			@Override
			public void onFinished(Map<String, Object> context) {
				super.onFinished(context);

				updateActivityViews();
			}
		}
		
		.addTask(new XServiceTask("getCityActivity") {
			@Override
			protected RequestHandle doInBackground() {
				return ServiceUsages.getCityActivity("getCityActivity", this);
			}
			
			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(ShareActivity.this, result);
				} else {
					// Each map becomes a ShareInfo, and keys that are not recognized are skipped.
					shareInfos = (List<Map<String, Object>>) result.getData();
					
					if(shareInfos != null){
						for(Map<String, Object> m:shareInfos){
							ShareInfo si = new ShareInfo().fromMap(m);
							if("title".equals(si.getKey())){
								title = si.getValue();
							}else if("image".equals(si.getKey())){
								image = si.getValue();
								
								mController.setShareMedia(new UMImage(ShareActivity.this, image));
							}else if("description".equals(si.getKey())){
								description = si.getValue();
								tvDescription.setText(Html.fromHtml(description));
							}else if("url".equals(si.getKey())){
								// Example: a url value of U, city c and user u gives
								// "U?cityId=c&code=u&appType=OTOAOS". The share text uses whatever
								// title has been read so far, so it depends on the "title" entry
								// coming before "url" in the list.
								url = si.getValue() + "?cityId=" + CityLocal.getInstance().getCurrent() + "&code=" + UserLocal.getInstance().getCurrentUserId() + "&appType=OTOAOS";
								mController.setShareContent(title + "详情请点击:" + url);
							}else if("phone".equals(si.getKey())){
								phone = si.getValue();
							}else if("detail".equals(si.getKey())){
								detail = si.getValue();
							}else if("shareDetail".equals(si.getKey())){
								shareDetail = si.getValue();
							}
						}
					}
					
				}
			}

		})
		
		.addTask(new XServiceTask("getOwnInvitedUsers") {
			@Override
			protected RequestHandle doInBackground() {
				Input4OwnInvitedUsers input = new Input4OwnInvitedUsers();
				// Both paging values are sent as strings: begin "0", interval "5".
				input.setBegin("0");
				input.setInterval("5");
				input.setUserId(UserLocal.getInstance().getCurrentUserId());
				
				return ServiceUsages.getOwnInvitedUsers("getOwnInvitedUsers", this, input);
			}
			
			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(ShareActivity.this, result);
				} else {
					
					invitedUsers = (M4OwnInvitedUsers) result.getData();
					
					updateRecords();
				}
			}
		}).start();
	}
	
	private void updateRecords() {
		// Returns early so an empty or failed result leaves any rows already shown in place.
		if (invitedUsers == null || invitedUsers.getDataList() == null) {
			return;
		}
		// Old rows are cleared only when a non-empty list is about to replace them.
		if (invitedUsers.getDataList() != null && invitedUsers.getDataList().size()>0)
			llRecords.removeAllViews();
		
		// The divider is hidden once there are rows to show.
		if (invitedUsers != null && !invitedUsers.getDataList().isEmpty()) {
			this.findViewById(R.id.vRecordDivider).setVisibility(View.GONE);
		}
		
		for (int i = 0; i<invitedUsers.getDataList().size(); i++) {
			M4OwnInvitedUsersItem item = invitedUsers.getDataList().get(i);
			View v = LayoutInflater.from(this).inflate(R.layout.share_record_item, null);
			llRecords.addView(v);
			
			TextView tvUserName = (TextView) v.findViewById(R.id.tvUserName);
			tvUserName.setText(item.getUsername());

			TextView tvState = (TextView) v.findViewById(R.id.tvState);
			tvState.setText(item.getState());

			TextView tvBouns = (TextView) v.findViewById(R.id.tvBouns);
			// Only these two bonus values change the row; any other value keeps the layout's
			// default text and colour, and a null bonus would fail here.
			if (item.getBouns().equals("等待中"))
			{
				tvBouns.setText("等待登录");
				tvBouns.setTextColor(getResources().getColorStateList(R.color.grey_text));
			}
			if (item.getBouns().equals("已发放"))
			{
				tvBouns.setText("积分已发放");
				tvBouns.setTextColor(getResources().getColorStateList(com.ixvito.mtho2o.R.color.red_common));
			}
		}
		llRecords.requestLayout();
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivWechat:
				WeiXinShareContent weixinContent = new WeiXinShareContent();
				// A null shareDetail becomes an empty string, and the HTML is reduced to plain
				// text for the WeChat message.
				weixinContent.setShareContent(Html.fromHtml(StringUtils.defaultString(shareDetail)).toString());
				weixinContent.setTitle(title);
				weixinContent.setTargetUrl(url);
				if(!StringUtils.isEmpty(image)){
					weixinContent.setShareMedia(new UMImage(this, image));
				}
				//设置微信好友分享内容
				mController.setShareMedia(weixinContent);
				performShare(SHARE_MEDIA.WEIXIN);
				break;
			case R.id.ivWechatCircle:
				CircleShareContent circleMedia = new CircleShareContent();
				circleMedia.setShareContent(Html.fromHtml(StringUtils.defaultString(shareDetail)).toString());
				circleMedia.setTitle(title);
				// The image is attached only when one was received; otherwise the share has no
				// media.
				if(!StringUtils.isEmpty(image)){
					circleMedia.setShareMedia(new UMImage(this, image));
				}
				circleMedia.setTargetUrl(url);
				mController.setShareMedia(circleMedia);
				performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
				break;
			// Sina and Tencent shares reuse the text and image set on the controller while loading
			// the settings.
			case R.id.ivSinaWeibo:
				performShare(SHARE_MEDIA.SINA);
				break;
			case R.id.ivTencentWeibo:
				performShare(SHARE_MEDIA.TENCENT);
				break;

			case R.id.llRecommendRecord:
				// When toggled to true the records are hidden and the arrow points down; when
				// toggled to false they are shown and the arrow points up.
				isOpen = !isOpen;
				if (isOpen) {
					iconRight.setImageResource(com.ixvito.mtho2o.R.drawable.arrow_down_third);
					llRecords.setVisibility(View.GONE);
					this.findViewById(R.id.vRecordDivider).setVisibility(View.INVISIBLE);
				} else {
					iconRight.setImageResource(com.ixvito.mtho2o.R.drawable.arrow_up_third);
					llRecords.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	
	private void performShare(SHARE_MEDIA platform) {
		mController.postShare(this, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Any result code other than 200 is treated as a failure and reported with a long
				// toast; success is silent.
				if (eCode != 200) {
					Toast.makeText(ShareActivity.this, "分享失败请稍后再试", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	View.OnClickListener closeDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.cancel();
        }
    };
}
