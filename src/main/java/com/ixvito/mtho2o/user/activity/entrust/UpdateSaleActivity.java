/*
 * Lets the user switch an entrust record between sale ("S"), rent ("R") and both ("B"), and submit
 * the new type with the prices it needs. The record arrives in the intent extra "data" and is kept
 * across state saves. updateActivityViews marks the record's current type as selected. Tapping an
 * option calls refreshViewState, which shows price inputs only for a type different from the
 * current one. The menu action validates those inputs into salePrice/rentPrice and posts them with
 * the record's ids through ServiceUsages.changeEntrustSaleType. On success, confirmFinish
 * broadcasts a change and closes behind a confirmation dialog.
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

public class UpdateSaleActivity extends ThirdActionBarActivity {

	/**
	 * Entrust record being edited; supplies the current sale type, the ids sent to the server and
	 * the property type used for the rent unit.
	 */
	private M4GetEntrustDetail data;

    private View llBoth, llSale, llRent;
    /**
     * Prices sent with the request, filled in by onOptionsItemSelected just before the task
     * starts; the one the chosen type does not use is set to null.
     */
    private String salePrice, rentPrice;
    private EditText etRentPrice1, etRentPrice2, etSalePrice1, etSalePrice2;
    private View llBothDetail, llRentDetail, llSaleDetail;
    /**
     * View id of the option matching the record's current sale type, or View.NO_ID if it matches
     * none; refreshViewState reads it to keep that option's price panel hidden.
     */
    private int defaultSelectedId;
    /**
     * Held in a field so the dialog's own click listener can dismiss it.
     */
    private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_updatesale);

        updateTitle(R.string.entrust_update_sale_type_title);

		// initActivityViews reads data.getPropertyType(), so data must already be set when the
		// views are initialised.
		data = (M4GetEntrustDetail) getIntent().getExtras().get("data");
	}

	@Override
	protected boolean isMenuFirst() {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same "data" key that onCreate reads from the intent, so
		// onRestoreInstanceState can read it back the same way.
		outState.putSerializable("data", data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		data = (M4GetEntrustDetail) savedInstanceState.get("data");
	}

	@Override
	protected void initActivityViews() {
        super.initActivityViews();

        llBoth = findViewById(R.id.ll_both);
        llSale = findViewById(R.id.ll_sale);
        llRent = findViewById(R.id.ll_rent);
        llBothDetail = findViewById(R.id.ll_both_detail);
        llSaleDetail = findViewById(R.id.ll_sale_detail);
        llRentDetail = findViewById(R.id.ll_rent_detail);

        etRentPrice1 = (EditText) findViewById(R.id.et_rent1);
        etRentPrice2 = (EditText) findViewById(R.id.et_rent2);
        etSalePrice1 = (EditText) findViewById(R.id.et_sale1);
        etSalePrice2 = (EditText) findViewById(R.id.et_sale2);

        TextView rentUnitOne = (TextView) findViewById(R.id.tv_rentunit1);
        TextView rentUnitTwo = (TextView) findViewById(R.id.tv_rentunit2);
        // Both rent unit labels show the unit that CityLocal returns for this property type with
        // "R", the same code this screen uses for the rent sale type.
        String rentUnit = CityLocal.getInstance().getPropertyUnit(data.getPropertyType(), "R");
        rentUnitOne.setText(rentUnit);
        rentUnitTwo.setText(rentUnit);
	}

	@Override
	protected void prepareActivityData() {
        super.prepareActivityData();
        updateActivityViews();
	}

    @Override
    protected void updateActivityViews() {
        super.updateActivityViews();
        // defaultSelectedId must be assigned before refreshViewState runs, because
        // refreshViewState compares the selection against it to decide which detail panel to show.
        defaultSelectedId = getDefaultSelectedId();
        refreshViewState(defaultSelectedId);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.entrust_update_sale_type, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Read from the selection state of the three option views; it is null when none is
        // selected.
        String saleType = newSaleType();

        if (R.id.action_entrust_update_sale_type == id) {
            // Both an empty selection and a selection equal to the record's current type are
            // rejected with the same toast and leave the screen open; returning true marks the
            // menu item as handled.
            if (StringUtils.isEmpty(saleType)) {
                Toast.makeText(this, "\u8bf7\u9009\u62e9\u53d8\u66f4\u7c7b\u578b", Toast.LENGTH_SHORT).show();
                return true;
            } else if (saleType.equals(data.getSaleType())) {
                Toast.makeText(this, "\u8bf7\u9009\u62e9\u53d8\u66f4\u7c7b\u578b", Toast.LENGTH_SHORT).show();
                return true;
            } else {
                switch (saleType) {
                    case "S":
                        // StringUtils.isNumeric accepts only digit characters, so "12.5" or "-3"
                        // fail here, and parseDouble must then exceed zero, so "0" and "000" fail
                        // too; for example "150" passes and becomes salePrice "150" with rentPrice
                        // null.
                        if (etSalePrice2.getText() != null && StringUtils.isNumeric(etSalePrice2.getText()) && Double.parseDouble(etSalePrice2.getText().toString()) > 0.0) {
                            salePrice = etSalePrice2.getText().toString();
                            rentPrice = null;
                        } else {
                            Toast.makeText(this, com.ixvito.mtho2o.R.string.validation_money, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        break;
                    case "R":
                        if (etRentPrice2.getText() != null && StringUtils.isNumeric(etRentPrice2.getText()) && Double.parseDouble(etRentPrice2.getText().toString()) > 0.0) {
                            salePrice = null;
                            rentPrice = etRentPrice2.getText().toString();
                        } else {
                            Toast.makeText(this, com.ixvito.mtho2o.R.string.validation_money, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        break;
                    // Both mode reads the "1" fields and needs valid sale and rent prices; the
                    // sale price is checked first, and either one failing shows the same toast.
                    case "B":
                        if (etSalePrice1.getText() != null && StringUtils.isNumeric(etSalePrice1.getText()) && Double.parseDouble(etSalePrice1.getText().toString()) > 0.0) {
                            if (etRentPrice1.getText() != null && StringUtils.isNumeric(etRentPrice1.getText()) && Double.parseDouble(etRentPrice1.getText().toString()) > 0.0) {
                                salePrice = etSalePrice1.getText().toString();
                                rentPrice = etRentPrice1.getText().toString();
                            } else {
                                Toast.makeText(this, com.ixvito.mtho2o.R.string.validation_money, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        } else {
                            Toast.makeText(this, com.ixvito.mtho2o.R.string.validation_money, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        break;
                }

                // Only reached after validation, because each failing branch returns early; the
                // progress indicator shows while the request runs.
                new XServiceTaskManager(new DefaultProgressIndicator(this, R.string.loading_title))
                        .addTask(new XServiceTask("updatePrice") {
                            @Override
                            protected RequestHandle doInBackground() {
                                Input4ChangeSaleType input = new Input4ChangeSaleType();
                                input.setSaleId(data.getSaleId());
                                input.setPropId(data.getPropId());
                                input.setSaleType(saleType);
                                input.setSalePrice(salePrice);
                                input.setRentPrice(rentPrice);
                                // saleType is the local value checked above, while salePrice and
                                // rentPrice are read from the fields when the task builds its
                                // input.
                                return ServiceUsages.changeEntrustSaleType("updatePrice", this, input, data.getCityId());
                            }

                            @Override
                            public void onFinished(String tag, ServiceResult result) {
                                // Errors go to the shared error handler and the screen stays open,
                                // so the user can change the input and submit again.
                                if (result.isError()) {
                                    StandardErrorHandler.handle(UpdateSaleActivity.this, result);
                                } else {
                                    confirmFinish();
                                }
                            }
                        }).start();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private String newSaleType() {
        // The options are checked in the order both, sale, rent, so "B" wins if several were
        // somehow selected at once.
        return llBoth.isSelected() ? "B" : (llSale.isSelected() ? "S" : (llRent.isSelected() ? "R" : null));
    }

    private int getDefaultSelectedId() {
        // Maps the record's current sale type to the matching option's view id; an unknown or null
        // type gives View.NO_ID.
        return "B".equals(data.getSaleType())?llBoth.getId():("S".equals(data.getSaleType())?llSale.getId():("R".equals(data.getSaleType())?llRent.getId():View.NO_ID));
    }

    public void refreshViewState(int selectedViewId) {
        // Exactly one option ends up selected for a known id; any other id, including View.NO_ID,
        // clears all three.
        if (selectedViewId == R.id.ll_both) {
            llBoth.setSelected(true);
            llSale.setSelected(false);
            llRent.setSelected(false);

        } else if (selectedViewId == R.id.ll_sale) {
            llSale.setSelected(true);
            llBoth.setSelected(false);
            llRent.setSelected(false);

        } else if (selectedViewId == R.id.ll_rent) {
            llRent.setSelected(true);
            llBoth.setSelected(false);
            llSale.setSelected(false);

        } else {
            llRent.setSelected(false);
            llBoth.setSelected(false);
            llSale.setSelected(false);

        }

        // A panel shows only when its option is selected and is not the record's current type. For
        // a record of type "S", picking sale shows nothing, while picking rent shows the rent
        // price panel.
        if (llBoth.isSelected() && defaultSelectedId != llBoth.getId()) {
            llBothDetail.setVisibility(View.VISIBLE);
        } else {
            llBothDetail.setVisibility(View.GONE);
        }

        if (llSale.isSelected() && defaultSelectedId != llSale.getId()) {
            llSaleDetail.setVisibility(View.VISIBLE);
        } else {
            llSaleDetail.setVisibility(View.GONE);
        }

        if (llRent.isSelected() && defaultSelectedId != llRent.getId()) {
            llRentDetail.setVisibility(View.VISIBLE);
        } else {
            llRentDetail.setVisibility(View.GONE);
        }

    }

    public void onSelectChange(View v) {
        // Passes the tapped view's id, so the tapped view must be one of the three option views
        // for a selection to change.
        refreshViewState(v.getId());

    }

    public void confirmFinish() {
        // Listeners registered with ActivityManager are notified of the "ENTRUST_DETAIL_CHANGE"
        // event before the dialog appears, so they hear of the change even if the user never taps
        // the dialog.
        ActivityManager.getInstance().notifyDataChange("ENTRUST_DETAIL_CHANGE", null);
        // The dialog uses the shared save-confirm title and button strings and a prompt specific
        // to this screen.
        dialog = ConfirmDialog.createConfirmDialog(this, getString(com.ixvito.mtho2o.R.string.save_confirm),
                getString(R.string.entrust_changesale_prompt), getString(com.ixvito.mtho2o.R.string.save_confirm_sure),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity closes only when the user taps the dialog's button.
                        finish();
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }
}
