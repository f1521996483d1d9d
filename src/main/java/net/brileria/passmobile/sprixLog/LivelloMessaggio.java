package net.brileria.passmobile.sprixLog;

// Livelli di messaggi
public enum LivelloMessaggio
{
	// Messaggio di testo.
	Normale,

	// Messaggio di avviso.
	Warning,

	// Messaggio di errore.
	Errore
}
