/*
 * Binds ViewProp models to AppointmentListItemView rows, building a row only when none is recycled
 * and rendering the model on every call.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.user.activity.fragment.AppointmentListItemView;

public class AppointmentListAdapter extends AbstractListAdapter<ViewProp> {

    @Override
    protected View createOrUpdateView(int position, View convertView,
            ViewProp obj, ViewGroup parent) {
        if(convertView==null){
            convertView = new AppointmentListItemView(parent.getContext());
        }
        ((AppointmentListItemView)convertView).renderModel(obj);
        return convertView;
    }

}
