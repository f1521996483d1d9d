/*
 * Sync operation types; controlloAppSync stores each one as the text of its name.
 */
package net.brileria.passmobile.controlloApp;

public enum controlloAppTipoOperazione {
	VAR, DEL, NEW, INS, ATC
}
