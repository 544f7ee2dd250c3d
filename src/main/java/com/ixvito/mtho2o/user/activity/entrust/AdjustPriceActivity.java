/*
 * Lets the user change the sale and/or rent price of the entrust in data. The sale type picks the
 * layout: "R" shows only rent, "S" shows only sale, and any other value leaves both sections as
 * laid out. alertUpdate validates the input, builds the Input4ChangeSaleType request in the field
 * sale and asks for confirmation. On yes, submit sends it through ServiceUsages.changeEntrustPrice
 * and copies the accepted prices into data. A final one-button dialog notifies
 * ENTRUST_DETAIL_CHANGE with a null payload and finishes the activity.
 */
package com.ixvito.mtho2o.user.activity.entrust;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eagletsoft.mobi.common.activity.ActivityManager;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.XServiceTask;
import com.eagletsoft.mobi.common.service.XServiceTaskManager;
import com.eagletsoft.mobi.common.service.error.StandardErrorHandler;
import com.eagletsoft.mobi.common.service.progress.DefaultProgressIndicator;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.fragment.ConfirmDialog;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.entrust.Input4ChangeSaleType;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.user.activity.ThirdActionBarActivity;
import com.ixvito.mtho2o.user.service.ServiceUsages;

import org.apache.commons.lang3.StringUtils;

public class AdjustPriceActivity extends ThirdActionBarActivity {

	private M4GetEntrustDetail data;

