/*
 * Makes gaining focus on the confirm button act as a press on it; losing focus, or focus on
 * another view, has no effect.
 */
package net.brileria.passmobile.gui;

import android.view.View;
import android.widget.ImageButton;

class ConfirmCartFocusListener implements View.OnFocusChangeListener {
	final WListComponentView owner;
	final ImageButton confirmButton;

	ConfirmCartFocusListener(WListComponentView owner, ImageButton confirmButton) {
		this.owner = owner;
		this.confirmButton = confirmButton;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == confirmButton) {
			if (hasFocus) {
				confirmButton.performClick();
			}
		}
	}
}
