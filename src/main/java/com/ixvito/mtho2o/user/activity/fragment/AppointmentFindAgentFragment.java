/*
 * Shows a radar animation for a fixed one-minute wait and plays a sound while it runs. When the
 * animation finishes without being cancelled, it hands current to the listener's goNext. The radar
 * is started partway through, based on how much time has passed since beginTime, so re-creating
 * the fragment does not restart the wait. The isCancled flag links the animator callbacks: cancel
 * sets it, and end reads it and clears it. Only current is saved to and restored from instance
 * state; beginTime and the listener come from the constructor alone.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eagletsoft.mobi.common.fragment.StatefulFragment;
import com.ixvito.mtho2o.connection.msg.player.VoicePlayer;
import com.ixvito.mtho2o.fragment.MainRadaView;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.user.activity.appointment.AppointmentListener;
import com.nineoldandroids.animation.Animator;

public class AppointmentFindAgentFragment extends StatefulFragment {

    private MainRadaView radaView;
    private boolean isCancled = false;
    private AppointmentListener findAgentListener;
    private String current;
    private long beginTime;
    /**
     * 1 * 60 * 1000 = 60000 ms. It is used both as the radar duration and as the cutoff past which
     * the wait is not shown at all.
     */
    private static long totalTimeWiat = 1 * 60 * 1000;
    private ImageView rentImg;

    public AppointmentFindAgentFragment() {
        super();
    }

    public AppointmentFindAgentFragment(long beginTime, String current, AppointmentListener findAgentListener) {
        super();
        this.findAgentListener = findAgentListener;
        this.current = current;
        this.beginTime = beginTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_make_appointment_find_agent, container, false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Clears any cancel left from an earlier run, so the next natural end still reaches
        // goNext.
        isCancled = false;

        radaView = (MainRadaView) getView().findViewById(R.id.v_radar);

        radaView.setDuration(totalTimeWiat);

        radaView.setAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                VoicePlayer.getInstance().stop();
                if (!isCancled) {
                    findAgentListener.goNext(current);
                }
                isCancled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                VoicePlayer.getInstance().stop();
                isCancled = true;
            }
        });
        // Elapsed time since the wait began. For example, if beginTime was 20000 ms ago, the radar
        // is started as if already 20000 ms in, leaving 40000 ms. Past 60000 ms neither radar nor
        // sound starts, so goNext is never reached from here.
        long time = System.currentTimeMillis() - beginTime;
        if (time <= totalTimeWiat) {
            radaView.setAlreadyStartedTime(time);
            radaView.startRadar();

            // raw sound resource played while waiting
            Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131034113");
            VoicePlayer.getInstance().play("sample", uri, true);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        current = (String) this.restoreState(savedInstanceState, "current");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState, "current", current);
    }

    @Override
    protected void prepareData() {
        super.prepareData();
    }

    @Override
    protected void updateViews() {
        super.updateViews();
    }

    @Override
    public void onDestroy() {
        // radaView is still null if initViews never ran.
        if (radaView != null) {
            radaView.stopRadar();
        }
        super.onDestroy();
    }
}