	private TextView tvPriceSale;
	private TextView tvPriceRent;
	private TextView saleUnit;
	private TextView saleUnitUpdate;
	private TextView rentUnit;
	private TextView rentUnitUpdate;
	private EditText etSale;
	private EditText etRent;
	private View saleView;
	private View saleUpdate;
	private View rentView;
	private View rentUpdate;
	private Input4ChangeSaleType sale;
	private View divider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_adjustprice);

		data = (M4GetEntrustDetail) this.getIntent().getSerializableExtra(
				"data");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState, "data", data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads back the "data" key written by onSaveInstanceState, so data survives recreation.
		data = (M4GetEntrustDetail) this.restoreState(savedInstanceState, "data");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// initActivityViews runs here, before the finish menu is inflated, so views and unit
		// labels are bound each time the options menu is created.
		initActivityViews();
		getMenuInflater().inflate(R.menu.finish, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only action_send starts validation. Every item is still passed to the superclass.
		if (item.getItemId() == R.id.action_send) {
			alertUpdate();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initActivityViews() {
		super.initActivityViews();
		updateTitle(R.string.entrust_adjustprice);

		etSale = (EditText) findViewById(R.id.et_sale);
		etRent = (EditText) findViewById(R.id.et_rent);
		saleView = findViewById(R.id.sale_view);
		saleUpdate = findViewById(R.id.sale_update);
		rentView = findViewById(R.id.rent_view);
		rentUpdate = findViewById(R.id.rent_update);
		saleUnit = (TextView) findViewById(R.id.tv_saleunit);
		saleUnitUpdate = (TextView) findViewById(R.id.tv_saleunit_update);
		rentUnit = (TextView) findViewById(R.id.tv_rentunit);
		rentUnitUpdate = (TextView) findViewById(R.id.tv_rentunit_update);
		tvPriceSale = (TextView) findViewById(R.id.tv_price_sale);
		tvPriceRent = (TextView) findViewById(R.id.tv_price_rent);
		divider = findViewById(R.id.tv_divider);

		// In the single-type cases the divider is hidden with the other section. For any other
		// sale type neither branch runs and all visibilities stay as the layout sets them.
		if ("R".equals(data.getSaleType())) {
			rentView.setVisibility(View.VISIBLE);
			rentUpdate.setVisibility(View.VISIBLE);
			saleView.setVisibility(View.GONE);
			saleUpdate.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);

		} else if ("S".equals(data.getSaleType())) {
			saleView.setVisibility(View.VISIBLE);
			saleUpdate.setVisibility(View.VISIBLE);
			rentView.setVisibility(View.GONE);
			rentUpdate.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		// The sale price is shown as stored. The rent price goes through CityLocal.getPrice with
		// the property type and built area.
		tvPriceSale.setText(data.getSalePrice());
		tvPriceRent.setText(CityLocal.getInstance().getPrice(
				data.getPropertyType(), "R", data.getRentPrice(),
				data.getBuiltArea()));
		saleUnit.setText(CityLocal.getInstance().getPropertyUnit(
				data.getPropertyType(), "S"));
		// The labels next to the input fields copy the units of the current prices, so both rows
		// show the same unit.
		saleUnitUpdate.setText(saleUnit.getText());
		rentUnit.setText(CityLocal.getInstance().getPropertyUnit(
				data.getPropertyType(), "R"));
		rentUnitUpdate.setText(rentUnit.getText());
	}

	@Override
	protected void prepareActivityData() {
		super.prepareActivityData();
	}

	@Override
	protected void updateActivityViews() {
		super.updateActivityViews();
	}

	private void submit(final Input4ChangeSaleType sale) {
		new XServiceTaskManager(new DefaultProgressIndicator(this,
				R.string.loading_title)).addTask(new XServiceTask("updatePrice") {
			@Override
			protected RequestHandle doInBackground() {
				// cityId comes from data, not from the request object.
				return ServiceUsages.changeEntrustPrice("updatePrice", this, sale, data.getCityId());
			}

			@Override
			public void onFinished(String tag, ServiceResult result) {
				if (result.isError()) {
					StandardErrorHandler.handle(AdjustPriceActivity.this, result);
				} else {
					// Only non-blank prices are copied back. A rent-only change leaves data's sale
					// price as it was.
					if (!StringUtils.isBlank(sale.getRentPrice())) {
						data.setRentPrice(sale.getRentPrice());
					}

					if (!StringUtils.isBlank(sale.getSalePrice())) {
						data.setSalePrice(sale.getSalePrice());
					}
					confirmFinish();
				}
			}
		}).start();
	}

	public void alertUpdate() {
		// A fresh request is built on every attempt. It is stored in the field so yesClickListener
		// submits exactly what was confirmed.
		sale = new Input4ChangeSaleType();
		sale.setSaleType(data.getSaleType());
		sale.setCityId(data.getCityId());
		sale.setSaleId(data.getSaleId());
		sale.setPropId(data.getPropId());

		if ("R".equals(sale.getSaleType())) {
			// StringUtils.isNumeric accepts only digits, so "12.5", "-3", " 5" and "" are
			// rejected. parseDouble runs only after that check passes, and the > 0 test then
			// rejects "0".
			if (etRent.getText() == null
					|| !StringUtils.isNumeric(etRent.getText().toString())
					|| !(Double.parseDouble(etRent.getText().toString()) > 0)) {
				Toast.makeText(this, com.ixvito.mtho2o.R.string.validation_money,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// trimToEmpty keeps the stored price non-null.
			sale.setRentPrice(StringUtils.trimToEmpty(etRent.getText()
					.toString()));
		} else if ("S".equals(sale.getSaleType())) {
			if (etSale.getText() == null
					|| !StringUtils.isNumeric(etSale.getText().toString())
					|| !(Double.parseDouble(etSale.getText().toString()) > 0)) {
				Toast.makeText(this, com.ixvito.mtho2o.R.string.validation_money,
						Toast.LENGTH_SHORT).show();
				return;
			}
			sale.setSalePrice(StringUtils.trimToEmpty(etSale.getText()
					.toString()));
		} else {
			// For a type other than "R" or "S", both fields must hold positive whole numbers, or
			// nothing is sent.
			if (etRent.getText() == null
					|| etSale.getText() == null
					|| !StringUtils.isNumeric(etRent.getText().toString())
					|| !StringUtils.isNumeric(etSale.getText().toString())
					|| !(Double.parseDouble(etRent.getText().toString()) > 0)
					|| !(Double.parseDouble(etSale.getText().toString()) > 0)) {
				Toast.makeText(this, com.ixvito.mtho2o.R.string.validation_money,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Both fields have passed the check above at this point, so the rent price and the
			// sale price are both set.
			if (!StringUtils.isBlank(etRent.getText().toString())) {
				if (!StringUtils.isNumeric(etRent.getText().toString().trim())) {
					Toast.makeText(this, com.ixvito.mtho2o.R.string.validation_money,
							Toast.LENGTH_SHORT).show();
					return;
				}
				sale.setRentPrice(StringUtils.trimToEmpty(etRent.getText()
						.toString()));
			}
			if (!StringUtils.isBlank(etSale.getText().toString())) {
				if (!StringUtils.isNumeric(etSale.getText().toString().trim())) {
					Toast.makeText(this, com.ixvito.mtho2o.R.string.validation_money,
							Toast.LENGTH_SHORT).show();
					return;
				}
				sale.setSalePrice(StringUtils.trimToEmpty(etSale.getText()
						.toString()));
			}
		}

		String title = getString(com.ixvito.mtho2o.R.string.save_confirm);
		String hint = "";
		// The message follows the prices that were set. For example, saleType "R" with rent "3000"
		// uses entrust_update_rent_price with "3000" and the rent unit text.
		if (!StringUtils.isBlank(sale.getRentPrice())
				&& !StringUtils.isBlank(sale.getSalePrice())) {
			hint = getString(R.string.entrust_update_both_price,
					etSale.getText().toString(), saleUnit.getText(),
					etRent.getText().toString(), rentUnit.getText());
		} else if (!StringUtils.isBlank(sale.getRentPrice())) {
			hint = getString(R.string.entrust_update_rent_price, etRent
					.getText().toString(), rentUnit.getText());
		} else {
			hint = getString(R.string.entrust_update_sale_price, etSale
					.getText().toString(), saleUnit.getText());
		}

		// The confirm dialog is stored in the shared dialog field so yesClickListener can dismiss
		// it.
		dialog = ConfirmDialog.createConfirmDialog(
				this,
				getString(com.ixvito.mtho2o.R.string.hint_info),  hint,yesClickListener);
		dialog.show();
	}

	android.view.View.OnClickListener yesClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// submit only starts the request. The confirm dialog is dismissed right away, before
			// any response.
			submit(sale);
			dialog.dismiss();
		}
	};
	/**
	 * Holds the confirm dialog from alertUpdate, then the result dialog from confirmFinish. Each
	 * listener dismisses whatever the field holds at click time.
	 */
	private Dialog dialog;

	public void confirmFinish() {
		dialog = ConfirmDialog
				.createConfirmDialog(
						this,
						getString(com.ixvito.mtho2o.R.string.save_confirm),
						getString(com.ixvito.mtho2o.R.string.save_confirm_message),
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Listeners get null here rather than the updated data, unlike
								// after a rating.
								ActivityManager
										.getInstance()
										.notifyDataChange(
												"ENTRUST_DETAIL_CHANGE",
												null);
								finish();
								dialog.dismiss();
							}
						});
		// Only the confirm button is left, so the activity finishes only through its listener.
		dialog.findViewById(R.id.btnNo).setVisibility(View.GONE);
		TextView tvYes = (TextView) dialog.findViewById(R.id.tvYes);
		tvYes.setText(getString(com.ixvito.mtho2o.R.string.save_confirm_sure));
		dialog.show();
	}
}
