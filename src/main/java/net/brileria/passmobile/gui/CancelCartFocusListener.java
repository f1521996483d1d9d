/*
 * Turns focus arriving on the cancel button into a click on it; losing focus, or focus on another
 * view, does nothing.
 */
package net.brileria.passmobile.gui;

import android.view.View;
import android.widget.ImageButton;

class CancelCartFocusListener implements View.OnFocusChangeListener {
	final WListComponentView owner;
	final ImageButton cancelButton;

	CancelCartFocusListener(WListComponentView owner, ImageButton cancelButton) {
		this.owner = owner;
		this.cancelButton = cancelButton;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == cancelButton) {
			if (hasFocus) {
				cancelButton.performClick();
			}
		}
	}
}
