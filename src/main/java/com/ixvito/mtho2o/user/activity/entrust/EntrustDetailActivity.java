/*
 * Shows the detail screen for one entrust: saleId and cityId come from the launching intent, and
 * two chained service tasks load the entrust detail and then its agent's namecard. When both tasks
 * finish, updateActivityViews renders the progress bar, picture, counters, prices and agent block.
 * A progress value derived from the witQue code decides which action buttons are marked selected.
 * Each click handler treats a selected button as disabled and shows a toast instead of acting.
 * Data reloads when a child screen returns result 1 for request 13, or on the next resume after an
 * ENTRUST_DETAIL_CHANGE notification.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.image.ImageLoader;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.call.CallHistory;
import com.ixvito.mtho2o.connection.db.Connection;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.fragment.HorizontalProgressBarView;
import com.ixvito.mtho2o.fragment.call.Callout;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.agent.AgentNamecard;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.model.entrust.M4OtoEntrustInfos;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnPropertyChangeListener so ActivityManager can deliver change notifications to
 * onChange; registration happens in onCreate and removal in onDestroy.
 */
public class EntrustDetailActivity extends ThirdActionBarActivity implements
        OnPropertyChangeListener {

    private HorizontalProgressBarView bar;

    /**
     * Stays null until loadDetail succeeds; updateActivityViews does nothing while it is null, and
     * the action screens receive it as the "data" extra.
     */
    private M4GetEntrustDetail detail;
    /**
     * Left as it was when loadAgent reports an error; a null value hides the whole agent block.
     */
    private AgentNamecard namecard;

    private String saleId;

    private ImageView ivPic;
    private TextView tvTitle;
    private TextView tvAddress;
    private TextView tvStatus;
    private TextView tvPrice;
    private TextView tvUnit;
    private TextView tvPrice2;
    private TextView tvUnit2;
    private TextView tvReads;
    private TextView tvVisits;
    private TextView tvFavorites;
    private ImageView ivProfile;
    private TextView tvName;
    private TextView tvAgentTitle;
    private View btnProperty;
    private View btnComment;
    private View agentInfo;
    private View btnAddphoto;
    private View btnAdjustprice;
    private View btnUpdatesale;
    private View btnAddRate;
    private View btnPause;
    private View llDescript;

    /**
     * Created in initActivityViews and handed to the task manager in prepareActivityData to show
     * page loading while the tasks run.
     */
    private DefaultPageLoadingProgressIndicator indicator;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the inherited prepared flag and unregisters from ActivityManager, so change
        // notifications stop reaching the destroyed activity.
        isPreparedData = false;
        ActivityManager.getInstance().removeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entrustdetail);

        saleId = getIntent().getStringExtra("saleId");
        // cityId is an inherited field; both ids are passed to the detail request and to later
        // navigation bundles.
        cityId = getIntent().getStringExtra("cityId");

        // Registers this activity so ENTRUST_DETAIL_CHANGE notifications reach onChange.
        ActivityManager.getInstance().addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the loaded models along with the ids, so a recreated activity gets all four back
        // in onRestoreInstanceState under the same keys.
        saveState(outState, "saleId", saleId);
        saveState(outState, "detail", detail);
        saveState(outState, "namecard", namecard);
        saveState(outState, "cityId", cityId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each cast must match the type stored under its key by onSaveInstanceState.
        detail = (M4GetEntrustDetail) restoreState(savedInstanceState, "detail");
        saleId = (String) restoreState(savedInstanceState, "saleId");
        namecard = (AgentNamecard) restoreState(savedInstanceState, "namecard");
        cityId = (String) restoreState(savedInstanceState, "cityId");
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();
        indicator = new DefaultPageLoadingProgressIndicator(this);
        updateTitle(getString(R.string.entrust_detail_title));

        // All lookups refer to ids in activity_entrustdetail, which must already be set as the
        // content view.
        bar = (HorizontalProgressBarView) findViewById(R.id.hp_view);
        
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvUnit = (TextView) findViewById(R.id.tv_unit);
        
        tvPrice2 = (TextView) findViewById(R.id.tv_price2);
        tvUnit2 = (TextView) findViewById(R.id.tv_unit2);
        
        tvReads = (TextView) findViewById(R.id.tv_reads);
        tvVisits = (TextView) findViewById(R.id.tv_visits);
        tvFavorites = (TextView) findViewById(R.id.tv_favorites);
        ivProfile = (ImageView) findViewById(R.id.iv_profile);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvAgentTitle = (TextView) findViewById(R.id.tv_agent_title);

        btnProperty = findViewById(R.id.btn_property);
        btnComment = findViewById(R.id.btn_comment);
        agentInfo = findViewById(R.id.agentInfo);
        btnAddphoto = findViewById(R.id.btn_addphoto);
        btnAdjustprice = findViewById(R.id.btn_adjustprice);
        btnUpdatesale = findViewById(R.id.btn_updatesale);
        btnAddRate = findViewById(R.id.btn_rate);
        btnPause = findViewById(R.id.btn_pause);
        llDescript = findViewById(R.id.ll_descript);
    }

    @Override
    protected void prepareActivityData() {
        super.prepareActivityData();

        // Runs loadDetail and then loadAgent. loadAgent reads detail, which loadDetail's
        // onFinished stores, so it relies on running after it. The manager's onFinished then
        // renders everything at once.
        new XServiceTaskManager(indicator) {

            @Override
            public void onFinished(Map<String, Object> context) {
                updateActivityViews();
            }

            // Left empty: on failure or cancel the views are not refreshed and keep their previous
            // state.
            @Override
            public void onFailedOrCancelled(String taskTag, boolean isCancelled, Map<String, Object> context) {

            }

        }.addTask(new XServiceTask("loadDetail") {
            
            @Override
            protected RequestHandle doInBackground() {
                // The request is given the same tag as the task, so its result is routed back to
                // this task.
                return ServiceUsages.getEntrustDetail("loadDetail", this, saleId, cityId);
            }
            
            @Override
            public void onFinished(String tag, ServiceResult result) {
                // Errors go to the shared handler and leave detail unchanged; only a successful
                // result replaces it.
                if (result.isError()) {
                    StandardErrorHandler.handle(EntrustDetailActivity.this, result);
                } else {
                    detail = (M4GetEntrustDetail) result.getData();
                }
            }
            
        }).addTask(new XServiceTask("loadAgent") {
            
            @Override
            protected RequestHandle doInBackground() {
                // With no agent id there is nothing to fetch. The task completes itself with an
                // empty ServiceResult, and returning null means no request handle exists.
                if (!StringUtils.isEmpty(detail.getAgentId())) {                
                    return ServiceUsages.getAgentNamecard("loadAgent", this, detail.getAgentId(), detail.getCityId());
                } else {
                    process("loadAgent", new ServiceResult());
                    return null;
                }
            }
            
            @Override
            public void onFinished(String tag, ServiceResult result) {
                if (result.isError()) {
                    StandardErrorHandler.handle(EntrustDetailActivity.this, result);
                } else {
                    // Replaces the previous namecard with whatever data the successful result
                    // carries.
                    namecard = (AgentNamecard) result.getData();
                }
            }
            
        })
        .start();
    }

    /**
     * 通过不同进度值得显示进度条样式
     */
    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();
        // Before any detail has loaded, the method leaves every view as it is.
        if (detail == null) {
            return;
        } else {
            // Four step labels for the horizontal progress bar; the progress value places the
            // indicator among them.
            List<String> list = new ArrayList<String>();
            list.add("委托成功");
            list.add("核实信息");
            list.add("上门实勘");
            list.add("房源上架");
            // 一般情况是0.5，1.5，3.0三种状态
            float progress = 0.0f;
            // 如果witQue为空，默认为0.5
            // 如果witQue为101，默认为0.5
            // 如果witQue为102，默认为1.5
            // 如果witQue为105，跳转到已取消委托详情
            if (StringUtils.isEmpty(detail.getWitQue())
                    || "101".equals(detail.getWitQue())) {
                // An empty witQue or "101" gives 0.5. That keeps comment, price, sale-update and
                // pause buttons disabled, disables the property entry and shows the description
                // block.
                progress = (float) 0.5;
            } else if ("102".equals(detail.getWitQue())) {
                // "102" gives 1.5: the four action buttons become enabled, but the property entry
                // stays disabled because progress is still below 3.0.
                progress = (float) 1.5;
            } else if ("105".equals(detail.getWitQue())) {
                // "105" opens the cancelled-entrust screen with the same extras and finishes this
                // one. Progress stays 0.0 and the rest of this method still runs on the finishing
                // activity.
                ThisApp.defaultDispatcher.dispatch(Event.make("GO_ENTRUST_CANCELED_DETAIL", this, getIntent().getExtras()));
                finish();
            } else {
                // Any other code, for example "103", gives 3.0. This enables everything, hides the
                // description block and allows the property entry when propId is set.
                progress = (float) 3.0;
            }
            bar.refreshView(list, progress, null);
            // An entrust in deal status always shows the placeholder instead of loading its
            // picture.
            if (M4OtoEntrustInfos.STATUS_DEAL.equals(detail.getPropStatus())) {
                ivPic.setImageResource(R.drawable.placeholder);
            } else {
                ImageLoader.load(this, detail.getPicPath(), ivPic,
                        R.drawable.placeholder);
            }
            StringBuffer sb = new StringBuffer();
            // The title joins district name, layout (only for living property types) and built
            // area, separated by two spaces; roomCount is turned into a string with + "".
            sb.append(detail.getDicName() + "  ");
            if (CityLocal.getInstance().isLiveProperty(detail.getPropertyType())) {
                sb.append(CityLocal.getInstance().getHouseLayout(detail.getRoomCount() + "") + "  ");
            }
            sb.append(CityLocal.getInstance().getBuiltArea(detail.getBuiltArea()));
            tvTitle.setText(sb.toString());
            StringBuffer sb1 = new StringBuffer();
            // Empty address parts are skipped. When all three are empty, the address text is
            // empty.
            if (!StringUtils.isEmpty(detail.getBuildName())) {
                sb1.append(detail.getBuildName() + "  ");
            }
            if (!StringUtils.isEmpty(detail.getHouseNo())) {
                sb1.append(detail.getHouseNo() + "  ");
            }
            if (!StringUtils.isEmpty(detail.getAddressDetail())) {
                sb1.append(detail.getAddressDetail());
            }
            tvAddress.setText(sb1.toString());
            // Only the reads counter goes through Html.fromHtml, so its string resource may
            // contain markup; visits and favorites are plain formatted strings.
            tvReads.setText(Html.fromHtml(getResources().getString(R.string.entrust_counter_reads, detail.getVisitTime() + "")));
            tvVisits.setText(getResources().getString(R.string.entrust_counter_visits, detail.getInspecTime()));
            tvFavorites.setText(getResources().getString(R.string.entrust_counter_favorites, detail.getCollectTime()));
            
            String priceStr, unitStr;
            // The first price pair is always shown; whether the second pair is shown depends on
            // the sale type below.
            tvPrice.setVisibility(View.VISIBLE);
            tvUnit.setVisibility(View.VISIBLE);
            // "S" shows the sale price and "R" the rent price in the first pair with the second
            // pair hidden. Any other type, such as "B", shows sale in the first pair and rent in
            // the second.
            if ("S".equals(detail.getSaleType())) {
                priceStr = CityLocal.getInstance().getPrice(detail.getPropertyType(), detail.getSaleType(), detail.getSalePrice(), detail.getBuiltArea() + "");
                tvPrice.setText(priceStr);
                unitStr = CityLocal.getInstance().getPropertyUnit(detail.getPropertyType(), detail.getSaleType());
                tvUnit.setText(unitStr);
                
                tvPrice2.setVisibility(View.GONE);
                tvUnit2.setVisibility(View.GONE);
            } else if ("R".equals(detail.getSaleType())) {
                priceStr = CityLocal.getInstance().getPrice(detail.getPropertyType(), detail.getSaleType(), detail.getRentPrice(), detail.getBuiltArea() + "");
                tvPrice.setText(priceStr);
                unitStr = CityLocal.getInstance().getPropertyUnit(detail.getPropertyType(), detail.getSaleType());
                tvUnit.setText(unitStr);
                
                tvPrice2.setVisibility(View.GONE);
                tvUnit2.setVisibility(View.GONE);
            } else {
                priceStr = CityLocal.getInstance().getPrice(detail.getPropertyType(), "S", detail.getSalePrice(), detail.getBuiltArea() + "");
                unitStr = CityLocal.getInstance().getPropertyUnit(detail.getPropertyType(), "S");
                tvPrice.setText(priceStr);
                tvUnit.setText(unitStr);
                
                priceStr = CityLocal.getInstance().getPrice(detail.getPropertyType(), "R", detail.getRentPrice(), detail.getBuiltArea() + "");
                unitStr = CityLocal.getInstance().getPropertyUnit(detail.getPropertyType(), "R");
                tvPrice2.setText(priceStr);
                tvUnit2.setText(unitStr);
                
                tvPrice2.setVisibility(View.VISIBLE);
                tvUnit2.setVisibility(View.VISIBLE);
            }
            tvPrice2.refreshDrawableState();
            tvUnit2.refreshDrawableState();
                    
            // A null namecard, either never loaded or from an earlier failure, hides the agent
            // block entirely.
            if (namecard == null) {
                agentInfo.setVisibility(View.GONE);
            } else {
                agentInfo.setVisibility(View.VISIBLE);
                // A card without user info still shows the block, with the placeholder avatar and
                // an empty name.
                if (namecard.getUserInfo() == null) {
                    ImageLoader.load(this, null, ivProfile, R.drawable.user_placeholder);
                    tvName.setText(null);
                } else {
                    ImageLoader.load(this, namecard.getUserInfo().getUserPic(), ivProfile, R.drawable.user_placeholder);
                    tvName.setText(namecard.getUserInfo().getDisplayName());
                }
            }
            // 进度未达到1.0时，以下按钮不可用（selected表示不可用）
            if (progress < 1.0f) {
                // Of the assigned values, only 0.5 and the 0.0 left by the cancelled branch land
                // here; btnAddphoto and btnAddRate are not changed by this method.
                btnComment.setSelected(true);
                btnAdjustprice.setSelected(true);
                btnUpdatesale.setSelected(true);
                btnPause.setSelected(true);
            } else {
                btnComment.setSelected(false);
                btnAdjustprice.setSelected(false);
                btnUpdatesale.setSelected(false);
                btnPause.setSelected(false);
            }
            // 物业页入口：进度达到3.0并且propId存有值时，才可点进物业详情，
            // 否则显示为灰色
            if (progress < 3.0f || StringUtils.isEmpty(detail.getPropId())) {
                // For example, progress 3.0 with an empty propId still greys out the property
                // entry, and so does 1.5 with a propId.
                btnProperty.setSelected(true);    
            } else {
                btnProperty.setSelected(false);
            }

            if (progress == 3.0f) {
                // The exact float comparison holds because progress is only ever assigned literal
                // constants.
                llDescript.setVisibility(View.GONE);
            } else {
                llDescript.setVisibility(View.VISIBLE);
            }
        }

    }

    // 发表评论
    public void addComment(View v) {
        // Every action handler starts with the same check: a selected view counts as disabled and
        // only shows a toast.
        if (v.isSelected()) {
            Toast.makeText(this, R.string.entrust_disablednow, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AddCommentActivity.class);
        // The child screen receives the whole detail object under "data".
        intent.putExtra("data", detail);
        startActivity(intent);
    }

    // 点击物业出租页或出售页
    public void goProperty(View v) {
        if (v.isSelected()) {
            Toast.makeText(this, R.string.entrust_disablednow, Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing propId does nothing, even if the button was not greyed out.
        if (StringUtils.isEmpty(detail.getPropId())) {
            return;
        }
        // For type "B" the user picks a page: the yes button opens the rent view ("R") and the no
        // button opens the sale view ("S").
        if ("B".equals(detail.getSaleType())) {
            dialog = ConfirmDialog.createConfirmDialog(this,
                    "提示信息", "请选择", "出租页", "出售页", yesClickListener,
                    noClickListener);
            dialog.show();
        } else {
            Bundle bundle = new Bundle();

            bundle.putString("id", detail.getPropId());
            // Other sale types are passed through as they are, so the property screen opens for
            // the entrust's own type.
            bundle.putString("PROPERTY_SALE_TYPE", detail.getSaleType());
            bundle.putString("title", detail.getDicName());
            bundle.putString("cityId", cityId);
            ThisApp.defaultDispatcher.dispatch(Event.make(
                    "GO_SECOND_PROPERTY", this, bundle));

        }
    }

    /**
     * Holds the chooser dialog shown by goProperty so both listeners can dismiss it before
     * navigating.
     */
    private Dialog dialog;

    View.OnClickListener yesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            goPropertyView("R");
        }
    };

    View.OnClickListener noClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            goPropertyView("S");
        }
    };

    private void goPropertyView(String saleType) {
        // Builds the same bundle as goProperty's direct branch, but with the sale type chosen in
        // the dialog.
        Bundle bundle = new Bundle();

        bundle.putString("id", detail.getPropId());
        bundle.putString("PROPERTY_SALE_TYPE", saleType);
        bundle.putString("cityId", cityId);
        bundle.putString("title", detail.getDicName());
        ThisApp.defaultDispatcher.dispatch(Event.make("GO_SECOND_PROPERTY",
                this, bundle));

    }

    // 添加图片
    public void addPhoto(View v) {
        if (v.isSelected()) {
            Toast.makeText(this, R.string.entrust_disablednow, Toast.LENGTH_SHORT).show();
            return;
        }

        // The change notification goes out before navigating. Because this activity is registered,
        // onChange sets dataChange and the screen reloads when it resumes.
        ActivityManager.getInstance().notifyDataChange("ENTRUST_DETAIL_CHANGE", null);

        Bundle bundle = new Bundle();
        // Uses the saleId from the loaded detail rather than the one from the intent.
        bundle.putString("entrustId", detail.getSaleId());
        bundle.putString("cityId", cityId);
        ThisApp.defaultDispatcher.dispatch(Event.make("GO_ENTRUST_ADD_PIC", this, bundle));
    }

    // 调整价格
    public void adjustPrice(View v) {
        if (v.isSelected()) {
            Toast.makeText(this, R.string.entrust_disablednow, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AdjustPriceActivity.class);
        intent.putExtra("data", detail);
        startActivity(intent);
    }

    // 暂停委托
    public void pauseEntrust(View v) {
        if (v.isSelected()) {
            Toast.makeText(this, R.string.entrust_disablednow, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, PauseEntrustActivity.class);
        intent.putExtra("data", detail);
        startActivity(intent);
    }

    // 修改房源信息
    public void updateSale(View v) {
        if (v.isSelected()) {
            Toast.makeText(this, R.string.entrust_disablednow, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, UpdateSaleActivity.class);
        intent.putExtra("data", detail);
        // Passes the current sale type separately from the detail object.
        intent.putExtra("currentSaleType", detail.getSaleType());
        startActivity(intent);
    }

    // 添加备注
    public void addMemo(View v) {
        if (v.isSelected()) {
            Toast.makeText(this, R.string.entrust_disablednow, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AddMemoActivity.class);
        intent.putExtra("data", detail);
        startActivity(intent);
    }

    // 评分
    public void addRate(View v) {
        if (v.isSelected()) {
            Toast.makeText(this, R.string.entrust_disablednow, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AddRateActivity.class);
        intent.putExtra("data", detail);
        startActivity(intent);
    }

    /**
     * 打电话
     * 
     * @param view
     */
    public void call(View view) {
        // This needs namecard and its user info to be non-null. A null namecard hides agentInfo,
        // but user info may still be null: then there is no one to call.
        if (namecard.getUserInfo() == null) {
            Toast.makeText(this, "暂无顾问信息", Toast.LENGTH_SHORT).show();
            return;
        }
        // The call record holds the current user and the agent's name, id, picture and mobile. The
        // agent's display name is stored as the district name.
        CallHistory callHistory = new CallHistory();
        callHistory.setUserId(UserLocal.getInstance().getCurrentUserId());
        callHistory.setDistrictName(namecard.getUserInfo().getDisplayName());
        callHistory.setReceiverId(namecard.getUserInfo().getUserId());
        callHistory.setPic(namecard.getUserInfo().getUserPic());
        callHistory.setPhoneNum(namecard.getUserInfo().getMobile());
        Callout.callNumber(this, callHistory);
    }

    /**
     * 发送消息
     * 
     * @param view
     */
    public void sendMessage(View view) {
        // As in call, a card with no user info has no one to write to.
        if (namecard.getUserInfo() == null) {
            Toast.makeText(this, "暂无顾问信息", Toast.LENGTH_SHORT).show();
            return;
        }
        Connection conn = new Connection();
        // The current user's id is turned into a string with + "" before being set.
        conn.setUserId(UserLocal.getInstance().getCurrent().getUserId() + "");
        conn.setFriendId(namecard.getUserInfo().getUserId());
        conn.setFriendName(namecard.getUserInfo().getDisplayName());
        conn.setFriendPic(namecard.getUserInfo().getUserPic());

        Bundle bundle = new Bundle();
        // The chat screen gets the connection as a serializable extra under "connection".
        bundle.putSerializable("connection", conn);
        ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", this, bundle));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only for request code 13 with result code 1; any other result leaves the shown
        // data unchanged.
        if (requestCode == 13 && 1 == resultCode) {
            prepareActivityData();
        }
    }

    /**
     * Set by onChange and consumed by onResume, so reloading waits until this screen is visible
     * again.
     */
    private boolean dataChange;

    @Override
    public void onChange(String tag, Object source, Object data) {
        // Other tags are ignored.
        if ("ENTRUST_DETAIL_CHANGE".equals(tag)) {
            dataChange = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dataChange) {
            // Cleared before reloading, so one notification triggers exactly one reload.
            dataChange = false;
            prepareActivityData();
        }
    }
}
