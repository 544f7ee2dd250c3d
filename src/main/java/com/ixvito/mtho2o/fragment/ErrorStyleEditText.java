package com.ixvito.mtho2o.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cndemoz.avalidations.ValidationExecutor;

/**
 * An EditText that carries its own check. Whoever runs the check (getValidator().doValidate, or
 * an EditTextValidator given getValidator()) gets the field marked: the error hint is shown on it
 * when the text fails, and cleared when it passes. Any error set on the field shows as its error
 * hint.
 */
public class ErrorStyleEditText extends EditText {

	private String errorHint;
	private ValidationExecutor validator;

	public ErrorStyleEditText(Context context) {
		super(context);
	}

	public ErrorStyleEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ErrorStyleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setErrorHint(String errorHint) {
		this.errorHint = errorHint;
	}

	public void setValidator(final ValidationExecutor check) {
		this.validator = new ValidationExecutor() {
			@Override
			public boolean doValidate(Context context, String text) {
				boolean valid = check.doValidate(context, text);
				setError(valid ? null : errorHint);
				return valid;
			}
		};
	}

	public ValidationExecutor getValidator() {
		return validator;
	}

	@Override
	public void setError(CharSequence error) {
		super.setError(error != null && errorHint != null ? errorHint : error);
	}
}
