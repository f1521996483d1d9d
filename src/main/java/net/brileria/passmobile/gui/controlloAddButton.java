package net.brileria.passmobile.gui;

/**
 * Possible outcomes when deciding what the "add" button press should do.
 */
public enum controlloAddButton {

	PulsanteAperto, // Il pulsante "add" è già aperto
	EseguiClick,
	NonEseguire, // non eseguo nulla
	ApriPulsante, // devo aprire i pulsanti
	ChiudiPulsante // devo chiudere i pulsanti

}
