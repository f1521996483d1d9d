/*
 * Handles exceptions that no other code caught. It logs the thread, message and stack trace, saves
 * them through AppManager, and then acts by thread. Off the main thread it shows an ErrorView and
 * does not pass the exception on. On the main thread it hands the exception to the default handler
 * given to the constructor.
 */
package net.brileria.passmobile;

import android.os.Looper;
import android.util.Log;

import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.GuiHandler;

public class MUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

	public MUncaughtExceptionHandler(
			Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
		super();
		this.defaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, final Throwable e) {
		
		final String s = "Thread " + t + "\n" + Log.getStackTraceString(e);
		
		try {
			Log.d("ECCEZIONE NON GESTITA", "Thread: " + t);
			Log.d("ECCEZIONE NON GESTITA", "Message: " + e.getMessage());
			Log.d("ECCEZIONE NON GESTITA", "StackTrace: " + Log.getStackTraceString(e));
			// With a null default handler this line throws, which sends control to the catch block
			// below.
			Log.d("ECCEZIONE NON GESTITA", "DefaultUncaughtExceptionHandler: " + defaultUncaughtExceptionHandler.toString());
			
			// Checks the thread running this handler, not t.
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				// Saved with toShow false; the ErrorView below shows the error instead.
				boolean toShow = false;
				AppManager.getInstance().saveSyserrInfoToFile(null, "Eccezione non gestita - " + e.getMessage(), Log.getStackTraceString(e), toShow);
				
				// Pressing OK leaves the app only when the current activity is an
				// InnerAppActivity.
				Runnable okRunnable = new Runnable() {
					public void run() {
						if (GuiHandler.getInstance().getCurrentActivity() instanceof InnerAppActivity)
							net.brileria.passmobile.AppManager.getInstance().esciApp();
					}
				};
				
				String suffixTitle = "Eccezione non gestita";
				ErrorView errorView = AppManager.getInstance().createErrorViewForException(
						GuiHandler.getInstance().getCurrentActivity(), 
						e, okRunnable, suffixTitle);
				errorView.show();
			}
			else {
				boolean toShow = true;
				AppManager.getInstance().saveSyserrInfoToFile(null, "Eccezione non gestita - " + e.getMessage(), Log.getStackTraceString(e), toShow);
				
				// Hands the exception back to the default handler after saving it.
				defaultUncaughtExceptionHandler.uncaughtException(t, e);
			}
		}
		catch (Exception ex){
			//ignorare
			Log.d("ECCEZIONE2 NON GESTITA", "Message: " + ex.getMessage());
			Log.d("ECCEZIONE2 NON GESTITA", "StackTrace: " + Log.getStackTraceString(ex));
			// A failure while reporting is logged; only on the main thread, and only with a
			// default handler, does it fall back to that handler. On other threads the exception
			// ends here.
			if (Thread.currentThread() == Looper.getMainLooper().getThread() && defaultUncaughtExceptionHandler != null)
				defaultUncaughtExceptionHandler.uncaughtException(t, e);
		}
		
	}

}
