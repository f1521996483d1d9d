/*
 * Wraps a modal dialog that blocks the screen during long work. Callers set the title, message,
 * flags, stop button and on-show runnable first, then call show(), which builds the dialog on the
 * UI thread as a ProgressDialog, a plain Dialog holding a ProgressBar, or a message-only
 * AlertDialog. progress stays null until that build has run, so the methods that touch it assume
 * show() came first. dismiss() closes it again on the UI thread.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

public class ProgressView {
	public static String LOG_TAG = "PM_ProgressView";
		
	private Context context;
	private Activity activity;
	private String title;
	private String msg;
	private boolean cancelable;
	private Dialog progress;
	private boolean onTouchCancelable;
	private String detailMsg;
	private String subDetailMsg;
	
	/**
	 * The underscore flags are read only inside show(), so they must be set before show() to take
	 * effect.
	 */
	private boolean _visible = true;
	private Runnable _runnable;
	private boolean _useProgressIndeterminate = true;
	private boolean _useDimBehind = true;
	private boolean _useBackgroundDrawable = true;
	private boolean _hideStopButtonOnShow = true;
	
	/** Stop button **/
	private int stopButtonId = Dialog.BUTTON_NEGATIVE;
	/**
	 * Becomes true only through setStopButton with a non-null description.
	 */
	private boolean hasStopButton = false;
	private String stopButtonDescription = "";
	private Runnable stopButtonRunnable;
	/**
	 * Set to true on the first press and never reset, so callers polling isStopButtonPressed see a
	 * latch.
	 */
	private boolean isStopButtonPressed = false;
		
	public ProgressView(Activity activity, Context context, String title, String msg){
		// The context field is taken from the activity argument; the separate context parameter is
		// not stored.
		this.context = activity;
		this.activity = activity;
		this.title = title;
		this.msg = msg;
		this.cancelable = false;
		this.onTouchCancelable = false;
	}
	
	/**
	 * Se false mostra un semplice messaggio invece della barra di avanzamento
	 */
	public void setProgressVisible(boolean visible){
		_visible = visible;
	}
	
	public void setRunnableOnShow(Runnable runnable){
		_runnable = runnable;
	}
	
	/**
	 * A null description leaves the dialog without a stop button, and the runnable is not kept.
	 */
	public void setStopButton(String description, Runnable runnable){
		if (description != null){
			stopButtonDescription = description;
			stopButtonRunnable = runnable;
			hasStopButton = true;
		}
	}
	
	/**
	 * Casts progress to ProgressDialog, so it needs show() to have built one; dialog buttons exist
	 * only once the dialog is shown, which is why show() looks the button up inside onShow.
	 */
	private Button getStopButton(){		
		return ((ProgressDialog)progress).getButton(stopButtonId);		
	}
	
	public void showStopButton(){
		if (getStopButton() != null)
			getStopButton().setVisibility(View.VISIBLE);
	}
	
	public void hideStopButton(){
		if (getStopButton() != null)
			getStopButton().setVisibility(View.GONE);
	}
	
	public boolean isStopButtonPressed(){
		return isStopButtonPressed;
	}
		
	/**
	 * 
	 * Mostra la ProgressBar con i parametri impostati, blocca l'interfaccia grafica.
	 *  
	 */
	public void show(){
		// All building happens on the UI thread, so show() can be called from a worker thread; it
		// may return before the dialog exists.
		activity.runOnUiThread(new Runnable() {	
			public void run() {
				if (_visible){
					// Case choice: visible with a non-empty msg gives a ProgressDialog, visible
					// without msg gives a bare ProgressBar, and not visible gives a message-only
					// AlertDialog.
					if ((msg != null) && (!msg.isEmpty())){
						progress = new ProgressDialog(context);
						((ProgressDialog)progress).setMessage(msg);
						if (_useProgressIndeterminate){
							((ProgressDialog)progress).setProgressStyle(ProgressDialog.STYLE_SPINNER);
							((ProgressDialog)progress).setIndeterminate(true);
						}
						else {
							((ProgressDialog)progress).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							((ProgressDialog)progress).setIndeterminate(false);
						}
					}						
					else {
				    	progress = new Dialog(context); 
				    	ProgressBar progressBar = new ProgressBar(context);
				    	// requestWindowFeature must come before setContentView, so the untitled
				    	// check precedes it.
				    	if ((title == null) || title.isEmpty())
				    		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    	progress.setContentView(progressBar);
				    }
					    
					if (!_useDimBehind){
						// A dim amount of 0 leaves the content behind undimmed, and
						// ColorDrawable(0) makes the window background transparent.
						progress.getWindow().setDimAmount(0f);
					}
						    
					if (!_useBackgroundDrawable){
						progress.getWindow().setBackgroundDrawable(new ColorDrawable(0));
					}												
				}
				else {
				    AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    builder.setMessage(msg);
				    progress = builder.create(); 
				}
				
				if (_runnable != null){
					progress.setOnShowListener(new DialogInterface.OnShowListener() {					
						@Override
						public void onShow(DialogInterface dialog) {
							// Posting with delay 0 queues _runnable to run after onShow returns,
							// when the dialog is on screen.
							Handler handler = new Handler(context.getMainLooper());
							handler.postDelayed(_runnable,0);							
						}
					});
				}
				
				progress.setTitle(title);
				progress.setCanceledOnTouchOutside(onTouchCancelable);
				progress.setCancelable(cancelable);
				
				if (hasStopButton && (progress instanceof ProgressDialog)){
					((ProgressDialog)progress).setButton(stopButtonId, stopButtonDescription, (DialogInterface.OnClickListener)null);					
					// This listener replaces the one set above, so it posts _runnable itself to
					// keep that behaviour.
					progress.setOnShowListener(new DialogInterface.OnShowListener() {						
						@Override
						public void onShow(DialogInterface dialog) {
							if (getStopButton() != null){
								if (_hideStopButtonOnShow)
									hideStopButton();
								// Setting the button's own click listener bypasses the dialog's
								// default button handling, which would close the dialog, so a
								// press only sets the flag and runs stopButtonRunnable.
								getStopButton().setOnClickListener(new View.OnClickListener() {						
									public void onClick(View view) {
										isStopButtonPressed = true;
										if (stopButtonRunnable != null)
											stopButtonRunnable.run();					
									}
								});
							}
							if (_runnable != null){
								Handler handler = new Handler(context.getMainLooper());
								handler.postDelayed(_runnable,0);							
							}			
						}
					});
				}
				progress.show();
			}
		});
		
	}
	
	/**
	 * 
	 * Nasconde la ProgressBar e sblocca l'interfaccia grafica.
	 *
	 */
	public void dismiss(){
		// Posted like show(), so a dismiss() issued from the same thread right after show() runs
		// after the dialog exists; with no dialog built it does nothing.
		activity.runOnUiThread(new Runnable() {	
			public void run() {
				if (progress != null)
					progress.dismiss();					
			}
		});
		
	}
	

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	/**
	 * For example, msg "Caricamento" and detail "file 3" display "Caricamento\n\nfile 3".
	 */
	public void setDetailMsg(String detailMsg){		
		this.detailMsg = detailMsg;
		((ProgressDialog)progress).setMessage(msg + "\n\n" + detailMsg);
	}
	
	public void setSubDetailMsg(String subDetailMsg){
		// If setDetailMsg was never called, the middle part reads "null" through string
		// concatenation.
		this.subDetailMsg = subDetailMsg;
		((ProgressDialog)progress).setMessage(msg + "\n\n" + detailMsg + "\n\n" + subDetailMsg);
	}

	/**
	 * Like setCancelable, this is applied only at the next show().
	 */
	public void setOnTouchCancelable(boolean onTouchCancelable) {
		this.onTouchCancelable = onTouchCancelable;
	}	
	
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		
	}
	
	public void setNoUseDimBehind(){
		_useDimBehind = false;
	}
	
	public void setNoUseBackgroundDrawable(){
		_useBackgroundDrawable = false;
	}

	public void setHideStopButtonOnShow(boolean hide) {
		_hideStopButtonOnShow = hide;		
	}
	
	/**
	 * Utilizzare per passare alla progressBar delle determinate esatte
	 */
	public void setProgressDeterminate(){
		_useProgressIndeterminate = false;
	}
	
	/**
	 * Returns 0 before show() or when the dialog is not a ProgressDialog.
	 */
	public int getProgressValue(){
		if ((progress != null) && (progress instanceof ProgressDialog)){
			return ((ProgressDialog)progress).getProgress();
		}
		return 0;
	}
	
	public void setProgressValue(int value){
		if ((progress != null) && (progress instanceof ProgressDialog)){
			((ProgressDialog)progress).setProgress(value);
		}
	}
	
	/**
	 * Reapplies the window's current attributes; it needs progress to have been built by show().
	 */
	public void setWidthMatchHeight(){
    	Window dialogWindow = progress.getWindow();
    	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    	dialogWindow.setAttributes(dialogWindow.getAttributes());

    }
    
    /**
     * Moves the dialog window to the top-left corner with a 0,0 offset.
     */
    private void changeWindowPosAndDimAfterShow(){
    	Window dialogWindow = progress.getWindow();
    	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    	lp.gravity = Gravity.LEFT | Gravity.TOP; 
        lp.x = 0;   // new position
        lp.y = 0;
        
        dialogWindow.setAttributes(dialogWindow.getAttributes());
    	
    }


}
