package com.ixvito.mtho2o.user.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationExecutor;
import com.cndemoz.avalidations.ValidationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The four validators of the account screens, run as those screens run them: through
 * EditTextValidator on real EditTexts.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidatorRulesTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** validate() on one field, as the invite code screen checks its one field on confirm. */
	private boolean check(ValidationExecutor rule, String text) {
		EditText field = new EditText(activity);
		field.setText(text);
		boolean valid = new EditTextValidator(activity).add(new ValidationModel(field, rule)).execute().validate();
		// A failing field is marked; a passing one is not.
		assertEquals(text, valid, field.getError() == null);
		return valid;
	}

	@Test
	public void phoneIsElevenDigits() {
		CellPhoneNumberValidation rule = new CellPhoneNumberValidation();
		assertTrue(check(rule, "13800138000"));
		assertFalse(check(rule, "tel 13800138000"));
		assertFalse(check(rule, "1380013800"));
		assertFalse(check(rule, "138-0013-8000"));
		assertFalse(check(rule, ""));
	}

	@Test
	public void codeIsFourDigits() {
		ValidateCodeValidation rule = new ValidateCodeValidation();
		assertTrue(check(rule, "4821"));
		assertFalse(check(rule, "a4821"));
		assertFalse(check(rule, "482"));
		assertFalse(check(rule, "48 21"));
	}

	@Test
	public void passwordNeedsSixOrMoreWithoutSpace() {
		PasswordValidation rule = new PasswordValidation();
		assertTrue(check(rule, "abc123"));
		assertFalse(check(rule, "abc12"));
		assertFalse(check(rule, "abc 123"));
		assertFalse(check(rule, ""));
	}

	@Test
	public void notEmptyRejectsOnlyEmpty() {
		NotEmptyValidation rule = new NotEmptyValidation();
		assertTrue(check(rule, "张三"));
		assertTrue(check(rule, " "));
		assertFalse(check(rule, ""));
	}

	/** The find/change password form: phone, code, password, with the confirm button bound. */
	@Test
	public void buttonWaitsForEveryFieldAndValidateMarksTheFirstFailure() {
		EditText phone = new EditText(activity);
		EditText code = new EditText(activity);
		EditText password = new EditText(activity);
		Button confirm = new Button(activity);
		EditTextValidator validator = new EditTextValidator(activity)
				.setButton(confirm)
				.add(new ValidationModel(phone, new CellPhoneNumberValidation()))
				.add(new ValidationModel(code, new ValidateCodeValidation()))
				.add(new ValidationModel(password, new PasswordValidation()))
				.execute();
		assertFalse(confirm.isEnabled());

		phone.setText("13800138000");
		code.setText("4821");
		assertFalse(confirm.isEnabled());
		password.setText("abc123");
		assertTrue(confirm.isEnabled());
		assertTrue(validator.validate());

		code.setText("48");
		assertFalse(confirm.isEnabled());
		password.setText("abc 123");
		assertFalse(validator.validate());
		assertNull(phone.getError());
		assertNotNull(code.getError());
		// Checking stops at the first failing field.
		assertNull(password.getError());
		assertTrue(code.hasFocus());
	}
}
