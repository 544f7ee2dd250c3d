/*
 * Accepts text only when it is exactly eleven digits: 13800138000 passes, while 1380013800 or
 * 138-0013-8000 fails.
 */
package com.ixvito.mtho2o.user.validator;

import android.content.Context;

import com.cndemoz.avalidations.ValidationExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CellPhoneNumberValidation extends ValidationExecutor {

	@Override
	public boolean doValidate(Context context, String text) {
		String regex = "\\d{11}";  
        // Recompiled on every call; a null text would make matcher throw.
        Pattern pattern = Pattern.compile(regex);  
        Matcher matcher = pattern.matcher(text);  
        // The whole text must be the eleven digits.
        return matcher.matches();
	}

}
