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
 * picked date back as dd/MM/yyyy (with includeTime, dd/MM/yyyy HH:mm:ss at the current time).
 */
public class DialogDate extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private EditText _editText;
	private boolean _includeTime;

	public DialogDate() {
	}

	public void setEditText(EditText editText, boolean includeTime) {
		_editText = editText;
		_includeTime = includeTime;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(_editText.getText().toString()));
		} catch (ParseException e) {
			// Empty or not a date: today.
		}
		return new DatePickerDialog(getActivity(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, dayOfMonth);
		String format = _includeTime ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy";
		_editText.setText(new SimpleDateFormat(format).format(cal.getTime()));
	}
}
