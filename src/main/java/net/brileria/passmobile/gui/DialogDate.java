package net.brileria.passmobile.gui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date picker for an EditText. It opens on the date the field holds, or on today, and writes the
 * picked date back as dd/MM/yyyy. Both callers pass false as the second argument of setEditText,
 * the only form there is.
 */
public class DialogDate extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private EditText _editText;

	public DialogDate() {
	}

	public void setEditText(EditText editText, boolean flag) {
		_editText = editText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		try {
			if (_editText != null) {
				cal.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(_editText.getText().toString()));
			}
		} catch (ParseException e) {
			// Empty or not a date: today.
		}
		return new DatePickerDialog(getActivity(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, dayOfMonth);
		if (_editText != null) {
			_editText.setText(new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()));
		}
	}
}
