/*
 * Shows the logged-in user's summary on a settings tab and sends each row tap to its screen. From
 * onCreate to onDestroy the fragment listens to CityLocal and UserLocal. onChange, onResume and
 * restored state all set userInfo, and updateViews redraws the header from it. Most rows check
 * userInfo first and dispatch GO_LOGIN when it is null instead of opening their screen.
 * getUserPoints fetches the points when the tab becomes visible, or when it resumes with a cached
 * user detail, and writes the result straight into tvPoints.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.StatefulFragment;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.call.Callout;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.WebViewItem;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.M4GetOtoUserPoints;
import com.ixvito.mtho2o.model.user.UserInfo;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ShareActivity;
import com.ixvito.mtho2o.user.activity.entrust.EntrustListActivity;
import com.ixvito.mtho2o.user.activity.my.BrowseHistoryActivity;
import com.ixvito.mtho2o.user.activity.my.MyPointsActivity;
import com.ixvito.mtho2o.user.activity.my.MyProfileActivity;
import com.ixvito.mtho2o.user.activity.my.MySavePropActivity;
import com.ixvito.mtho2o.user.activity.my.MydailHistoryActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MySettingTabFragment extends StatefulFragment implements OnPropertyChangeListener {
 
	private View btnProfile;
	private View btnBook;
	private View btnFav;
	private View btnEntrust;
	private View btnCallHistory;
	private View btnVisitHistory;
	private View btnHelp;
	private View btnSetting;
	private View btnShare;
	private View btnPoints;
	private ImageView ivPic;
	private TextView tvTitle;
	private TextView tvPhone;
	private TextView tvHelpline;
	private TextView tvSex;
	private TextView tvPoints;
	
	private TextView tvNouser;
	
	/**
	 * Null means no one is logged in. It gates the row handlers and decides which header views
	 * updateViews shows, and it is saved and restored with instance state.
	 */
	private UserInfo userInfo;
	
	/**
	 * Holds the last points result, which only the tvPoints text reads. It is not saved with
	 * instance state.
	 */
	private M4GetOtoUserPoints userPoints; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is not called and the mysetting menu never reaches the
		// action bar.
		setHasOptionsMenu(true);
		
		// Registered here and removed in onDestroy. Keep the two pairs matched so the singletons
		// do not hold this fragment after it is destroyed.
		CityLocal.getInstance().addListener(this);
		UserLocal.getInstance().addListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.mysetting, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_mysetting_tab, container, false);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Only userInfo comes back here; the points text is rebuilt by the next getUserPoints
		// call.
		userInfo = (UserInfo) restoreState(savedInstanceState, "userInfo");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveState(outState, "userInfo", userInfo);
	}

	@Override
	protected void whenVisible() {
		super.whenVisible();
		
		// Refreshes the points each time the tab is shown, on top of the request onResume may
		// send.
		getUserPoints();	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The cached user detail takes precedence over a restored userInfo. When the detail is
		// null, the earlier userInfo is kept and no points request is sent.
		M4GetOtoUserInfo data = UserLocal.getInstance().getUserDetail();
		if (data != null) {
			userInfo = data.getUserInfo();
			
			getUserPoints();
		}
		// Runs even without a user, so the logged-out header and the helpline are still drawn.
		updateViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		CityLocal.getInstance().removeListener(this);
		UserLocal.getInstance().removeListener(this);
	}

	@Override
	protected void initViews() {
		super.initViews();

		ivPic = (ImageView) getView().findViewById(R.id.iv_pic);
		tvTitle = (TextView) getView().findViewById(R.id.tv_title);
		tvNouser = (TextView) getView().findViewById(R.id.tv_nouser);
		tvSex = (TextView) getView().findViewById(R.id.tv_sex);
		tvPhone = (TextView) getView().findViewById(R.id.tv_phone);
		tvHelpline = (TextView) getView().findViewById(R.id.tv_helpline);

		tvPoints  = (TextView) getView().findViewById(R.id.tvPoints);		

		btnProfile = getView().findViewById(R.id.btn_profile);
		btnProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard as most rows below: with no user, the tap only dispatches GO_LOGIN.
				if (userInfo == null) {
					goLoginActivity();
				
				} else {
 					Intent intent = new Intent(getActivity(), MyProfileActivity.class);
					// The profile screen gets the current userInfo under the data extra.
					intent.putExtra("data", userInfo);
					startActivity(intent);
				}
			}
		});
		
		btnBook = getView().findViewById(R.id.btn_book);
		btnBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				if (userInfo == null) {
					goLoginActivity();
					
				} else {
 			     	ThisApp.defaultDispatcher.dispatch(Event.make("GO_APPOINTMENT_RECORD", getActivity(), null));
				}
			}
		});
		
		btnFav = getView().findViewById(R.id.btn_fav);
		btnFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				if (userInfo == null) {
					goLoginActivity();
					
				} else {
					// Started through the activity, so the result for request code 15 goes to the
					// hosting activity's onActivityResult, not to this fragment.
					getActivity().startActivityForResult(new Intent(getActivity(), MySavePropActivity.class), 15);
 				}
			}
		});

		btnEntrust = getView().findViewById(R.id.btn_entrust);
		btnEntrust.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				if (userInfo == null) {
					goLoginActivity();
					
				} else {
 			     	startActivity(new Intent(getActivity(), EntrustListActivity.class));
				}
			}
		});
		
		btnCallHistory = getView().findViewById(R.id.btn_call_history);
		btnCallHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				if (userInfo == null) {
					goLoginActivity();
					
				} else {
 				 	 getActivity().startActivity(new Intent(getActivity(),MydailHistoryActivity.class));
				}
			}
		});
		
		btnVisitHistory = getView().findViewById(R.id.btn_visit_history);
		btnVisitHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// No login check, so guests can open browse history too. Request code 16
					// returns to the hosting activity.
					getActivity().startActivityForResult(new Intent(getActivity(), BrowseHistoryActivity.class), 16);
			}
		});
		
		btnHelp = getView().findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateViews sets the helpline text from the current city; when that text is
				// empty, the tap does nothing.
				if (tvHelpline.getText().toString().length() > 0) {
					Callout.callNumber(getActivity(), "客服电话", tvHelpline.getText().toString());
				}
			}
		});
		
		btnSetting = getView().findViewById(R.id.btn_setting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Settings open without a login check, by event through the shared dispatcher.
					ThisApp.defaultDispatcher.dispatch(Event.make("GO_SETTING", getActivity(), null));
			}
		});
		
		btnShare = getView().findViewById(R.id.btn_share);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				if (userInfo == null) {
					goLoginActivity();
					
				} else {
 					getActivity().startActivity(new Intent(getActivity(), ShareActivity.class));
				}
			}
		});
		
		btnPoints = getView().findViewById(R.id.btnPoints);
		btnPoints.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				if (userInfo == null) {
					goLoginActivity();
					
				} else {
 					Intent intent = new Intent(getActivity(), MyPointsActivity.class);
  					// Default points page, used unless the loop below finds a city entry.
  					String mypointsUrl = "https://m.homesite.example/userspace/user/mypoints.do";
 					// the city's web view list may override the default points page
 					List<WebViewItem> webViewList = CityLocal.getInstance().getWebViewList();
 					if (webViewList != null) {
 	 					for (WebViewItem item : webViewList) {
 	 						// The first item keyed mypoints wins, and its title field carries the
 	 						// replacement address. The break ignores any later match.
 	 						if ("mypoints".equals(item.getKey())) {
 	 							mypointsUrl = item.getTitle();
 	 							break;
 	 						}
 	 					}
 	 				}
 	 				// The access token, the current city from CityLocal and a fixed appType of
 	 				// OTOAOS are appended as query parameters to whichever address was chosen.
 	 				intent.putExtra("url", mypointsUrl
 	 						+ "?token="+UserLocal.getInstance().getCurrent().getAccessToken()
 	 						+ "&cityId="+CityLocal.getInstance().getCurrent()
 	 						+ "&appType=OTOAOS");
 					
 					getActivity().startActivity(intent);
				}
			}
		});
	}
	
    @Override
    protected void updateViews() {
        super.updateViews();
        // Cleared first, so a city with no service numbers, or no city at all, leaves the help row
        // inert instead of keeping the previous city's number.
        tvHelpline.setText("");
        City city = CityLocal.getInstance().getCurrentCity();
        if (city != null && city.getCsTel().size() > 0) {
        	// Only the first configured service number is shown, and it is the one the help row
        	// dials.
        	tvHelpline.setText(city.getCsTel().get(0).getOption_VALUE());
        }
    	// Logged out: show the no-user hint and hide the profile texts with INVISIBLE, so the
    	// layout keeps their space. The picture and points are reset too.
    	if (userInfo == null) {
    		tvNouser.setVisibility(View.VISIBLE);
    		
    		tvTitle.setVisibility(View.INVISIBLE);
    		tvPhone.setVisibility(View.INVISIBLE);
    		tvSex.setVisibility(View.INVISIBLE);
            ivPic.setImageResource(R.drawable.user_placeholder);
            tvPoints.setText("");
            
    	} else {
    		tvNouser.setVisibility(View.INVISIBLE);
    		
			tvTitle.setVisibility(View.VISIBLE);
			tvPhone.setVisibility(View.VISIBLE);
			tvSex.setVisibility(View.VISIBLE);
			
            // Loads the user's picture into ivPic, using the same placeholder as the logged-out
            // state.
            ImageLoader.load(getActivity(), userInfo.getUserPic(), ivPic, R.drawable.user_placeholder);
            
            tvTitle.setText(userInfo.getDisplayName());
            tvPhone.setText(userInfo.getMobile());
            
            // Sex codes: "1" gives the male string, "0" the female string, and anything else, null
            // included, an empty label.
            if ("1".equals(userInfo.getSex())) {
            	tvSex.setText(getString(com.ixvito.mtho2o.R.string.male));
            	
            } else if ("0".equals(userInfo.getSex())) {
            	tvSex.setText(getString(com.ixvito.mtho2o.R.string.female));
            	
            } else {
            	tvSex.setText("");
            }
    	}
    }

    public void updateProfile() {

	}

 	/**
 	 * Login opens through a GO_LOGIN event on ThisApp.defaultDispatcher rather than an Intent, so
 	 * the event's handler picks the screen.
 	 */
 	private void goLoginActivity() {
 		ThisApp.defaultDispatcher.dispatch(Event.make("GO_LOGIN", getActivity(), null));
	}
 	
 	/**
 	 * Sends a single getUserPoints service request behind a page loading indicator, but only when
 	 * UserLocal holds a user detail.
 	 */
 	private void getUserPoints() {
 		M4GetOtoUserInfo data = UserLocal.getInstance().getUserDetail();
		if (data != null) {
			new XServiceTaskManager(new DefaultPageLoadingProgressIndicator(this)) {
				@Override
				public void onFinished(Map<String, Object> result) {
					super.onFinished(result);
				}
			}
			.addTask(new XServiceTask("getUserPoints") {
				@Override
				protected RequestHandle doInBackground() {
					return ServiceUsages.getUserPoints("getUserPoints", this);
				}
				@Override
				public void onFinished(String tag, ServiceResult result) {
					// Errors go to StandardErrorHandler and leave tvPoints and userPoints
					// unchanged.
					if (result.isError()) {
						StandardErrorHandler.handle(getActivity(), result);
						
					} else {
						userPoints = (M4GetOtoUserPoints)result.getData();
						
						City currrentCity = CityLocal.getInstance().getCurrentCity();
						// The text is the points number, a unit character, then the city name in
						// brackets if a city is set. For example, 120 points in a city named A
						// gives 120, the unit, then "  (A)"; with no city, only the number and
						// unit.
						tvPoints.setText(""+userPoints.getPoints() + "分" + (currrentCity == null ? "" : "  (" + currrentCity.getCityName() + ")"));
					}
				}
			})
			.start();
		}
 	}
 	
	@Override
	public void onChange(String event, Object sender, Object data) {
		// Logout clears userInfo before redrawing. Login and update only redraw, so a new user
		// reaches the header through userInfo set elsewhere, such as onResume.
		if ("user.logout".equals(event)) {
			userInfo = null;
			updateViews();
		}
		if ("user.login".equals(event)) {
			updateViews();
		}
		if ("user.update".equals(event)) {
			updateViews();
		}
	}
}
