package net.brileria.passmobile;

/**
 * Classe che gestisce l'eccezione generata quando viene chiesto di eseguire l'applicativo ma
 * il blocco applicativo e' attivo
 */
public class AppBlockedException extends RuntimeException {
	/**
	 * Motivazione blocco applicativo
	 */
	private String _reason = "";

	public AppBlockedException(String msg, String reason) {
		super(msg);
		String strReason = reason;
		// Se motivazione inizia per "App ", rimuove il prefisso e converte prima lettera in maiuscolo (es. App bloccata -> Bloccata)
		if (strReason.startsWith("App ")) {
			strReason = strReason.substring("App ".length(), strReason.length());
			char startChar = strReason.charAt(0);
			strReason = Character.toUpperCase(startChar) + strReason.substring(1, strReason.length());
		}
		_reason = strReason;
	}

	/** Restituisce motivazione. */
	public String getReason() {
		return _reason;
	}
}
