/*
 * Stand-in for com.cndemoz.avalidations.ValidationModel (the aValidations library, not on any
 * Maven repository): a working replacement written from its callers.
 */
package com.cndemoz.avalidations;

import android.widget.EditText;

/**
 * A field and the rule its text must pass.
 */
public class ValidationModel {

	final EditText editText;
	final ValidationExecutor executor;

	public ValidationModel(EditText editText, ValidationExecutor executor) {
		this.editText = editText;
		this.executor = executor;
	}

}
