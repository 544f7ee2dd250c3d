/*
 * Binds PropViewItem models to rows whose view class shares that simple name, so the view is named
 * with its full package.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.ixvito.mtho2o.model.crmprop.PropViewItem;

public class PropertyPropViewAdapter extends AbstractListAdapter<PropViewItem> {

    @Override
    protected View createOrUpdateView(int position, View convertView, PropViewItem obj, ViewGroup parent) {
        if(convertView == null){
            convertView = new com.ixvito.mtho2o.user.activity.fragment.PropViewItem(parent.getContext());
        }
        ((com.ixvito.mtho2o.user.activity.fragment.PropViewItem)convertView).refreshView(obj);
        return convertView;
    }

}
