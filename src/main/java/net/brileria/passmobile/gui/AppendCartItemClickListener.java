/*
 * Handles a tap on a cart item's append action. It asks the owner's cart to append from the item
 * at the captured position, then hides and empties the action buttons. It then detaches the
 * dismiss touch listener from the owner's list or grid and starts editing the new last entry.
 */
package net.brileria.passmobile.gui;

import android.view.View;
import android.view.ViewGroup;

class AppendCartItemClickListener implements View.OnClickListener {
	final WListComponentView owner;
	final int position;
	final ViewGroup buttons;

	AppendCartItemClickListener(WListComponentView owner, int position, ViewGroup buttons) {
		this.owner = owner;
		this.position = position;
		this.buttons = buttons;
	}


	@Override
	public void onClick(View v) {
		owner._cart.appendArticoloInList(position);
		buttons.removeAllViews();
		buttons.setVisibility(View.GONE);
		owner._actionButtons = null;
		if (owner.isListView()) {
			owner.getListView().setOnTouchListener(null);
		} else {
			owner.getGridView().setOnTouchListener(null);
		}
		// Size minus one is the last entry, so this must run after the append.
		owner.setEditingPosition(owner._cart._cartList.size() - 1, true);
		WListComponentView.SprixCartValue cartVal = owner._cart.getArticoloFromList(owner._cart._cartList.size() - 1);
		WInputView.StrutturaArticolo.Articolo articolo = owner._cart.getArticoloFromMap(cartVal.rowid).articolo;
		owner.setShowAutoOnGetView();
	}
}
