/*
 * Shows an error alert built from a title, a message, an optional view and optional button
 * runnables. show() posts to the UI thread, then builds a new AlertDialog.Builder from the fields
 * as they are at that moment, adds a button for each runnable that is set, and shows the dialog.
 * The neutral and negative slots each hold one button, so send replaces details and rimanda
 * replaces cancel when both are set.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

public class ErrorView {
	private String errorMsg;
	private Runnable okRunnable = null;
	private Runnable detailsRunnable = null;
	private Runnable sendRunnable = null;
	private Runnable cancelRunnable = null;
	private Runnable rimandaRunnable = null;
	private AlertDialog.Builder dialogBuilder;
	private String errorTitle;
	private Activity parentActivity;
	private ViewGroup view;
	
	public ErrorView(Activity parentActivity, String errorTitle, String errorMsg) {
		this.parentActivity = parentActivity;
		this.errorTitle = errorTitle;
		this.errorMsg = errorMsg;
	}
	
	public void show(){
		
		// Lets show() be called from any thread; the fields are read when the posted runnable
		// runs, not when show() is called.
		parentActivity.runOnUiThread(new Runnable(){

			@Override
			public void run(){
				dialogBuilder = new AlertDialog.Builder(parentActivity);
				dialogBuilder.setTitle(errorTitle);
				dialogBuilder.setMessage(errorMsg);
				if (view != null){
					// A view still attached from an earlier dialog must be detached before the new
					// builder can use it.
					if (view.getParent() instanceof ViewGroup){
						((ViewGroup) view.getParent()).removeView(view);
					}
					dialogBuilder.setView(view);
					// Sixteen raw pixels on each side; not converted from dp.
					view.setPadding(16, 16, 16, 16);
				}
				if(okRunnable != null)
				{
					// The dialog stays cancelable unless an Ok runnable is set; with one, the back
					// key cannot close it.
					dialogBuilder.setCancelable(false);
					dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				    {
				        public void onClick(DialogInterface dialog, int currentOption)
				        {	
							okRunnable.run();					
				        }
				    });
				}
				if (detailsRunnable != null){
					dialogBuilder.setNeutralButton("Dettaglio", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							detailsRunnable.run();
							
						}
						
					});
				}
				// Set after details, so when both runnables exist only the send button appears in
				// the neutral slot.
				if (sendRunnable != null){
					dialogBuilder.setNeutralButton("Invia", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendRunnable.run();						
						}
						
					});
				}
				
				if(cancelRunnable != null){
					dialogBuilder.setNegativeButton("CANCELLA", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelRunnable.run();
						}
					});
				}
				
				// Set after cancel, so this button replaces CANCELLA in the negative slot when
				// both runnables are set.
				if(rimandaRunnable != null){
					dialogBuilder.setNegativeButton("Più tardi".toUpperCase(), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							rimandaRunnable.run();
						}
					});
				}
				
				// Each show() creates a new dialog, and calling show() twice displays two dialogs.
				Dialog d = dialogBuilder.create();
				d.show();
				
			}
		});
	}
	
	public void setView(ViewGroup view){
		this.view = view;
	}
	
	public void setOKRunnable(Runnable r){
		okRunnable = r;
	}
	
	public void setDetailsRunnable(Runnable r){
		detailsRunnable = r;
	}
	
	public void setSendRunnable(Runnable r){
		sendRunnable = r;
	}

	/**
	 * Null until the first show() runnable has run on the UI thread, and replaced by a new builder
	 * on each show().
	 */
	public AlertDialog.Builder getDialogBuilder() {
		return dialogBuilder;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setCancelRunnable(Runnable cancelRunnable) {
		this.cancelRunnable = cancelRunnable;
	}

	public void setRimandaRunnable(Runnable rimandaRunnable) {
		this.rimandaRunnable = rimandaRunnable;
	}
	
	
	
}
