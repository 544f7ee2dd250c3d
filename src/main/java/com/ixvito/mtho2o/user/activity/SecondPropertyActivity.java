/*
 * Reuses PropertyActivity's load and redraw cycle for a listing. It swaps in the listing's detail
 * and visit calls and adds loads for the price history and the estate's listing counts. Each of
 * those loads stores its result and redraws, and showDetail then shows whatever prices and counts
 * have already arrived. The buttons use the built rec and data to search the same estate or price,
 * open past viewings or choose agents.
 */
package com.ixvito.mtho2o.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eagletsoft.mobi.common.event.Event;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.favorite.PropertyRec;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.crmprop.Input4GetCrmPropNum;
import com.ixvito.mtho2o.model.crmprop.M4GetCrmPropDetail;
import com.ixvito.mtho2o.model.crmprop.M4GetCrmPropNum;
import com.ixvito.mtho2o.model.crmprop.PropPrice;
import com.ixvito.mtho2o.model.estate.EstateItem;
import com.ixvito.mtho2o.user.ThisApp;
import com.ixvito.mtho2o.user.activity.house.PropertyPropViewActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import java.util.ArrayList;

/**
 * A listing for sale or rent, opened by GO_SECOND_PROPERTY ("id" the listing id,
 * "PROPERTY_SALE_TYPE", "title", "cityId"; from an agent's chat card also "agentId" and
 * "agentName"): what PropertyActivity shows for a project, and its price history, the listings of
 * its estate, similar ones at its price, its past viewings and its agents.
 */
public class SecondPropertyActivity extends PropertyActivity {

