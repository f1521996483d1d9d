/*
 * Lifecycle of one archive's key generation: DaIniziare, InCorso, then Terminata or Errore.
 */
package net.brileria.passmobile.creazioneChiaviSync;

public enum statoGenerazioneChiavi {
	DaIniziare,
	InCorso,
	Terminata,
	Errore
}
