package net.brileria.passmobile.proprietaLista;

//Costanti per la posizione dell'icona nella lista
	public enum Posizione {
		Sinistra,Destra,Sopra,Sotto;
	}
