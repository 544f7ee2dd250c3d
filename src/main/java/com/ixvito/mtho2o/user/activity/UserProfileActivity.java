/*
 * Shows one agent's namecard and lets the user call or message that agent. onCreate reads the "id"
 * extra and calls initViews, which binds the views and then starts loadData. loadData fetches the
 * namecard on a service task behind a page-loading indicator, and its onFinished callback stores
 * the result and fills the views. The stored namecard is the only state that call and sendMessage
 * share with the load: both do nothing while it is null.
 */
package com.ixvito.mtho2o.user.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.ixvito.mtho2o.fragment.score.ScoreView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.agent.AgentNamecard;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.service.ServiceUsages;

public class UserProfileActivity extends SecondActionBarActivity  {
    private String id;
    private TextView tvName;
    private TextView tvTitle;
    private TextView tvDeals;
    private TextView tvShows;
    private TextView tvScore;
    private ScoreView svKnowledge;
    private ScoreView svAttitude;
    private ScoreView svEnvironment;
    private ImageView ivProfile;
    /**
     * Set only by a successful load. After a failed request it stays null, and call and
     * sendMessage keep returning early.
     */
    private AgentNamecard namecard;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprofile);
        // getExtras() is used without a null check, so the launching intent must carry extras, and
        // an "id" string in them, for the load to ask for the right agent.
        id = getIntent().getExtras().getString("id");
        getIntent().getExtras().getString("title");
        initViews();
    }
    private void initViews(){
        updateTitle(getString(com.ixvito.mtho2o.R.string.msg_namecard_detail));
        ivProfile = (ImageView) findViewById(R.id.iv_profile);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvDeals = (TextView) findViewById(R.id.tv_deals);
        tvShows = (TextView) findViewById(R.id.tv_shows);
        tvScore = (TextView) findViewById(R.id.tv_score);
        svKnowledge = (ScoreView) findViewById(R.id.sv_knowledge);
        // Each of the three score views is disabled as soon as it is found, before loadData gives
        // it any score.
        svKnowledge.setEnabled(false);
        svAttitude = (ScoreView) findViewById(R.id.sv_attitude);
        svAttitude.setEnabled(false);
        svEnvironment = (ScoreView) findViewById(R.id.sv_enviorment);
        svEnvironment.setEnabled(false);
        // Runs last because onFinished writes into every view field assigned above. Called
        // earlier, those fields would still be null.
        loadData();
    }
    private void loadData(){
        // The manager shows the page progress indicator while the task runs. doInBackground only
        // issues the request and returns its RequestHandle, and the outcome arrives later in
        // onFinished.
        new XServiceTaskManager(new DefaultPageLoadingProgressIndicator(this))
        .addTask(new XServiceTask("loadUser") {
            @Override
            protected RequestHandle doInBackground() {
                return ServiceUsages.getAgentNamecard("loadUserInfo", this,id,cityId);
            }
            @Override
            public void onFinished(String tag, ServiceResult result) {
                // StandardErrorHandler deals with the failure, and no view is touched.
                if(result.isError()){
                    StandardErrorHandler.handle(UserProfileActivity.this, result);
                } else{
                    namecard = (AgentNamecard) result.getData();
                    ImageLoader.load(UserProfileActivity.this, namecard.getUserInfo().getUserPic(), ivProfile,R.drawable.user_placeholder);
                    tvName.setText(namecard.getUserInfo().getDisplayName());
                    // Agent type "2" hides the deal and inspection counts. Any other value, null
                    // included, shows and fills them. Both branches set visibility explicitly, so
                    // neither state depends on the layout default.
                    if("2".equals(namecard.getUserInfo().getAgentType())){
                        tvTitle.setText(com.ixvito.mtho2o.R.string.agent_2);
                        tvDeals.setVisibility(View.GONE);
                        tvShows.setVisibility(View.GONE);
                    } else{
                        tvTitle.setText(com.ixvito.mtho2o.R.string.agent_1);
                        tvDeals.setVisibility(View.VISIBLE);
                        tvShows.setVisibility(View.VISIBLE);
                        // The concatenation turns each number into the string format argument. For
                        // example, a deal count of 12 becomes "12".
                        tvDeals.setText(getString(com.ixvito.mtho2o.R.string.userprofile_deals, ""+namecard.getDealNum()));
                        tvShows.setText(getString(com.ixvito.mtho2o.R.string.userprofile_shows, ""+namecard.getInspecTimes()));
                    }
                    // Html.fromHtml renders the formatted resource, so the comment string may
                    // carry markup around the overall points.
                    tvScore.setText(Html.fromHtml(getString(com.ixvito.mtho2o.R.string.userprofile_comment, ""+namecard.getUserInfo().getOverallPt())));
                    // If the points are fractional, the int cast drops the fraction: 4.7 becomes
                    // 4.
                    svKnowledge.setScore(getString(com.ixvito.mtho2o.R.string.userprofile_knowledge), (int)namecard.getUserInfo().getAbilityPt());
                    svAttitude.setScore(getString(com.ixvito.mtho2o.R.string.userprofile_attitude), (int)namecard.getUserInfo().getAttitudePt());
                    svEnvironment.setScore(getString(com.ixvito.mtho2o.R.string.userprofile_environment), (int)namecard.getUserInfo().getSatisfactPt());
                }
            }
        }).start();
    }
    
    /**
     * Does nothing until loadData has loaded namecard. The agent's details fill the call-history
     * record handed to Callout.
     */
    public void call(View v){
        if(namecard == null){
            return;
        }
        CallHistory history = new CallHistory();
        // The caller is the user currently signed in according to UserLocal. The receiver fields
        // all come from the loaded namecard.
        history.setUserId(UserLocal.getInstance().getCurrentUserId());
        // The agent's display name is stored in the record's district-name field.
        history.setDistrictName(namecard.getUserInfo().getDisplayName());
        history.setPhoneNum(namecard.getUserInfo().getMobile());
        history.setPic(namecard.getUserInfo().getUserPic());
        history.setReceiverId(namecard.getUserInfo().getUserId());
        Callout.callNumber(this, history);
    }
    /**
     * Opens a chat by dispatching GO_CHAT with a Connection under the "connection" key. Like call,
     * this does nothing until the namecard is loaded.
     */
    public void sendMessage(View v){
        if(namecard == null){
            return;
        }
        Connection conn = new Connection();
        // Holds the current user and the agent as the friend, with the agent's id, name and
        // picture.
        conn.setUserId(UserLocal.getInstance().getCurrentUserId());
        conn.setFriendId(namecard.getUserInfo().getUserId());
        conn.setFriendName(namecard.getUserInfo().getDisplayName());
        conn.setFriendPic(namecard.getUserInfo().getUserPic());
        Bundle bundle = new Bundle();
        bundle.putSerializable("connection", conn);
        ThisApp.defaultDispatcher.dispatch(Event.make("GO_CHAT", UserProfileActivity.this, bundle));
    }

}
