/*
 * Accepts any text that is neither null nor empty; whitespace alone, such as " ", still passes.
 */
package com.ixvito.mtho2o.user.validator;

import android.content.Context;

import com.cndemoz.avalidations.ValidationExecutor;

import org.apache.commons.lang3.StringUtils;

public class NotEmptyValidation extends ValidationExecutor {

	@Override
	public boolean doValidate(Context context, String text) {
		return !StringUtils.isEmpty(text);
	}

}
