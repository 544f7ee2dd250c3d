/*
 * Binds LinkageSummary models to PropertyListItemView rows, building a row only when none is
 * recycled.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.ixvito.mtho2o.model.linkage.LinkageSummary;
import com.ixvito.mtho2o.user.activity.fragment.PropertyListItemView;

public class PropertyListAdapter extends AbstractListAdapter<LinkageSummary> {

    @Override
    protected View createOrUpdateView(int position, View convertView, LinkageSummary obj,
            ViewGroup parent) {
        if(convertView == null){
            convertView = new PropertyListItemView(parent.getContext());
        }
        ((PropertyListItemView)convertView).renderModel(obj);
        return convertView;
    }

}
