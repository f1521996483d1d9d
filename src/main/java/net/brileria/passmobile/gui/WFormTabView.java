/*
 * Declares an empty class with no fields or methods.
 */
package net.brileria.passmobile.gui;

public class WFormTabView {

}
