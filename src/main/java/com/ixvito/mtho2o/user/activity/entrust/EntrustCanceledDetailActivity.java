/*
 * Shows the detail of a canceled entrust, found by a saleId passed in the launching intent.
 * prepareActivityData runs two service tasks: the first fetches the entrust detail into data, and
 * the second uses that detail's agent id to fetch the agent namecard into namecard. When every
 * task is done, updateActivityViews fills the header, address and agent card from those two
 * fields. A registered change listener only sets dataChange, and the reload waits for the next
 * onResume. The click handlers read data or namecard to start rating, calling or chatting.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.ixvito.mtho2o.fragment.call.Callout;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.agent.AgentNamecard;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.model.entrust.M4OtoEntrustInfos;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EntrustCanceledDetailActivity extends CustomActionBar implements OnPropertyChangeListener {

    private TextView tvHeaderstatus;
    private TextView tvBuildingName;
    private TextView tvHouseAddress;
    private TextView tvAgentName;
    private TextView tvStatus;
    private TextView tvAgentTitle;
    private TextView tvAgentDealNum;
    private TextView tvAgentVisitNum;
    private ImageView ivAgent;
    private View vAgent;
    M4GetEntrustDetail data;
    AgentNamecard namecard;
    private String saleId;
    boolean dataChange = false;
    
    @Override
    public View getCustomActionBarView() {
        View view = this.getLayoutInflater().inflate(R.layout.actionbar_title_third, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.entrust_title);
        return view;
    }
    
    @Override
    public boolean showHomeUp() {
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_entrust_cancled);

        Bundle extras = getIntent().getExtras();
        // The saleId extra is the key for the detail request and is also saved across recreation.
        saleId = extras.getString("saleId");
        
        // Registering here lets onChange receive tagged change notices while the activity exists.
        ActivityManager.getInstance().addListener(this);
    }

    @Override
    public void onChange(String tag, Object source, Object extra) {
        // Only ENTRUST_DETAIL_CHANGE marks the data stale, and any number of notices before the
        // next resume lead to a single reload.
        if ("ENTRUST_DETAIL_CHANGE".equals(tag)) {
            dataChange = true;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (dataChange) {
            // The flag is cleared before reloading, so a notice that arrives during the reload
            // sets it again for the next resume.
            dataChange = false;
            prepareActivityData();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        ActivityManager.getInstance().removeActivity(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The loaded models and both request keys are stored so a recreated activity gets them
        // back in onRestoreInstanceState.
        outState.putSerializable("data", data);
        outState.putSerializable("namecard", namecard);
        outState.putString("saleId", saleId);
        outState.putString("cityId", cityId);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The fields are restored before the super call runs.
        data = (M4GetEntrustDetail) savedInstanceState.get("data");
        namecard = (AgentNamecard) savedInstanceState.getSerializable("namecard");
        saleId = savedInstanceState.getString("saleId");
        cityId = savedInstanceState.getString("cityId");
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void initActivityViews() {
        super.initActivityViews();
        tvHeaderstatus = (TextView) findViewById(R.id.tv_header_status);
        tvBuildingName = (TextView) findViewById(R.id.tv_name);
        tvHouseAddress = (TextView) findViewById(R.id.tv_address);
        tvAgentName = (TextView) findViewById(R.id.tv_agent_name);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvAgentTitle = (TextView) findViewById(R.id.tv_agent_title);
        tvAgentDealNum = (TextView) findViewById(R.id.tv_deal_num);
        tvAgentVisitNum = (TextView) findViewById(R.id.tv_visit_num);
        ivAgent = (ImageView) findViewById(R.id.iv_agent);
        vAgent = findViewById(R.id.v_agent);
    }

    @Override
    protected void prepareActivityData() {
        super.prepareActivityData();
        
        XServiceTaskManager taskManager = new XServiceTaskManager(new DefaultPageLoadingProgressIndicator(this)) {

            @Override
            public void onFinished(Map<String, Object> context) {
                // This runs once the task manager finishes its tasks, so the views are drawn from
                // the data and namecard they stored.
                updateActivityViews();
            }

            @Override
            public void onFailedOrCancelled(String tag, boolean isCancelled, Map<String, Object> context) {
            }
            
        };
        
        taskManager.addTask(new XServiceTask("loadDetail") {

            @Override
            protected RequestHandle doInBackground() {
                // Uses the saleId from the intent and the inherited cityId.
                return ServiceUsages.getEntrustDetail("loadDetail", this, saleId, cityId);
            }

            @Override
            public void onFinished(String tag, ServiceResult result) {
                if (result.isError()) {
                    StandardErrorHandler.handle(EntrustCanceledDetailActivity.this, result);
                } else {
                    // On error data keeps its previous value, which is null before the first
                    // successful load.
                    data = (M4GetEntrustDetail) result.getData();
                }
            }
        }).addTask(new XServiceTask("loadAgent") {

            @Override
            protected RequestHandle doInBackground() {
                // This reads data set by loadDetail, so it relies on that task having finished
                // first. The agent's city comes from the detail and not from the activity's
                // cityId.
                if (!StringUtils.isEmpty(data.getAgentId())) {
                    return ServiceUsages.getAgentNamecard("loadAgent", this, data.getAgentId(), data.getCityId());
                } else {
                    // No agent assigned: complete the task with an empty result
                    this.process("loadAgent", new ServiceResult());
                    // No request is started, so there is no handle to return.
                    return null;
                }
            }

            @Override
            public void onFinished(String tag, ServiceResult result) {
                if (result.isError()) {
                    StandardErrorHandler.handle(EntrustCanceledDetailActivity.this, result);
                } else {
                    namecard = (AgentNamecard) result.getData();
                }
            }
        }).start();
    
    }
    
    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();
    
        refreshView();

    }
    
    /**
     * The header text is the dicName, then the house layout only for live property types, then the
     * built area, joined by two spaces. For a non-live type it is just the dicName, two spaces,
     * and the area.
     */
    private void refreshView() {
        StringBuffer sbHeader = new StringBuffer();
        sbHeader.append(data.getDicName() + "  ");
        if (CityLocal.getInstance().isLiveProperty(data.getPropertyType())) {
            sbHeader.append(CityLocal.getInstance().getHouseLayout(data.getRoomCount()) + "  ");
        }
        sbHeader.append(CityLocal.getInstance().getBuiltArea(data.getBuiltArea()));
        tvBuildingName.setText(sbHeader.toString());
        // The status code witQue is looked up in the shared statusName map, and the result is
        // shown both in the status field and, with a prefix, in the header.
        String status = M4OtoEntrustInfos.statusName.get(data.getWitQue());
        tvStatus.setText(status);
        
        tvHeaderstatus.setText("委托"+status);
        
        // Each address part is added only when non-empty, with two spaces after the building name
        // and the house number. If only the building name is present, the text ends with two
        // trailing spaces.
        StringBuffer sb = new StringBuffer();
        if (!StringUtils.isEmpty(data.getBuildName())) {
            sb.append(data.getBuildName() + "  ");
        }
        if (!StringUtils.isEmpty(data.getHouseNo())) {
            sb.append(data.getHouseNo() + "  ");
        }
        if (!StringUtils.isEmpty(data.getAddressDetail())) {
            sb.append(data.getAddressDetail());
        }
        tvHouseAddress.setText(sb.toString());
        
        // Without a namecard, whether because no agent is set or the request failed, the whole
        // agent card is hidden.
        if (namecard == null) {
            vAgent.setVisibility(View.GONE);
        } else {
            vAgent.setVisibility(View.VISIBLE);
            tvAgentName.setText(namecard.getUserInfo().getDisplayName());
            
            ImageLoader.load(this, namecard.getUserInfo().getUserPic(), ivAgent, R.drawable.user_placeholder);
            
            // For agent type "2" the deal and visit counts are hidden. Any other type, including
            // null, shows them.
            if ("2".equals(namecard.getUserInfo().getAgentType())) {
                tvAgentDealNum.setVisibility(View.GONE);
                tvAgentVisitNum.setVisibility(View.GONE);
            } else {
                tvAgentDealNum.setVisibility(View.VISIBLE);
                tvAgentVisitNum.setVisibility(View.VISIBLE);
                // These strings come from the shared com.ixvito.mtho2o resources. Concatenating
                // with "" turns the counts into text for the format argument.
                tvAgentDealNum.setText(this.getString(com.ixvito.mtho2o.R.string.userprofile_deals, ""+namecard.getDealNum()));
                tvAgentVisitNum.setText(this.getString(com.ixvito.mtho2o.R.string.userprofile_shows, ""+namecard.getInspecTimes()));
            }
        }
    }
    
    /**
     * Passes the loaded detail to whatever handles GO_ADD_ENTRUST_RATE.
     */
    public void onEstimate(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        ThisApp.defaultDispatcher.dispatch(Event.make("GO_ADD_ENTRUST_RATE", this, bundle));
    }

    public void onCall(View v) {
        // Builds a call record from the namecard, so this needs the agent request to have
        // succeeded. The agent's display name goes into the districtName field.
        CallHistory callHistory = new CallHistory();
        callHistory.setUserId(UserLocal.getInstance().getCurrentUserId());
        callHistory.setDistrictName(namecard.getUserInfo().getDisplayName());
        callHistory.setPic(namecard.getUserInfo().getUserPic());
        callHistory.setPhoneNum(namecard.getUserInfo().getMobile());
        callHistory.setReceiverId(namecard.getUserInfo().getUserId());
        Callout.callNumber(this, callHistory);
    }
    
    /**
     * Opens a chat by dispatching GO_CHAT with a Connection between the current user and the
     * agent.
     */
    public void onMesssage(View v) {
        Connection conn = new Connection();
        // The current user's id is turned into a string by concatenation, since the Connection
        // holds ids as strings.
        conn.setUserId(""+UserLocal.getInstance().getCurrent().getUserId());
        conn.setFriendId(namecard.getUserInfo().getUserId());
        conn.setFriendName(namecard.getUserInfo().getDisplayName());
        conn.setFriendPic(namecard.getUserInfo().getUserPic());
        
        Bundle bundle = new Bundle();
        bundle.putSerializable("connection", conn);
        ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", this, bundle));
    }

}
