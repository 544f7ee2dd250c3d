/*
 * Runs a multi-step appointment flow inside one screen. It takes a step list from
 * AppointmentFlowManager by the flowId extra and keeps the step now shown in next. For each step
 * it moves the progress bar and swaps a fragment into fl_content. Fragments report back through
 * AppointmentListener, naming the step they finished, and goNext advances only when that name
 * matches next. Server work runs through XServiceTaskManager: creating an invite order, renewing
 * an order, or polling for agents every 5 s for up to a minute, with results added to members and
 * passed to change listeners. Flow state is saved and restored when the activity is recreated.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.appointment.db.AppointmentDbHelper;
import com.ixvito.mtho2o.fragment.HorizontalProgressBarView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.didi.VoteMember;
import com.ixvito.mtho2o.model.vote.Input4CreateViewItem;
import com.ixvito.mtho2o.model.vote.Input4RenewViewItem;
import com.ixvito.mtho2o.user.activity.CustomActionBar;
import com.ixvito.mtho2o.user.activity.fragment.AppointmentApplyTimeFragment;
import com.ixvito.mtho2o.user.activity.fragment.AppointmentFindAgentFragment;
import com.ixvito.mtho2o.user.activity.fragment.AppointmentFinishFragment;
import com.ixvito.mtho2o.user.activity.fragment.AppointmentSelectAgentFragment;
import com.ixvito.mtho2o.user.activity.fragment.FragmentAppointmentNoData;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppointmentFlowActivity extends CustomActionBar implements
        AppointmentListener {
    /**
     * Step indicator; refreshView gets the title list and a step index of 0, 1 or 2.
     */
    private HorizontalProgressBarView barView;
    /**
     * Step titles from the appointment_titles array, built in initActivityViews and kept across
     * recreation.
     */
    private ArrayList<String> titleList = new ArrayList<String>();
    /**
     * Agents found so far. Each poll inserts its batch at index 0, and getMembers hands out this
     * same list, so fragments see later additions.
     */
    private ArrayList<VoteMember> members = new ArrayList<VoteMember>();

    /**
     * Order id. It starts from the witId extra and is then replaced by the server's result after a
     * create or renew, or by goNextWithWitId.
     */
    private String witId;
    /**
     * Chosen agent id. It starts from the inviteAgentId extra, is set by goNextWithAgentId, is
     * sent as the agent of an invite order and is passed to the finish fragment.
     */
    private String selection;
    /**
     * Key into AppointmentFlowManager's flows; a missing flowId extra falls back to the normal
     * flow.
     */
    private String flowId;
    /**
     * Name of the step now shown, not of the following one. goNext moves it along the flow, and it
     * becomes null after the last step.
     */
    private String next;
    /**
     * Start of agent polling in ms, where 0 means not started. It is set only once, so every poll
     * and the select-agent countdown share one 60 s window.
     */
    private long beginTime = 0;
    /**
     * updatedTime of the last member in the latest non-empty batch, sent with the next poll; it
     * stays 0 until then.
     */
    private long cutoff = 0;
    /**
     * Told of each new batch, under the name "newmembers", while the select-agent step is showing.
     */
    private ArrayList<OnPropertyChangeListener> changeListeners = new ArrayList<OnPropertyChangeListener>();

    private Handler timerHandler = new Handler();
    private Runnable findAgentRunnable = new Runnable() {

        @Override
        public void run() {
            findAgent();
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public View getCustomActionBarView() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater
                .inflate(R.layout.actionbar_title_third, null);
        ((TextView) v.findViewById(R.id.tv_title))
                .setText(R.string.appointment_title);
        return v;
    }

    @Override
    public boolean showHomeUp() {
        return true;
    }

    /**
     * Keys written here must match those read back in onRestoreInstanceState; barView and
     * changeListeners are not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("witId", witId);
        outState.putString("selection", selection);
        outState.putString("flowId", flowId);
        outState.putString("next", next);
        outState.putLong("cutoff", cutoff);

        this.saveState(outState, "titleList", titleList);
        this.saveState(outState, "members", members);
        this.saveState(outState, "beginTime", beginTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        witId = this.restoreState(savedInstanceState, "witId");
        selection = savedInstanceState.getString("selection");
        flowId = this.restoreState(savedInstanceState, "flowId");
        next = this.restoreState(savedInstanceState, "next");
        cutoff = this.restoreState(savedInstanceState, "cutoff");
        beginTime = this.restoreState(savedInstanceState, "beginTime");

        titleList = this.restoreState(savedInstanceState, "titleList");
        members = this.restoreState(savedInstanceState, "members");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment);

        Bundle bundle = getIntent().getExtras();
        witId = bundle.getString("witId");
        selection = bundle.getString("inviteAgentId");
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        // A new list on each call keeps the titles from being appended twice.
        titleList = new ArrayList<String>();
        barView = (HorizontalProgressBarView) findViewById(R.id.hp_view);
        String[] title = getResources().getStringArray(
                R.array.appointment_titles);
        for (int i = 0; i < title.length; i++) {
            titleList.add(title[i]);
        }
    }

    @Override
    protected void prepareActivityData() {
        super.prepareActivityData();
        // For example, with no flowId extra the flow is "normal" and next becomes its first step,
        // "SELECT_TIME".
        flowId = this.getIntent().getStringExtra("flowId");
        if (null == flowId)
            flowId = AppointmentFlowManager.FLOW_NORMAL;
        next = AppointmentFlowManager.next(flowId, null);

        // Chooses how the first step starts. The invite flow creates the order at once and then
        // advances. The resume flow first loads every agent from time 0. Other flows render the
        // step, and renew, whose first step is "CANCEL", also sends the renewal.
        if (AppointmentFlowManager.FLOW_INVITE.equals(flowId)
                && AppointmentFlowManager.INVITE[0].equals(next)) {
            addInvideOrder();

        } else if (AppointmentFlowManager.FLOW_RESUME.equals(flowId)
                && AppointmentFlowManager.RESUME[0].equals(next)) {
            findAllAgent();

        } else {
            // "CANCEL" matches no branch of updateActivityViews, so the fragment container is left
            // as it is until the renewal returns.
            updateActivityViews();
            if (AppointmentFlowManager.RENEW[0].equals(next)) {
                renewReservationOrder();
            }
        }
    }

    /**
     * Steps are matched against NORMAL's names only. The resume, renew and invite flows reuse
     * those names for their later steps, so they share these branches.
     */
    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();

        if (AppointmentFlowManager.NORMAL[0].equals(next)) {
            barView.refreshView(titleList, 0, null);
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.fl_content, new AppointmentApplyTimeFragment(next,
                    this));
            // commitAllowingStateLoss lets the swap happen from a network callback that arrives
            // after state was saved, where commit would throw.
            ft.commitAllowingStateLoss();

        } else if (AppointmentFlowManager.NORMAL[1].equals(next)) {
            barView.refreshView(titleList, 0, null);
            // Starting the poll first sets beginTime, which the waiting fragment receives below.
            findAgent();
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.fl_content,
                    new AppointmentFindAgentFragment(beginTime, next, this));
            ft.commitAllowingStateLoss();

        } else if (AppointmentFlowManager.NORMAL[2].equals(next)) {
            barView.refreshView(titleList, 1, null);
            // No agents have been found yet, so the no-data fragment is shown instead of a
            // selection list.
            if (this.members.isEmpty()) {
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.fl_content, new FragmentAppointmentNoData(witId,cityId));
                ft.commitAllowingStateLoss();
            } else {
                // Remaining part of the one-minute window in ms. For example, if polling began 20
                // s ago this gives 60000 - 20000 = 40000. The value is negative once more than a
                // minute has passed.
                long timeout = 1000 * 60 - (System.currentTimeMillis() - beginTime);
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.fl_content, new AppointmentSelectAgentFragment(
                        next, timeout, witId, this));
                ft.commitAllowingStateLoss();
            }

        } else if (AppointmentFlowManager.NORMAL[3].equals(next)) {
            barView.refreshView(titleList, 2, null);
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.fl_content, new AppointmentFinishFragment(selection));
            ft.commitAllowingStateLoss();

        }
    }

    /**
     * Renews the order given by witId, sending the cancelReason extra. On success it clears this
     * user's stored records for the old order, takes the new order id, and moves from "CANCEL" to
     * "WAITTING", which starts polling.
     */
    private void renewReservationOrder() {
        XServiceTaskManager taskManager = new XServiceTaskManager(
                new DefaultPageLoadingProgressIndicator(this));
        taskManager
                .addTask(new XServiceTask("renewReservationOrder") {

                    @Override
                    protected RequestHandle doInBackground() {
                        Input4RenewViewItem item = new Input4RenewViewItem();
                        item.setWitId(witId);
                        item.setCancelReason(getIntent().getStringExtra(
                                "cancelReason"));

                        return ServiceUsages.renewReservationOrder(
                                "renewReservationOrder", this, item, cityId);
                    }

                    @Override
                    public void onFinished(String taskTag, ServiceResult result) {
                        if (result.isError()) {
                            StandardErrorHandler.handle(
                                    AppointmentFlowActivity.this, result);
                        } else {
                            AppointmentDbHelper dbHelper = new AppointmentDbHelper(
                                    AppointmentFlowActivity.this);
                            // Runs before witId is replaced below, so the records of the old order
                            // are the ones cleared.
                            dbHelper.clear("" + UserLocal.getInstance().getUser().getUserId(), witId);
                            dbHelper.close();
                    
                            witId = (String) result.getData();
                            
                            // update work-flow
                            next = AppointmentFlowManager
                                    .next(flowId, next);

                            updateActivityViews();
                        }
                    }
                });

        taskManager.start();
    }

    /**
     * Creates an invite order from the objId, saleType, dicId, dicName and witType extras, with
     * selection as the agent. On success it keeps the new order id and moves from
     * "UPLOAD_INVITE_ORDER" to "RESULT", which shows the finish fragment.
     */
    private void addInvideOrder() {
        XServiceTaskManager taskManager = new XServiceTaskManager(
                new DefaultPageLoadingProgressIndicator(this));
        taskManager
                .addTask(new XServiceTask("renewReservationOrder") {
                    @Override
                    public void onFinished(String taskTag, ServiceResult result) {
                        if (result.isError()) {
                            StandardErrorHandler.handle(
                                    AppointmentFlowActivity.this, result);
                        } else {
                            witId = (String) result.getData();
                            // update work-flow
                            next = AppointmentFlowManager
                                    .next(flowId, next);

                            updateActivityViews();
                        }
                    }

                    @Override
                    protected RequestHandle doInBackground() {
                        Bundle bundle = getIntent().getExtras();
                        String objId = bundle.getString("objId");
                        String saleType = bundle.getString("saleType");
                        String dicId = bundle.getString("dicId");
                        String dicName = bundle.getString("dicName");
                        int witType = bundle.getInt("witType");
                        Input4CreateViewItem itme = new Input4CreateViewItem();
                        itme.setObjId(objId);
                        itme.setSaleType(saleType);
                        itme.setWitType(witType);
                        itme.setDicID(dicId);
                        itme.setDicName(dicName);
                        itme.setAgentId(selection);
                        itme.setIsInvite(1);

                        return ServiceUsages.createReservationOrder(
                                "createReservationOrder", this, itme, cityId);
                    }
                });

        taskManager.start();
    }

    @Override
    public void goNextWithWitId(String current, String witId) {
        // Set before goNext so the next step's fragment is built with the new id.
        this.witId = witId;
        this.goNext(current);
    }

    @Override
    public void goNextWithAgentId(String current, String agentId) {
        this.selection = agentId;
        this.goNext(current);
    }

    /**
     * Jumps straight to any step, skipping the check that goNext makes.
     */
    public void goTo(String next) {
        this.next = next;
        this.updateActivityViews();
    }

    /**
     * Advances only when the caller names the step now shown, so a repeated or late callback from
     * an old step does nothing. For example, in the normal flow goNext("SELECT_TIME") while next
     * is "SELECT_TIME" moves to "WAITTING", and a second goNext("SELECT_TIME") is then ignored.
     * current must not be null.
     */
    @Override
    public void goNext(String current) {
        if (current.equals(next)) {
            synchronized (next) {
                if (current.equals(next)) {
                    // update work-flow
                    next = AppointmentFlowManager.next(flowId,next);

                    if (next == null) {
                        finish();
                    } else {
                        updateActivityViews();
                    }
                }
            }
        }
    }

    @Override
    public String getSelection() {
        return this.selection;
    }

    /**
     * This and the four callbacks below do nothing here; the flow moves only through goNext and
     * its variants.
     */
    @Override
    public void goFindAgent(String witId) {

    }

    @Override
    public void beginFindAgent() {

    }

    @Override
    public void notFoundAgent() {

    }

    @Override
    public void goFinish(String agentId) {

    }

    @Override
    public void finishFindAgent() {

    }

    /**
     * Schedules another poll 5 s later while the screen is open and under a minute has passed
     * since beginTime. For example, a poll finishing 58 s in schedules one more at about 63 s, and
     * none follows that.
     */
    private void try2FindAgent() {
        if (!isFinishing() && (System.currentTimeMillis() - beginTime) < (1000 * 60)) {
            timerHandler.postDelayed(findAgentRunnable, 1000 * 5);
        }
    }

    /**
     * Fetches all agents once from time 0, with a page-loading indicator; the resume flow uses
     * this. A non-empty result is added to members and the current step is drawn again. Nothing is
     * scheduled afterwards and beginTime is left as it is.
     */
    private void findAllAgent() {
        XServiceTaskManager taskManager = new XServiceTaskManager(
                new DefaultPageLoadingProgressIndicator(this));
        XServiceTask task = new XServiceTask<List<VoteMember>>("findAgent") {

            @Override
            protected RequestHandle doInBackground() {
                return ServiceUsages.findAgent("findAgent", this, witId, 0L);
            }

            @Override
            public void onFinished(String taskTag, ServiceResult result) {
                if (!result.isError()) {
                    List<VoteMember> data = (List<VoteMember>) result.getData();
                    if (null != data && data.size() > 0) {
                        for (VoteMember member : data) {
                            // Inserting each member at index 0 reverses the batch: data [A, B]
                            // leaves members as [B, A, ...].
                            members.add(0, member);
                        }

                        updateActivityViews();
                    }
                }

            }
        };
        taskManager.addTask(task);
        taskManager.start();

    }

    /**
     * Runs one poll with no progress indicator. The manager's onFinished and onFailedOrCancelled
     * both call try2FindAgent, so polling also goes on after errors until the minute since
     * beginTime is over.
     */
    private void findAgent() {
        if (0 == this.beginTime) {
            this.beginTime = System.currentTimeMillis();
        }

        XServiceTaskManager taskManager = new XServiceTaskManager() {
            @Override
            public void onFinished(Map<String, Object> context) {
                try2FindAgent();
            }

            @Override
            public void onFailedOrCancelled(String taskTag,
                    boolean isCancelled, Map<String, Object> context) {
                try2FindAgent();
            }
        };

        XServiceTask task = new XServiceTask<List<VoteMember>>("findAgent") {

            @Override
            public void onFinished(String taskTag, ServiceResult result) {
                if (!result.isError()) {
                    List<VoteMember> data = (List<VoteMember>) result.getData();
                    if (null != data && data.size() > 0) {
                        for (VoteMember member : data) {
                            members.add(0, member);
                        }

                        // to select agent
                        if (AppointmentFlowManager.NORMAL[1]
                                .equals(next)) {
                            goNext(next);
                        }
                        else if (AppointmentFlowManager.NORMAL[2].equals(next)) {
                            for (OnPropertyChangeListener listener : changeListeners) {
                                listener.onChange("newmembers", this, data);
                            }
                        }

                        // Taken from the batch in the order returned, not from members.
                        cutoff = data.get(data.size() - 1).getUpdatedTime();
                    }
                }

            }

            @Override
            protected RequestHandle doInBackground() {
                // cutoff is read when the task runs, so each poll asks from the value the last
                // successful batch set.
                return ServiceUsages.findAgent("findAgent", this, witId, cutoff);
            }

        };
        taskManager.addTask(task);

        taskManager.start();
    }

    @Override
    protected void onDestroy() {
        timerHandler.removeCallbacks(findAgentRunnable);
        super.onDestroy();
    }

    @Override
    public void addChangeListener(OnPropertyChangeListener l) {
        changeListeners.add(l);
    }

    @Override
    public void removeChangeListener(OnPropertyChangeListener l) {
        changeListeners.remove(l);
    }

    @Override
    public ArrayList<VoteMember> getMembers() {
        return this.members;
    }

    @Override
    public String getFlow() {
        return flowId;
    }
}
