/*
 * Holds process-wide static state shared across the app: program and file names, the platform line
 * separator, default screen size, install and log file paths, and the active activity reference.
 * getContext reaches the application context through the GuiHandler singleton's InnerAppActivity.
 */
package net.brileria.passmobile.net;

import android.content.Context;
import android.util.Log;

import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.gui.GuiHandler;

public class MGlobal
{
	public MGlobal()
	{
	}
	
	public final static String PROGRAM_NAME = "PassMobile";
	
	public final static String FILE_NAME = PROGRAM_NAME.toLowerCase();
	
	public final static String PREDESK_PROGRAM_NAME = "PassMobile";
		
	public static String lineSeparator = System.getProperty("line.separator");	
	public static int screenWidth = 1024;
	public static int screenHeight = 768;	
	public static String DIRINSTALL;
	/**
	 * MLogger opens this path in append mode when FILE output is selected.
	 */
	public static String LOGFILE;	   
	   
	public static InnerAppActivity application = null;
	
	public static Context getContext() {
		return GuiHandler.getInstance().getInnerAppActivity().getApplicationContext();
	}
	
	public static void writeLogAlways(String message)
	{
	}
	
	public static void writeLogAlways(Exception networkException)
	{
		// il risultato non viene registrato
		Log.getStackTraceString(networkException);
	}
}
