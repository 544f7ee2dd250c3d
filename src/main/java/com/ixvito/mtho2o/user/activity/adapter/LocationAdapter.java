/*
 * Lists CityItem entries and marks the one whose key equals the selected code.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.ixvito.mtho2o.model.city.CityItem;
import com.ixvito.mtho2o.user.activity.LocationItemView;

public class LocationAdapter extends AbstractListAdapter<CityItem> {
    /**
     * When this is null, no entry matches, so no row is marked.
     */
    private String selectedCode;

    public void setSelectedCode(String selectedCode) {
        this.selectedCode = selectedCode;
    }


    @Override
    protected View createOrUpdateView(int position, View convertView, CityItem obj, ViewGroup parent) {
        if(convertView == null){
            convertView = new LocationItemView(parent.getContext());
        }
        // Selection is set to true or false on every bind, so a recycled row never keeps the mark
        // of the city it showed before. The entry's key must not be null.
        if(obj.getKey().equals(selectedCode)){
            ((LocationItemView)convertView).setToSelected(true);
        }else{
            ((LocationItemView)convertView).setToSelected(false);
        }
        ((LocationItemView)convertView).refreshModel(obj);
        return convertView;
    }


}
