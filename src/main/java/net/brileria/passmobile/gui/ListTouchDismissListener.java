package net.brileria.passmobile.gui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hides the list's action buttons on the first finger-down, then unregisters itself.
 */
class ListTouchDismissListener implements View.OnTouchListener {
	final WListComponentView owner;
	final ViewGroup buttons;

	ListTouchDismissListener(WListComponentView owner, ViewGroup buttons) {
		this.owner = owner;
		this.buttons = buttons;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Al tocco, se c'e' un carrello con bottoni attivi
		// li spengo e resetto il listener
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			buttons.removeAllViews();
			buttons.setVisibility(View.GONE);
			owner._actionButtons = null;
			owner.getListView().setOnTouchListener(null);
		}

		// Returning false leaves the touch unconsumed, so the list still scrolls and handles
		// clicks normally.
		return false;
	}
}
