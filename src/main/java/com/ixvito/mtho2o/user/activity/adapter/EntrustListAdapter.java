/*
 * Binds M4OtoEntrustInfos models to EntrustListItemView rows, building a row only when none is
 * recycled.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.ixvito.mtho2o.model.entrust.M4OtoEntrustInfos;
import com.ixvito.mtho2o.user.activity.fragment.EntrustListItemView;

public class EntrustListAdapter extends AbstractListAdapter<M4OtoEntrustInfos> {

    @Override
    protected View createOrUpdateView(int position, View convertView, M4OtoEntrustInfos obj,
            ViewGroup parent) {
        if(convertView == null){
            convertView = new EntrustListItemView(parent.getContext());
        }
        ((EntrustListItemView)convertView).renderModel(obj);
        return convertView;
    }

}
