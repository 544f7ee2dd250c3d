/*
 * Renders TwoColObj rows as EntrustAddPhotoRowView, passing the listener inherited from
 * TwoColsAdapter on each render.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ixvito.mtho2o.fragment.adapter.TwoColObj;
import com.ixvito.mtho2o.fragment.adapter.TwoColsAdapter;
import com.ixvito.mtho2o.model.entrust.Pic;
import com.ixvito.mtho2o.user.activity.fragment.EntrustAddPhotoRowView;

public class EntrustTwoColsAdapter extends TwoColsAdapter {

    @Override
    protected View createOrUpdateView(int position, View convertView, TwoColObj obj, ViewGroup parent) {
        if( convertView == null){
            convertView = new EntrustAddPhotoRowView(parent.getContext());
        }
        ((EntrustAddPhotoRowView) convertView).renderModel(obj, listener);
        return convertView;
    }

    /**
     * AddIcon adds no members to Pic; only its type differs.
     */
    public static class AddIcon extends Pic {
        
    }
}
