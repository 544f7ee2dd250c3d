/*
 * A building search screen that switches one content area between a search-history fragment and a
 * search-by-name fragment. onCreate reads the property type, sale type and the forInput flag from
 * the intent, and works out the city. initActivityViews sets the input hint for the property type
 * and builds both fragments once. prepareActivityData then shows the history. Tapping the search
 * bar swaps in the by-name fragment and enables typing. Typed text is forwarded to that fragment,
 * and the close button or the home button swaps back. The isSearchViewClose flag keeps the input
 * state, the shown fragment and the text forwarding in step.
 */
package com.ixvito.mtho2o.user.activity.house;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eagletsoft.mobi.common.activity.BaseActivity;
import com.eagletsoft.mobi.common.service.progress.DefaultPageLoadingProgressIndicator;
import com.eagletsoft.mobi.common.service.progress.IProgressIndicator;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.user.activity.fragment.BuildingSearchByNameFragment;
import com.ixvito.mtho2o.user.activity.fragment.BuildingSearchHistoryFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询物业界面
 */
public class QueryBuildingActivity extends BaseActivity {

    String saleType;

    String propertyType;

    /**
     * When true, the by-name fragment is built with false as its second argument, and when false
     * with true.
     */
    boolean forInput = false;

    City currentCity;

    IProgressIndicator indicator;

    LinearLayout llSearch;

    EditText etSearch;

    View llClose;

    BuildingSearchHistoryFragment historyFragment;

    BuildingSearchByNameFragment byNameFragment;

