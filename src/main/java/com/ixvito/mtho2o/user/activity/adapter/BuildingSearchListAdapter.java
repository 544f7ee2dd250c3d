/*
 * Adapts a mixed list of EstateItem entries in which some entries are section labels and the rest
 * are estates. It picks a label view or an item view per entry and passes a highlight key to item
 * views. The Filter it exposes is the one given to setFilter.
 */
package com.ixvito.mtho2o.user.activity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.eagletsoft.mobi.common.adapter.AbstractListAdapter;
import com.ixvito.mtho2o.fragment.building.BuildingSearchItemView;
import com.ixvito.mtho2o.fragment.building.BuildingSearchLabelView;
import com.ixvito.mtho2o.model.estate.EstateItem;

public class BuildingSearchListAdapter extends AbstractListAdapter<EstateItem> implements Filterable {
    private Filter filter;
    private View.OnClickListener onClearHistory;
    /**
     * Stays null until highLinght is called. The key is read only when item views are rendered.
     */
    private String highLightKey=null;

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setOnClearHistory(View.OnClickListener onClearHistory){
        this.onClearHistory=onClearHistory;
    }
    @Override
    protected View createOrUpdateView(int position, View convertView, EstateItem obj,
            ViewGroup parent) {
        // The three label types take label views, and any other type, null included, an estate
        // item view; a recycled view of the other kind is replaced.
        boolean isLabel = "CLEAR_HISTORY_LABEL".equals(obj.getItemType()) || "LIST_LABEL".equals(obj.getItemType()) || "SEARCH_LABEL".equals(obj.getItemType());
        if(convertView==null || (convertView instanceof BuildingSearchLabelView) != isLabel){
            if(isLabel){
                convertView=new BuildingSearchLabelView(parent.getContext());
                // The clear-history listener reaches only label views created after it is set.
                if(onClearHistory != null ){
                    ((BuildingSearchLabelView)convertView).setOnClearHistory(onClearHistory);
                }
            }else{
                convertView=new BuildingSearchItemView(parent.getContext());
            }
        }
        if(convertView instanceof BuildingSearchLabelView ){
            // CLEAR_HISTORY_LABEL and LIST_LABEL refresh with false and SEARCH_LABEL with true, so
            // a reused label view always gets the flag of its current entry.
            if("CLEAR_HISTORY_LABEL".equals(obj.getItemType()) || "LIST_LABEL".equals(obj.getItemType())){
                ((BuildingSearchLabelView)convertView).refreshView(obj,false);
            }else if("SEARCH_LABEL".equals(obj.getItemType())){
                ((BuildingSearchLabelView)convertView).refreshView(obj,true);
            }
        }else{
            ((BuildingSearchItemView)convertView).refreshModel(obj,highLightKey);
        }
        return convertView;
    }
    
    /**
     * Only stores the key. Rows already shown keep their old highlight until the list renders them
     * again.
     */
    public void highLinght(String keyWork){
        highLightKey=keyWork;
    }
    
    @Override
    public Filter getFilter() {
        // Returns null until setFilter has been called.
        return filter;
    }
}
