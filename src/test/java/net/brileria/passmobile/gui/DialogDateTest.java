/*
 * Shows DialogDate on a plain activity bound to an EditText. The tests check that the picker
 * starts from the field's text, writes the picked date back as dd/MM/yyyy, and is shown again
 * after the activity is recreated.
 */
package net.brileria.passmobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogDateTest {

    @Test
    public void pickedDateLandsInTheFieldAsDdMmYyyy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText fieldData = new EditText(activity);
        fieldData.setText("17/11/2023");
        DialogDate date = new DialogDate();
        date.setEditText(fieldData, false);
        date.show(activity.getFragmentManager(), "datePicker");
        // Runs the show transaction now, so that getDialog below returns the created dialog.
        activity.getFragmentManager().executePendingTransactions();

        DatePickerDialog dialog = (DatePickerDialog) date.getDialog();
        assertEquals(2023, dialog.getDatePicker().getYear());
        // Picker months count from 0, so the field's month 11 reads as 10.
        assertEquals(10, dialog.getDatePicker().getMonth());
        // Month index 2 must come out as 03, and the day must be zero-padded to 05.
        dialog.updateDate(2024, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/03/2024", fieldData.getText().toString());
    }

    @Test
    public void thePickerOpenWhenTheScreenIsRecreatedOpensAgain() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DialogDate date = new DialogDate();
        date.setEditText(new EditText(controller.get()), false);
        date.show(controller.get().getFragmentManager(), "datePicker");
        controller.get().getFragmentManager().executePendingTransactions();

        // Recreation rebuilds the activity, so the fragment is looked up again by its tag in the
        // new activity's manager.
        controller.recreate();
        DialogDate again = (DialogDate) controller.get().getFragmentManager().findFragmentByTag("datePicker");
        assertNotNull(again.getDialog());
    }
}
