/*
 * Accepts text of at least six characters with no space; tabs are not checked, and "abc de1"
 * fails.
 */
package com.ixvito.mtho2o.user.validator;

import android.content.Context;

import com.cndemoz.avalidations.ValidationExecutor;

public class PasswordValidation extends ValidationExecutor {

	@Override
	public boolean doValidate(Context context, String text) {
		
		int indexOfSpace = text.indexOf(" ");
		int size = text.length();
		
		return indexOfSpace < 0 && size >= 6;
	}

}
