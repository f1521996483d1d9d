package net.brileria.passmobile.net;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.brileria.passmobile.AppBlockedException;
import net.brileria.passmobile.InstBlockedException;

import org.json.JSONException;

/**
 * Unchecked exception for failures talking to the server, carrying either a server response object
 * or a wrapped cause. getErrorMessage builds user text, checking a session-change flag first. It
 * then uses the response's error string, or, when there is no response, the exception's message or
 * its cause. getErrorDetail pairs the message with a stack trace when no response exists.
 * getErrorCategoryForSprix turns the response state into a numeric category.
 */
public class MSxNetworkException extends RuntimeException
{
	public static final int ERROR_INTERNAL = 1;
	public static final int ERROR_JAVA = 2;
	public static final int ERROR_HTTP = 3;
	public static final int ERROR_PASS = 4;
	
	private MSxResponse _response = null;

	private String _suggestions= "";
	private boolean misIdSessioneVariato = false;

	public MSxNetworkException(Throwable cause)
	{
		// Wrapping another MSxNetworkException flattens it: its response and suggestions are
		// copied, and its own cause becomes this one's cause, so chains do not nest.
		if(cause instanceof MSxNetworkException) {
			_response = ((MSxNetworkException) cause).getResponse();
			_suggestions = ((MSxNetworkException) cause).getSuggestions();
			initCause(cause.getCause());
		}
		else
			initCause(cause);
	}	
	
	public MSxNetworkException(MSxResponse response)
	{
		_response = response;
	}
	
	public void setIdSessioneVariato() {
		misIdSessioneVariato = true;
	}

	public String getInstBlockedReason() {
		String reason = "";
		if(_response != null) {
			Throwable causeExc = _response.getHTTPException();
			if(causeExc != null && causeExc instanceof InstBlockedException) {
				InstBlockedException exc = (InstBlockedException)causeExc;
				reason = exc.getReason();
			}
		} 		
		return reason;
	}
	
	public String getAppBlockedReason() {
		String reason = "";
		if(_response != null) {
			Throwable causeExc = _response.getHTTPException();
			if(causeExc != null && causeExc instanceof AppBlockedException) {
				AppBlockedException exc = (AppBlockedException)causeExc;
				reason = exc.getReason();
			}
		} 
		return reason;
	}
	
	
	public void setSuggestions(String suggestions) {
		_suggestions = suggestions;
	}
	
	public String getSuggestions() {
		return _suggestions;
	}
	
	/**
	 * Restituisce il messaggio di errore principale per l'utente.
	 * @return messaggio di errore principale per utente
	 */
	public String getErrorMessage()
	{
		return getErrorMessage(true);
	}
	
	public String getErrorMessage(boolean useLocalization)
	{
		String errMsg;
		// The session-change flag overrides everything, including any response, so after
		// setIdSessioneVariato the resync message is returned.
		if(misIdSessioneVariato)
		{			
			errMsg = "Errore: comunicazione con il server interrotta. Ripetere la sincronizzazione";
		}
		else if(_response == null) {
			
			if(getMessage() != null)
				errMsg = getMessage();
			else if(getCause() != null) {
				
				if(useLocalization) {
				
					// A JSONException cause, or a cause whose localized message contains "json
					// load", is reported as interrupted communication, with the original text
					// appended in parentheses.
					if(getCause() instanceof JSONException || (getCause().getLocalizedMessage() != null && getCause().getLocalizedMessage().contains("json load"))) {
					errMsg = "Errore: comunicazione con il server interrotta. Ripetere la sincronizzazione";
						
					errMsg += "\n" + " (" + getCause().getLocalizedMessage() + ")";
					}
					else
						errMsg = getCause().getLocalizedMessage();
					
					if(_suggestions != null && _suggestions.length() > 0)
						errMsg += "\n\n"+_suggestions;
				}
				else
					errMsg = getCause().getMessage();				
			}
			else errMsg = "Errore non specificato";
		}		
		else {
			errMsg = _response.getErrorString();
		}
			
		return errMsg;
	}

	public String getErrorDetail()
	{
		String errDet;
		if(_response == null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			super.printStackTrace(pw);
			pw.flush();
			errDet =  getErrorMessage(false)+"\n\n"+ sw.toString();
		}
		else {
			errDet = _response.getErrorDetail();
		}
		return errDet;
	}
	

	public MSxResponse getResponse()
	{
		return _response;
	}
	
	/**
	 * A command or system error, or an unsuccessful HTTP status, yields the HTTP code; a
	 * successful response with no exception yields 0. With no response, the caller's category is
	 * returned unchanged.
	 */
	public int getErrorCategoryForSprix(int errorCategoryJavaException) {
		int errorCategory = errorCategoryJavaException;
		
		if(_response != null) {
			if(_response.isCmdError() || _response.isSysError()) {				
				errorCategory = _response.getHTTPResponseCode();						
			}
			else if(!_response.isHttpSuccessful()) {
				errorCategory = _response.getHTTPResponseCode();
			}
			else if(!_response.isException())
				errorCategory = 0;	
		}
		
		return errorCategory;
	}
}
