package net.brileria.passmobile.gui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hides the grid's action buttons on the first finger-down, then unregisters itself.
 */
class GridTouchDismissListener implements View.OnTouchListener {
	final WListComponentView owner;
	final ViewGroup buttons;

	GridTouchDismissListener(WListComponentView owner, ViewGroup buttons) {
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
			owner.getGridView().setOnTouchListener(null);
		}
		// Returning false leaves the touch unconsumed, so the grid still scrolls and handles
		// clicks.
		return false;
	}
}