    /**
     * This is true while the history fragment is shown and the input is disabled. switchFragment
     * sets it last, after the views have been updated.
     */
    boolean isSearchViewClose = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_query_building);

        Bundle b = getIntent().getExtras();

        // The extras are optional. Without them, both types stay null and forInput stays false.
        if (b != null) {
            forInput = b.getBoolean("forInput", false);
            propertyType = b.getString("PROPERTY_TYPE");
            saleType = b.getString("PROPERTY_SALE_TYPE");
        }

        // With no city id, the stored current city is used. An id that CityLocal cannot resolve
        // also falls back to the current city through the null check below.
        if (StringUtils.isEmpty(cityId)) {
            cityId = CityLocal.getInstance().getCurrent();

            currentCity = CityLocal.getInstance().getCurrentCity();
        } else {
            currentCity = CityLocal.getInstance().getCityInfo(cityId);
        }

        if(currentCity == null) {
            currentCity = CityLocal.getInstance().getCurrentCity();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys differ from the intent keys, PROPERTY_TYPE and PROPERTY_SALE_TYPE, so restore
        // must read these names.
        outState.putString("propertyType", propertyType);
        outState.putString("saleType", saleType);
        outState.putBoolean("forInput", forInput);
        outState.putString("cityId", cityId);
        outState.putSerializable("currentCity", currentCity);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        forInput = savedInstanceState.getBoolean("forInput");
        saleType = savedInstanceState.getString("saleType");
        propertyType = savedInstanceState.getString("propertyType");
        cityId = savedInstanceState.getString("cityId");
        currentCity = (City)savedInstanceState.getSerializable("currentCity");
    }

    @Override
    protected void initActivityViews() {
        super.initActivityViews();

        indicator = new DefaultPageLoadingProgressIndicator(this);

        etSearch = (EditText) findViewById(com.ixvito.mtho2o.R.id.et_search);
        llClose = findViewById(R.id.ll_close);
        llSearch = (LinearLayout) findViewById(R.id.ll_search);

        llSearch.setOnClickListener(onSearchViewClick);

        // isLiveProperty is checked first, so if it accepts ProType002 or ProType003, the general
        // hint is used rather than the office or shop hint. Unknown or null types also get the
        // general hint.
        if (CityLocal.getInstance().isLiveProperty(propertyType)) {
            etSearch.setHint(getResources().getString(R.string.building_search_hint));
        } else if ("ProType002".equals(propertyType)) {
            etSearch.setHint(getResources().getString(R.string.building_search_office_hint));
        } else if ("ProType003".equals(propertyType)) {
            etSearch.setHint(getResources().getString(R.string.building_search_shop_hint));
        } else {
            etSearch.setHint(getResources().getString(R.string.building_search_hint));
        }

        etSearch.setLongClickable(false);
        etSearch.addTextChangedListener(textWatcher);

        llClose.setOnClickListener(onCloseSearchView);

        // Both fragments are created once and share one indicator, so the swaps in switchFragment
        // reuse the same instances and their state.
        historyFragment = new BuildingSearchHistoryFragment(indicator, -1, currentCity);
        byNameFragment = new BuildingSearchByNameFragment(indicator, !forInput, currentCity);
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isSearchViewClose) {
                // A null editable is sent as an empty string. Clearing the text while search is
                // open also sends an empty query.
                byNameFragment.onQueryTextChange(etSearch.getEditableText() == null ? "" : etSearch.getEditableText().toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnClickListener onCloseSearchView = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The text is cleared while the flag still says the search is open, so the by-name
            // fragment gets an empty query before the swap to history.
            etSearch.setText(null);
            switchFragment(false);
        }
    };

    private View.OnClickListener onSearchViewClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps on the bar only open the search. Once it is open, the bar is not clickable and
            // the edit text takes input.
            if (isSearchViewClose) {
                switchFragment(true);
            }
        }
    };

    private SearchView.OnCloseListener onCloseListner = new SearchView.OnCloseListener() {

        @Override
        public boolean onClose() {
            if (!isSearchViewClose) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.v_content, historyFragment);
                ft.commitAllowingStateLoss();
            }

            isSearchViewClose = true;

            return false;
        }
    };

    /**
     * With enable true, the container gives up clicks and lets its children take focus, and the
     * input is enabled and focused with the close button shown. With enable false, the container
     * takes clicks and blocks focus for its children, so a tap opens the search. The input is then
     * disabled and cleared, and the close button is hidden but keeps its space.
     */
    private void updateEditableState(boolean enable) {
        if (enable) {
            llSearch.setClickable(false);
            llSearch.setFocusable(false);
            llSearch.setFocusableInTouchMode(false);
            llSearch.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            etSearch.setEnabled(true);
            llClose.setClickable(true);
            etSearch.setClickable(true);
            etSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput toggles the keyboard rather than always showing it, so this shows
            // the keyboard only if it was hidden beforehand.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            llClose.setVisibility(View.VISIBLE);
        } else {
            llSearch.setClickable(true);
            llSearch.setFocusable(false);
            llSearch.setFocusableInTouchMode(false);
            llSearch.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            etSearch.setEnabled(false);
            etSearch.setText(null);
            etSearch.setClickable(false);
            llClose.setClickable(false);
            llClose.setVisibility(View.INVISIBLE);
        }
    }

    public void switchFragment(boolean bySearch) {
        // While the shared indicator shows a load in progress, the request is ignored, and the
        // fragment, input state and flag all stay as they were.
        if (indicator.isInProgress()) {
            return;
        }

        if (bySearch) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.v_content, byNameFragment);
            // commitAllowingStateLoss lets the swap go ahead even after the state has been saved,
            // at the cost of the change possibly being lost on restore.
            ft.commitAllowingStateLoss();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.v_content, historyFragment);
            ft.commitAllowingStateLoss();
        }

        updateEditableState(bySearch);

        isSearchViewClose = !bySearch;
    }

    @Override
    protected void prepareActivityData() {
        super.prepareActivityData();

        // This first update shows the history fragment with the input disabled, so the screen
        // always opens in the closed state.
        updateActivityViews();
    }

    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();

        switchFragment(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        if (item.getItemId() == android.R.id.home) {
            // While the search is open, home closes it and consumes the event. Otherwise the base
            // class handles home as usual.
            if (!isSearchViewClose) {
                switchFragment(false);
                ret = true;
            }
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Its View parameter matches the signature of an XML onClick handler. It ends the screen with
     * RESULT_OK and an empty intent.
     */
    public void onCancle(View v) {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }
}
