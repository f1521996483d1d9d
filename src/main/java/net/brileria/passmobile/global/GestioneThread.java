package net.brileria.passmobile.global;

/**
 * NonEseguire is kept separate from Finito, so a thread that will never run can be told apart from
 * one that completed.
 */
public enum GestioneThread {
	/***
	 * E' stato inizializzato ma non ancora finito
	 */
	Iniziato,
	/***
	 * E' terminato
	 */
	Finito,
	/***
	 * Vuole dire che non partira' o non parte piu'
	 */
	NonEseguire;
	
}
