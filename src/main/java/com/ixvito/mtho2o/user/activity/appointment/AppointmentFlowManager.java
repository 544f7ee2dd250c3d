/*
 * Holds four fixed step sequences keyed by flow id and answers which step follows a given one.
 * AppointmentFlowActivity matches on these step names, so the flows share names such as
 * "SELECT_AGENT" and "RESULT".
 */
package com.ixvito.mtho2o.user.activity.appointment;

import java.util.HashMap;
import java.util.Map;

public class AppointmentFlowManager {
    static public String[] NORMAL = new String[]{"SELECT_TIME","WAITTING","SELECT_AGENT","RESULT"};
    static public String[] RESUME = new String[]{"SELECT_AGENT","RESULT"};
    static public String[] RENEW = new String[]{"CANCEL","WAITTING","SELECT_AGENT","RESULT"};
    static public String[] INVITE = new String[]{"UPLOAD_INVITE_ORDER","RESULT"};
    static private Map<String,String[]> WORKFLOWS = new HashMap<String,String[]>();

    static public String FLOW_NORMAL = "normal";
    static public String FLOW_RESUME = "resume";
    static public String FLOW_RENEW = "renew";
    static public String FLOW_INVITE = "invite";

    static {
        WORKFLOWS.put(FLOW_NORMAL,NORMAL);
        WORKFLOWS.put(FLOW_RESUME,RESUME);
        WORKFLOWS.put(FLOW_RENEW,RENEW);
        WORKFLOWS.put(FLOW_INVITE,INVITE);
    }

    /**
     * A null current gives the first step. A step that is found gives the step after it, or null
     * after the last, and a name not in the flow also gives null. For example, next("renew",
     * "WAITTING") is "SELECT_AGENT". An unknown flowId leaves workflow null and throws
     * NullPointerException.
     */
    static public String next(String flowId,String current) {
        String[] workflow = WORKFLOWS.get(flowId);
        if (null == current) {
            return workflow[0];
        } else {
            for (int i=0;i<workflow.length;i++) {
                if (current.equals(workflow[i])) {
                    if (i < workflow.length - 1) return workflow[i + 1];
                    return null;
                }
            }
        }

        return null;
    }
}