	/**
	 * null until the price history arrives; the history text is left unset while it is null.
	 */
	private ArrayList<PropPrice> prices;
	/**
	 * The counts of listings for sale and for rent in the same estate; null until loaded.
	 */
	private M4GetCrmPropNum num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, which reads neither type nor saleType; the loads and handlers
		// read them later.
		type = "2";
		saleType = getIntent().getStringExtra("PROPERTY_SALE_TYPE");
		// Shows the part of the layout that only listings have.
		findViewById(R.id.ll_second).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved together with data and fav, so a recreated screen keeps the extra sections.
		saveState(outState, "prices", prices);
		saveState(outState, "num", num);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		prices = restoreState(savedInstanceState, "prices");
		num = restoreState(savedInstanceState, "num");
	}

	@Override
	protected RequestHandle loadDetail(XServiceTask task) {
		// Unlike a project, a listing's detail also needs the sale type.
		return ServiceUsages.getCrmPropDetail(task.getTag(), task, id, saleType, cityId);
	}

	@Override
	protected RequestHandle visit(XServiceTask task) {
		return ServiceUsages.updateSecondVisit(task.getTag(), task, id, cityId);
	}

	@Override
	protected void addTasks(XServiceTaskManager manager) {
		manager.addTask(new XServiceTask("getPriceHistory") {
			@Override
			protected RequestHandle doInBackground() {
				// The history is looked up by city, sale type and listing id.
				return ServiceUsages.getPriceHistory(getTag(), this, cityId, saleType, id);
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(SecondPropertyActivity.this, result);
				} else {
					prices = (ArrayList<PropPrice>) result.getData();
					updateActivityViews();
				}
			}
		}).addTask(new XServiceTask("getCrmPropNum") {
			@Override
			protected RequestHandle doInBackground() {
				Input4GetCrmPropNum input = new Input4GetCrmPropNum();
				// Reads data and rec, which exist only after the detail has been loaded and shown.
				input.setEstateName(((M4GetCrmPropDetail) data).getEstateName());
				input.setPropertyType(rec.getPropertyType());
				return ServiceUsages.getCrmPropNum(getTag(), this, input, cityId);
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(SecondPropertyActivity.this, result);
				} else {
					num = (M4GetCrmPropNum) result.getData();
					updateActivityViews();
				}
			}
		});
	}

	@Override
	protected void showDetail() {
		M4GetCrmPropDetail detail = (M4GetCrmPropDetail) data;
		CityLocal city = CityLocal.getInstance();
		rec = new PropertyRec();
		rec.setPropertyType(detail.getPropertyType());
		rec.setSaleType(detail.getSaleType());
		// A sale type of "S" keeps the sale price; any other value, such as "R", keeps the rent
		// price.
		rec.setPrice("S".equals(detail.getSaleType()) ? detail.getSalePrice() : detail.getRentPrice());
		rec.setBuiltArea(detail.getBuiltArea());
		rec.setRoomCount(detail.getRoomCount());
		rec.setDistrictName(detail.getDistrictName());
		String info = city.getBuiltArea(detail.getBuiltArea());
		// For example, a residential listing reads as "layout area district zone"; other types
		// drop the layout and start with the area.
		if (city.isLiveProperty(detail.getPropertyType())) {
			info = city.getHouseLayout(detail.getRoomCount()) + " " + info;
		}
		show(detail.getDicName(), price(rec.getPrice()), info + " " + detail.getDistrictName() + " " + detail.getZoneName(),
				detail.getPicList(), detail.getLatitude(), detail.getLongitude(), detail.getAddress());
		((TextView) findViewById(R.id.tv_propview)).setText(getString(R.string.detail_propview, detail.getPropViewList().size()));
		if (prices != null) {
			StringBuilder sb = new StringBuilder();
			for (PropPrice p : prices) {
				// One line per entry: the date, two spaces, then the formatted price, with a
				// newline between entries and none before the first. Two entries read "d1  p1\nd2
				// p2".
				sb.append(sb.length() > 0 ? "\n" : "").append(p.getPriceDate()).append("  ").append(price(p.getPrice()));
			}
			((TextView) findViewById(R.id.tv_price_history)).setText(sb);
		}
		if (num != null) {
			((TextView) findViewById(R.id.tv_estate)).setText(getString(R.string.detail_estate_num, detail.getEstateName(), num.getSaleNum(), num.getRentNum()));
		}
	}

	/**
	 * Formats a price using rec's property type, sale type and built area, then appends the unit
	 * for that type. It is used for the current price and for every history entry.
	 */
	private String price(String price) {
		CityLocal city = CityLocal.getInstance();
		return city.getPrice(rec.getPropertyType(), rec.getSaleType(), price, rec.getBuiltArea())
				+ city.getPropertyUnit(rec.getPropertyType(), rec.getSaleType());
	}

	public void onPropView(View v) {
		Intent it = new Intent(this, PropertyPropViewActivity.class);
		// The whole detail is passed on, and the viewings screen reads it there.
		it.putExtra("data", data);
		startActivity(it);
	}

	/** The listings of its estate. */
	public void onSameEstate(View v) {
		M4GetCrmPropDetail detail = (M4GetCrmPropDetail) data;
		// The estate is identified by its name and its CRM area id.
		EstateItem estate = new EstateItem();
		estate.setESTATE_NAME(detail.getEstateName());
		estate.setCrmAreaId(detail.getCrmAreaId());
		Bundle bundle = search();
		bundle.putBoolean("isSameLocation", true);
		bundle.putBoolean("is_search_house_from_building", true);
		bundle.putSerializable("estate_item", estate);
		ThisApp.defaultDispatcher.dispatch(Event.make("SEARCH_HOUSE", this, bundle));
	}

	/** Listings in its price band. */
	public void onSamePrice(View v) {
		Bundle bundle = search();
		bundle.putBoolean("isSamePrice", true);
		// The raw price kept in rec, either the sale or the rent price depending on the sale type.
		bundle.putString("priceParameter", rec.getPrice());
		ThisApp.defaultDispatcher.dispatch(Event.make("SEARCH_HOUSE", this, bundle));
	}

	/**
	 * Sets the search fields that both buttons share; each caller then adds its own flags.
	 */
	private Bundle search() {
		Bundle bundle = new Bundle();
		bundle.putString("PROPERTY_SALE_TYPE", rec.getSaleType());
		bundle.putString("PROPERTY_TYPE", rec.getPropertyType());
		bundle.putString("cityId", cityId);
		bundle.putBoolean("isFromCRMDetail", true);
		return bundle;
	}

	public void onAgents(View v) {
		Bundle bundle = new Bundle();
		// type is "2", so agents are looked up for a listing.
		bundle.putString("type", type);
		bundle.putString("objId", id);
		bundle.putString("cityId", cityId);
		ThisApp.defaultDispatcher.dispatch(Event.make("GO_AGENT_SELECTION", this, bundle));
	}
}
