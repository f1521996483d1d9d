/*
 * Declares an empty class whose constructor does nothing.
 */
package net.brileria.passmobile.gui;

public class WFormTabBoxView {

	
	public WFormTabBoxView() {
		
	}

}
