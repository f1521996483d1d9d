package net.brileria.passmobile;

/**
 * Classe che gestisce l'eccezione generata quando viene chiesta una installazione ma
 * il blocco applicativo e' attivo
 */
public class InstBlockedException extends RuntimeException {
	/**
	 * Motivazione blocco installazione
	 */
	private String _reason = "";

	public InstBlockedException(String msg, String reason) {
		super(msg);
		String strReason = reason;
		_reason = strReason;
	}

	/** Restituisce motivazione. */
	public String getReason() {
		return _reason;
	}
}
