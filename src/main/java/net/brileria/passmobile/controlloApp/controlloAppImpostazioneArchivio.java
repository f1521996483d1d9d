/*
 * The three sync settings an archive can hold; controlloAppArch maps them to letter codes.
 */
package net.brileria.passmobile.controlloApp;

public enum controlloAppImpostazioneArchivio {
	Sincronizzare, NonSincronizzare, SceltaUtente
}
