/*
 * Stand-in for com.cndemoz.avalidations.EditTextValidator (the aValidations library, not on any
 * Maven repository): a working replacement written from its callers (login, register, password
 * and invite code screens).
 */
package com.cndemoz.avalidations;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects fields with their rules. validate() checks them in the order added and marks the
 * first failing field. With a button set, execute() keeps that button disabled until every field
 * passes.
 */
public class EditTextValidator {

	private static final String ERROR_MESSAGE = "请正确填写";

	private Context context;
	private View button;
	private List<ValidationModel> models = new ArrayList<ValidationModel>();

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateButton();
		}
	};

	public EditTextValidator(Context context) {
		this.context = context;
	}

	public EditTextValidator setButton(View button) {
		this.button = button;
		return this;
	}

	public EditTextValidator add(ValidationModel model) {
		models.add(model);
		return this;
	}

	/**
	 * Starts watching the fields when a button is set, and sets the button's state now.
	 */
	public EditTextValidator execute() {
		if (button != null) {
			for (ValidationModel model : models) {
				model.editText.addTextChangedListener(watcher);
			}
			updateButton();
		}
		return this;
	}

	/**
	 * Checks every field in order. The first one that fails gets an error and the focus.
	 * 
	 * @return true when all fields pass
	 */
	public boolean validate() {
		for (ValidationModel model : models) {
			if (!passes(model)) {
				model.editText.setError(ERROR_MESSAGE);
				model.editText.requestFocus();
				return false;
			}
			model.editText.setError(null);
		}
		return true;
	}

	private boolean passes(ValidationModel model) {
		String text = model.editText.getText() == null ? "" : model.editText.getText().toString();
		return model.executor.doValidate(context, text);
	}

	private void updateButton() {
		boolean enabled = true;
		for (ValidationModel model : models) {
			if (!passes(model)) {
				enabled = false;
				break;
			}
		}
		button.setEnabled(enabled);
	}

}
