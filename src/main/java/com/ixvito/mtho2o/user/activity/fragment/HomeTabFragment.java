/*
 * Runs the home tab: a looping radar-then-ripple animation, a data load whose results count up on
 * screen, and a popup of five buttons set on a circle that dispatch navigation events.
 * timerHandler drives the animation loop. onResume starts it and onPause clears it. prepareData
 * runs three service tasks that fill lastDayCount, countProp and loanConfig. A successful
 * getLoanConfig calls updateViews, which shows the loan banner, animates both counts from zero and
 * may open the popup. initViews must run before updateViews, onClick or onPause, because gifView,
 * radaView, buttonsDialog and indicator are assigned there. onStop and onPause drop the animators
 * so they are rebuilt on the next use.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eagletsoft.mobi.common.CirclePositionHelper;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.fragment.StatefulFragment;
import com.eagletsoft.mobi.common.model.Position;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.FixScaleImageView;
import com.ixvito.mtho2o.fragment.MainRadaView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.LoanConfig;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.my.LoanActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HomeTabFragment extends StatefulFragment implements View.OnClickListener {
    /**
     * Length of the radar phase: message 0 schedules the first ripple message 5000 ms after the
     * radar starts.
     */
    private static final long ANIMATION_TIMMER = 5000;

    /**
     * Delay between ripple pulses, and between the last pulse and the return to the radar phase.
     */
    private static final long RIPPLE_ANIMATION_TIMMER = 2000;

    private MainRadaView radaView;

    private TextView mainApplyNum;

    private TextView mainOnsaleNum;

    /**
     * Result of loadVoteCount, shown in mainApplyNum. It starts at 0 so the count-up animation has
     * an end value before any data arrives, and it survives recreation through
     * onSaveInstanceState.
     */
    private Integer lastDayCount = 0;

    /**
     * Result of getPropCount, shown in mainOnsaleNum; it is saved and restored like lastDayCount.
     */
    private Integer countProp = 0;

    /**
     * Ripple pulse on v_ripple. It is built lazily by message 1 and set to null in onStop and
     * onPause, so the next pulse builds a fresh one.
     */
    private AnimatorSet scaleAnimator;

    /**
     * Count-up animation. Its end values are taken from the counts when it is built; a restart
     * reuses them, and its end listener then writes the current fields.
     */
    private AnimatorSet numberAnimator;

    private Dialog buttonsDialog;

    private View view;

    /**
     * One-shot request to open the popup on the next updateViews; it is cleared once the dialog is
     * shown.
     */
    private boolean performDialogShow = false;
    
    /**
     * Loan banner settings; when null, or when its url is empty, updateViews hides gifView.
     */
    private LoanConfig loanConfig;

    /**
     * Takes effect only on the next updateViews call, which in prepareData happens after
     * getLoanConfig succeeds.
     */
    public void setPerformDialogShow(boolean performDialogShow) {
		this.performDialogShow = performDialogShow;
	}

	/**
	 * Ripple pulses since the last radar phase; message 0 resets it.
	 */
	private int rippleCount = 0;

    /**
     * Two-state loop. what 0 is the radar phase and what 1 is one ripple pulse. Each message
     * schedules the next, so a single chain runs from onResume until onPause removes all messages.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    radaView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rl_start).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.v_ripple).setVisibility(View.INVISIBLE);
                    radaView.startRadar();
                    // Stops a pulse that may still be running, so the ripple does not play under
                    // the radar.
                    if (scaleAnimator != null) {
                        scaleAnimator.cancel();
                    }
                    rippleCount = 0;
                    // After 5000 ms the first ripple message takes over from the radar.
                    timerHandler.sendMessageDelayed(timerHandler.obtainMessage(1), ANIMATION_TIMMER);
                    break;
                case 1:
                    radaView.setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.rl_start).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.v_ripple).setVisibility(View.VISIBLE);

                    radaView.stopRadar();

                    // Built on first use; its end listener hides the ripple again after each
                    // pulse.
                    if (scaleAnimator == null) {
                        scaleAnimator = new AnimatorSet();
                        scaleAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                getView().findViewById(R.id.v_ripple).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                        });

                        // Each playTogether call adds one animator with no ordering, so all three
                        // run at once. The ripple grows to 1.2x and fades to 0.3 alpha over 700
                        // ms, after a 500 ms delay.
                        scaleAnimator.playTogether(ObjectAnimator.ofFloat(getView().findViewById(R.id.v_ripple), "scaleX",
                                1.0f, 1.2f));
                        scaleAnimator.playTogether(ObjectAnimator.ofFloat(getView().findViewById(R.id.v_ripple), "scaleY",
                                1.0f, 1.2f));
                        scaleAnimator.playTogether(ObjectAnimator.ofFloat(getView().findViewById(R.id.v_ripple), "alpha",
                                1.0f, 0.3f));
                        scaleAnimator.setDuration(700);
                        scaleAnimator.setStartDelay(500);
                        scaleAnimator.start();
                    } else {
                        // Cancel before start so the pulse restarts from its start values.
                        scaleAnimator.cancel();
                        scaleAnimator.start();
                    }

                    // rippleCount is checked before it is incremented. With values 0, 1 and 2
                    // another pulse follows 2000 ms later; at 3 the radar returns. That gives four
                    // pulses per cycle.
                    if (rippleCount > 2) {
                        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(0), RIPPLE_ANIMATION_TIMMER);
                    } else {
                        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(1), RIPPLE_ANIMATION_TIMMER);
                    }

                    rippleCount++;
                    break;
            }
        }
    };

    /**
     * setHasOptionsMenu makes onCreateOptionsMenu run; the inflated view is kept in view for
     * initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.fragment_home_tab, container, false);
        return view;
    }

    /**
     * These keys must match those read in onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState, "lastDayCount", lastDayCount);
        saveState(outState, "countProp", countProp);
        saveState(outState, "loanConfig", loanConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The casts match the types stored by onSaveInstanceState.
        lastDayCount = (Integer) restoreState(savedInstanceState, "lastDayCount");
        countProp = (Integer) restoreState(savedInstanceState, "countProp");
        loanConfig = (LoanConfig) restoreState(savedInstanceState, "loanConfig");
    }
    
    /**
     * gifView opens LoanActivity on click. The radar's end listener shows the start button and
     * ripple again. Both rl_start and the radar open the popup through onClick. initPopupDialog
     * must run here because onClick and updateViews use buttonsDialog.
     */
    @Override
    protected void initViews() {
        super.initViews();
        gifView = (FixScaleImageView) getView().findViewById(R.id.gv_view);
        gifView.setBaseOnWidth(true);
        gifView.setFixScale(0.187);
        gifView.setOnClickListener(loanClickListner);
        mainApplyNum = (TextView) view.findViewById(R.id.main_apply_num);
        mainOnsaleNum = (TextView) view.findViewById(R.id.main_onsale_num);
        view.findViewById(R.id.ll_sell).setOnClickListener(this);
        view.findViewById(R.id.ll_rent).setOnClickListener(this);

        radaView = (MainRadaView) view.findViewById(R.id.v_radar);
        radaView.setAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                getView().findViewById(R.id.rl_start).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.v_ripple).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        // rl_start and radaView share onClick, where either id opens buttonsDialog.
        getView().findViewById(R.id.rl_start).setOnClickListener(this);
        radaView.setOnClickListener(this);

        initPopupDialog();

        // The refresh action reruns the whole load through prepareData.
        indicator = new DefaultPageLoadingProgressIndicator(this);
        indicator.setOnRefreshListner(new View.OnClickListener() {
            @Override public void onClick(View v) {
                prepareData();
            }
        });
    }

    /**
     * Runs three tasks through one XServiceTaskManager tied to indicator. Each onFinished stores
     * its data only when the result is not an error, so a failed task keeps the previous value.
     * Only a successful getLoanConfig calls updateViews. That call reads lastDayCount and
     * countProp as they stand at that moment.
     */
    @Override
    protected void prepareData() {
        super.prepareData();

        new XServiceTaskManager(indicator)
            .addTask(new XServiceTask("loadVoteCount") {

                @Override
                protected RequestHandle doInBackground() {
                    return ServiceUsages.getVoteCount("loadVoteCount", this);
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    if (!result.isError()) {
                        // Assumes the service data for this tag is an Integer.
                        lastDayCount = (Integer) result.getData();
                    }
                }
                
            })
            .addTask(new XServiceTask("getPropCount") {

                @Override
                protected RequestHandle doInBackground() {
                    return ServiceUsages.getPropCount("getPropCount", this);
                }

                @Override
                public void onFinished(String tag, ServiceResult result) {
                    if (!result.isError()) {
                        countProp = (Integer) result.getData();
                    }
                }
                
            })
            .addTask(new XServiceTask("getLoanConfig") {
    
                @Override
                protected RequestHandle doInBackground() {
                    return ServiceUsages.getLoanConfig("getLoanConfig", this);
                }
    
                @Override
                public void onFinished(String tag, ServiceResult result) {
                    if (!result.isError()) {
                        loanConfig = (LoanConfig) result.getData();
                        // Qualified this refers to the fragment, not the anonymous task.
                        HomeTabFragment.this.updateViews();
                    }
                }
                
            })
            .start();
    }
    
    /**
     * Starts the animation chain one second after resume; onPause removes every pending message,
     * so chains do not pile up across resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(0), 1000);
    }

    /**
     * Shows or hides the loan banner, starts or restarts the count-up, and opens the popup if a
     * request is pending.
     */
    @Override
    protected void updateViews() {
        super.updateViews();
        
        // The banner is shown only when there is a url, because the click handler passes that url
        // to LoanActivity. The image itself comes from getIcon.
        if (loanConfig == null || StringUtils.isEmpty(loanConfig.getUrl())) {
            gifView.setVisibility(View.GONE);
        } else {
            Glide
                .with(this)
                .load(loanConfig.getIcon())
                .placeholder(R.drawable.placeholder)
                .into(gifView);
            gifView.setVisibility(View.VISIBLE);
        }

        if (numberAnimator == null) {
            numberAnimator = new AnimatorSet();
            // Both animators run from 0 to the value read now; for example, a count of 35 shows 0
            // up to 35 over 2000 ms.
            ValueAnimator lastDayCountAnimator = ValueAnimator.ofInt(0, lastDayCount);
            ValueAnimator countPorpAnimator = ValueAnimator.ofInt(0, countProp);
            lastDayCountAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mainApplyNum.setText(animation.getAnimatedValue().toString());
                }
            });
            countPorpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mainOnsaleNum.setText(animation.getAnimatedValue().toString());
                }
            });
            numberAnimator.playTogether(lastDayCountAnimator, countPorpAnimator);
            numberAnimator.setDuration(2000);
            numberAnimator.start();
    
            // Added after start, but the end callback still fires. It writes the field values,
            // which may be newer than the animated end values.
            numberAnimator.addListener(new Animator.AnimatorListener() {
    
                @Override
                public void onAnimationStart(Animator animation) {
                }
    
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainApplyNum.setText("" + String.valueOf(lastDayCount));
                    mainOnsaleNum.setText("" + String.valueOf(countProp));
                }
    
                @Override
                public void onAnimationCancel(Animator animation) {
                }
    
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        else {
            // Restarts from 0 toward the end values captured when the set was built.
            numberAnimator.cancel();
            numberAnimator.start();
        }

        if (performDialogShow) {
            buttonsDialog.show();
            performDialogShow = false;
        }
    }

    /**
     * Both animators are dropped, so the next updateViews and the next ripple message build new
     * ones. A new numberAnimator picks up the current counts.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (scaleAnimator != null) {
            scaleAnimator.cancel();
            scaleAnimator = null;
        }
        if (numberAnimator != null) {
            numberAnimator.cancel();
            numberAnimator = null;
        }
    }

    /**
     * Menu item holding the city name; it is kept so onCitySelected can retitle it.
     */
    private MenuItem miCity;
    /**
     * City chosen through onCitySelected; it takes priority over CityLocal's current city when the
     * menu is built.
     */
    private City currentCity;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main , menu);
        MenuItem item = menu.findItem(R.id.action_localtion);
        item.setTitle(CityLocal.getInstance().getCurrentCity() == null ? "" : CityLocal.getInstance().getCurrentCity().getCityName());
        if (currentCity != null) {
            item.setTitle(currentCity.getCityName());
        }
        miCity = item;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rt;

        if (item.getItemId() == R.id.action_localtion) {
            // GET_LOCATION is dispatched only when more than one city exists. The item is still
            // consumed by returning true.
            if(CityLocal.getInstance().getCityList().size() > 1){
                ThisApp.defaultDispatcher.dispatch(Event.make("GET_LOCATION", getActivity(), null));
            }
            rt = true;
        }
        else {
            rt = super.onOptionsItemSelected(item);
        }

        return rt;
    }

	@Override
	protected void whenVisible() { super.whenVisible(); }

	/**
	 * The five popup buttons, filled in initPopupDialog in the order that sets their circle
	 * positions.
	 */
	private List<ImageView> bottonList;

    /**
     * Each if is checked on its own against the clicked id. rl_start and the radar open the popup.
     * The popup buttons dispatch SEARCH_HOUSE with a property type and sale type, except the
     * new-house button, which dispatches GO_PROPERTY_LIST. ll_sell and ll_rent dispatch
     * GO_SELL_APPLY with "S" or "R".
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.rl_start || vId == radaView.getId()) {
            buttonsDialog.show();
        }
        // Rent and second-house buttons send the same property type and differ only in sale type,
        // "R" versus "S".
        if(vId == R.id.main_rent_btn){
            Bundle extra = new Bundle();
            extra.putBoolean("is_search_house_from_building", false);
            extra.putString("PROPERTY_TYPE", "ProType001");
            extra.putString("PROPERTY_SALE_TYPE", "R");
            ThisApp.defaultDispatcher.dispatch(Event.make("SEARCH_HOUSE", getActivity(), extra));
        }
        if(vId == R.id.main_new_hour_btn){
            ThisApp.defaultDispatcher.dispatch(Event.make("GO_PROPERTY_LIST", getActivity(), new Bundle()));
        }
        if(vId == R.id.main_shop_btn){
            Bundle extra = new Bundle();
            extra.putBoolean("is_search_house_from_building", false);
            extra.putString("PROPERTY_TYPE", "ProType003");
            extra.putString("PROPERTY_SALE_TYPE", "S");
            ThisApp.defaultDispatcher.dispatch(Event.make("SEARCH_HOUSE", getActivity(), extra));
        }
        if(vId == R.id.main_office_btn){
            Bundle extra = new Bundle();
            extra.putBoolean("is_search_house_from_building", false);
            extra.putString("PROPERTY_TYPE", "ProType002");
            extra.putString("PROPERTY_SALE_TYPE", "S");
            ThisApp.defaultDispatcher.dispatch(Event.make("SEARCH_HOUSE", getActivity(), extra));
        }
        if(vId == R.id.main_second_house_btn){
            Bundle extra = new Bundle();
            extra.putBoolean("is_search_house_from_building", false);
            extra.putString("PROPERTY_TYPE", "ProType001");
            extra.putString("PROPERTY_SALE_TYPE", "S");
            ThisApp.defaultDispatcher.dispatch(Event.make("SEARCH_HOUSE", getActivity(), extra));
        }
        if(vId == R.id.ll_sell){
            Bundle extra = new Bundle();
            extra.putString("PROPERTY_SALE_TYPE", "S");
            ThisApp.defaultDispatcher.dispatch(Event.make("GO_SELL_APPLY", getActivity(), extra));
        }
        if(vId == R.id.ll_rent){
            Bundle extra = new Bundle();
            extra.putString("PROPERTY_SALE_TYPE", "R");
            ThisApp.defaultDispatcher.dispatch(Event.make("GO_SELL_APPLY", getActivity(), extra));
        }
    }

	/**
	 * Returns the tab to its idle look: dialog closed, radar stopped and hidden, start button
	 * shown, ripple hidden. It also removes all pending timer messages, so the loop restarts only
	 * from onResume.
	 */
	@Override
	public void onPause() {
        if (buttonsDialog != null && buttonsDialog.isShowing()) {
            buttonsDialog.dismiss();
        }
        radaView.stopRadar();
        timerHandler.removeCallbacksAndMessages(null);
        if (scaleAnimator != null) {
            scaleAnimator.cancel();
            scaleAnimator = null;
        }
        radaView.setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.rl_start).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.v_ripple).setVisibility(View.INVISIBLE);
		super.onPause();
	}

    /**
     * The dialog is square, with each side at 80% of the shorter screen side. For example, a
     * 1080x1920 display gives 864x864. The same size feeds the button layout.
     */
    public void initPopupDialog()
    {
        buttonsDialog = new Dialog(getActivity(), R.style.self_dialog);
        buttonsDialog.setContentView(R.layout.home_fragment_popup_btns);

        Window dialogWindow = buttonsDialog.getWindow();
        WindowManager.LayoutParams dialoglp = dialogWindow.getAttributes();
        int screanWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int screanHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        int popupSize;
        if (screanWidth >  screanHeight) {
        	popupSize = (int) (screanHeight * 0.8);
        } else {
        	popupSize = (int) (screanWidth * 0.8);
        }
        dialoglp.width = popupSize;
        dialoglp.height = popupSize;
        dialogWindow.setAttributes(dialoglp);
        FrameLayout layout = (FrameLayout) buttonsDialog.findViewById(R.id.popup_buttons_layout);

        // List order decides which circle position each button gets in resetButtonsLayout.
        bottonList = new ArrayList<ImageView>();

        ImageView rentButton = (ImageView) layout.findViewById(R.id.main_rent_btn);
        bottonList.add(rentButton);
        ImageView newHouseBtn = (ImageView) layout.findViewById(R.id.main_new_hour_btn);
        bottonList.add(newHouseBtn);
        ImageView shopBtn = (ImageView) layout.findViewById(R.id.main_shop_btn);
        bottonList.add(shopBtn);
        ImageView officeBtn = (ImageView) layout.findViewById(R.id.main_office_btn);
        bottonList.add(officeBtn);
        ImageView secondHouseBtn = (ImageView) layout.findViewById(R.id.main_second_house_btn);
        bottonList.add(secondHouseBtn);

        resetButtonsLayout(bottonList, layout, popupSize);
    }

    // 重新设置按钮位置、大小
    protected void resetButtonsLayout(List<ImageView> popup_btns,
            FrameLayout layout, int popupSize) {
    	// Worked example for popupSize 864: buttons are 172 by 259 with offsets 86 and 129. The
    	// center is at (432, 432) and the circle radius is 259. CirclePositionHelper returns one
    	// point per button.
    	int imageWidth, imageHeght, imageXOffset, imageYOffset;
    	int popupCenterX, popupCenterY, r;
    	List<Position> positionList;

    	imageWidth = (int) (popupSize * 0.2);
    	imageHeght = (int) (popupSize * 0.3);

    	imageXOffset = imageWidth / 2;
    	imageYOffset = imageHeght / 2;
        popupCenterX = popupSize / 2;
        popupCenterY = popupSize / 2;

    	r = (int) (popupSize * 0.3);

    	positionList = CirclePositionHelper.generationPosition(popupCenterX, popupCenterY, r, popup_btns.size());

    	// Every button uses this fragment's onClick, where its id selects the event to dispatch.
    	for (int i = 0; i < popup_btns.size(); ++i){
    		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageWidth, imageHeght);
    		lp.gravity = Gravity.TOP;
    		ImageView view = popup_btns.get(i);
            view.setClickable(true);
            view.setOnClickListener(this);
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    		// Subtracting half the button size from each margin centers the button on its circle
    		// point rather than placing its corner there.
    		lp.setMargins(positionList.get(i).getX() - imageXOffset, positionList.get(i).getY() - imageYOffset, 0, 0);
    		view.setLayoutParams(lp);
    	}
    }

    /**
     * A null city is ignored. Otherwise the city is kept for later menu rebuilds, the current menu
     * title is updated if the menu exists, and all data is reloaded.
     */
    public void onCitySelected(City city) {
        if (city != null) {
            currentCity = city;
            if (miCity != null) {
                miCity.setTitle(city.getCityName());
            }
            prepareData();
        }
    }
    
    
    /**
     * Loan banner image; it is assigned in initViews and shown or hidden by updateViews.
     */
    private FixScaleImageView gifView;
    
    /**
     * Passes loanConfig's url to LoanActivity under "loanUrl". updateViews shows gifView only when
     * that url is non-empty.
     */
    private View.OnClickListener loanClickListner = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          Intent intent = new Intent(getActivity(), LoanActivity.class);
          Bundle bundle = new Bundle();
          bundle.putString("loanUrl", loanConfig.getUrl());
          intent.putExtras(bundle);
          getActivity().startActivity(intent);
      }
    };
    /**
     * Created in initViews; it is used by every XServiceTaskManager in prepareData, and its
     * refresh action calls prepareData again.
     */
    DefaultPageLoadingProgressIndicator indicator;

}
