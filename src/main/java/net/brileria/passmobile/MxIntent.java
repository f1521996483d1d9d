/*
 * Holds one Android intent launch and its outcome. It keeps the Intent sent with its request code
 * and name, then the result code, the returned Intent and a return value. It also keeps a
 * temp-file flag and a Runnable stored for the caller. setInvocationIntent fills the launch
 * fields, and resetIntents clears both the launch and the return fields so the object can be
 * reused for the next launch.
 */
package net.brileria.passmobile;

import android.content.Intent;

public class MxIntent {

	private Intent invocationIntent;
	private int invocationIntentRequestCode;
	private String invocationIntentRequestName;
	
	private int returnIntentResultCode;
	private Intent returnIntent;
	private Object returnIntentValue;
	
	private boolean isTempFile = false;
	
	private Runnable _endRunnable = null;
	
	public MxIntent() {
	}

	public String getInvocationIntentRequestNameNoSpaces() {
		// Spaces become underscores and letters become lower case, so "Scheda di memoria" gives
		// "scheda_di_memoria"; a name must have been set first.
		return invocationIntentRequestName.replace(' ', '_').toLowerCase();
	}
	
	public void setInvocationIntent(Intent invocationIntent, int invocationIntentRequestCode, String invocationIntentRequestName) {
		this.invocationIntent = invocationIntent;
		this.invocationIntentRequestCode = invocationIntentRequestCode;
		this.invocationIntentRequestName = invocationIntentRequestName;
		
		// A null or empty name gets a default name for request codes 1, 2 and 3; for any other
		// code the name stays as given.
		if (this.invocationIntentRequestName == null || this.invocationIntentRequestName.equals("")) {
			switch (invocationIntentRequestCode) {
			case 1:
				this.invocationIntentRequestName= "Fotocamera";
				break;
			case 2:
				this.invocationIntentRequestName= "Galleria";
				break;
			case 3:
				this.invocationIntentRequestName= "Scheda di memoria";
				break;
			}			
		}

	}

	public Intent getInvocationIntent() {
		return invocationIntent;
	}

	public int getInvocationIntentRequestCode() {
		return invocationIntentRequestCode;
	}

	public String getInvocationIntentRequestName() {
		return invocationIntentRequestName;
	}

	public void setReturnIntentResultCode(int returnIntentResultCode) {
		this.returnIntentResultCode = returnIntentResultCode;
	}

	public int getReturnIntentResultCode() {
		return returnIntentResultCode;
	}

	public void setReturnIntent(Intent returnIntent) {
		this.returnIntent = returnIntent;
	}

	public Intent getReturnIntent() {
		return returnIntent;
	}

	public void setReturnIntentValue(Object returnIntentValue) {
		this.returnIntentValue = returnIntentValue;
	}

	public Object getReturnIntentValue() {
		return returnIntentValue;
	}

	/**
	 * isTempFile and the end Runnable are not cleared and keep their values through a reset.
	 */
	public void resetIntents() {
		invocationIntent = null;
		invocationIntentRequestCode = 0;
		invocationIntentRequestName = null;
		
		returnIntentResultCode = 0;
		returnIntent = null;
		returnIntentValue = null;
	}
	
	public boolean isTempFile() {

		return isTempFile;
	}
	
	public boolean setIsTempFile(boolean isTempFile) {
		// Returns the value just stored.
		return this.isTempFile = isTempFile;
	}

	public void setEndRunnable(Runnable endRunnable) {
		_endRunnable = endRunnable;
	}

	public Runnable getEndRunnable() {
		return _endRunnable;
	}
}
