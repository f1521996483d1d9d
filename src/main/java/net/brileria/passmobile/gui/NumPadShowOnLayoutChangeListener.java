/*
 * On a layout change of the watched view, makes the owner's numeric pad visible. When the view
 * that had focus is a custom-IME edit text, it points the pad at that view. It then asks the owner
 * to remove its stored layout listener.
 */
package net.brileria.passmobile.gui;

import android.util.Log;
import android.view.View;

/**
 * 
 * OnLayoutChange implementation
 */
class NumPadShowOnLayoutChangeListener implements View.OnLayoutChangeListener {
	final WListComponentView owner;
	final View viewWithFocus;

	NumPadShowOnLayoutChangeListener(WListComponentView owner, View viewWithFocus) {
		this.owner = owner;
		this.viewWithFocus = viewWithFocus;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
			int oldTop, int oldRight, int oldBottom) {

		Log.e("PM_WLISTCOMPONENTVIEW", "Tastierino numerico da rendere visibile dopo resize");
		owner._numPadView.setVisibility(View.VISIBLE);
		// Other kinds of focused view leave the pad's current target untouched.
		if (viewWithFocus instanceof WInputView.EditTextCustomIME) {
			Log.e("PM_WLISTCOMPONENTVIEW", "Campo di input focus: " + viewWithFocus);
			owner._numPad.setEditTextWithFocus((WInputView.EditTextCustomIME) viewWithFocus);
		}
		owner.removeChangeListener(owner._layoutChangeListener);// Rimuovo
																// l'observer
	}
}
