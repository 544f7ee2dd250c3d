/*
 * Callbacks that step fragments use to drive the flow screen: advancing with the finished step's
 * name; reading the chosen agent, the found members and the flow id; and subscribing to new-member
 * notices.
 */
package com.ixvito.mtho2o.user.activity.appointment;

import com.eagletsoft.mobi.common.adapter.OnPropertyChangeListener;
import com.ixvito.mtho2o.model.didi.VoteMember;

import java.util.ArrayList;

public interface AppointmentListener {
    void goNextWithWitId(String current,String witId);
    void goNextWithAgentId(String current,String agentId);
    void goNext(String current);

    void goFindAgent(String witId);
    void beginFindAgent();
    void notFoundAgent();

    String getSelection();

    void goFinish(String agentId);
    void finishFindAgent();

    void addChangeListener(OnPropertyChangeListener l);
    void removeChangeListener(OnPropertyChangeListener l);

    ArrayList<VoteMember> getMembers();
    String getFlow();
}
