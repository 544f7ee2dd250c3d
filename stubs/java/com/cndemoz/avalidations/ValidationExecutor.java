/*
 * Stand-in for com.cndemoz.avalidations.ValidationExecutor (the aValidations library, not on any
 * Maven repository): a working replacement written from the app's validators and their callers.
 */
package com.cndemoz.avalidations;

import android.content.Context;

/**
 * One rule for a field's text.
 */
public abstract class ValidationExecutor {

	/**
	 * @return true when the text passes the rule
	 */
	public abstract boolean doValidate(Context context, String text);

}
