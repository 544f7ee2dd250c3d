/*
 * Accepts text only when it is exactly four digits: 1234 passes, while 123, 12345 or 12a4 fail.
 */
package com.ixvito.mtho2o.user.validator;

import android.content.Context;

import com.cndemoz.avalidations.ValidationExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateCodeValidation extends ValidationExecutor {

	@Override
	public boolean doValidate(Context context, String text) {
		String regex = "\\d{4}";  
        // Compiled anew on each call; a null text makes matcher throw.
        Pattern pattern = Pattern.compile(regex);  
        Matcher matcher = pattern.matcher(text);  
        // The whole text must be the four digits.
        return matcher.matches();
	}

}
