/*
 * Handles a tap on a cart item's remove action. It removes the entry at the captured position from
 * the owner's cart, hides and empties the action buttons, and detaches the dismiss touch listener
 * from the list or grid. Editing ends once the cart is empty.
 */
package net.brileria.passmobile.gui;

import android.view.View;
import android.view.ViewGroup;

class RemoveCartItemClickListener implements View.OnClickListener {
	final WListComponentView owner;
	final int position;
	final ViewGroup buttons;

	RemoveCartItemClickListener(WListComponentView owner, int position, ViewGroup buttons) {
		this.owner = owner;
		this.position = position;
		this.buttons = buttons;
	}

	@Override
	public void onClick(View v) {
		owner._cart.removeArticoloFromList(position);
		buttons.removeAllViews();
		buttons.setVisibility(View.GONE);
		owner._actionButtons = null;
		if (owner.isListView()) {
			owner.getListView().setOnTouchListener(null);
		} else {
			owner.getGridView().setOnTouchListener(null);
		}
		// Se la lista e' vuota termino la modalita editing
		if (owner._cart._cartList.size() == 0) {
			owner.setEditingPosition(-1, false);
		}
	}
}
