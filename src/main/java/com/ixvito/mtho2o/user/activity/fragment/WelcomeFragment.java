/*
 * A fragment with no behavior of its own: both overrides only call the GeneralFragment methods.
 */
package com.ixvito.mtho2o.user.activity.fragment;

import com.eagletsoft.mobi.common.fragment.GeneralFragment;

public class WelcomeFragment extends GeneralFragment {

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
