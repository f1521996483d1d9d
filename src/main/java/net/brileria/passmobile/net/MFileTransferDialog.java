package net.brileria.passmobile.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Shows a horizontal progress dialog for a file transfer whose size may exceed the int range of
 * ProgressDialog. Callers must call setMaxLongValue before setProgressLongValue, because progress
 * reporting relies on the mode flag and the maximum stored there. Totals up to Integer.MAX_VALUE
 * are shown as raw counts, and larger ones are scaled to 0–100. The back key and outside touches
 * do not close the dialog, and an optional timing mode logs elapsed time and throughput on
 * dismiss.
 */
public class MFileTransferDialog extends ProgressDialog 
{
	private long maxLongValue;
	private long currentLongValue;
	
	private boolean isMaxValueMinOfIntegerMaxValue;
	
	private boolean isDebugTransferRate = false;
	private long startTimeMillis; //set only if isDebugTransferRate == true
	
	public MFileTransferDialog(Context context)
	{
		super(context);
    	//impostazioni dialog e aggiunta dei listeners
        setTitle("Trasferimento file");
        
        this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Returning true for the back key's release consumes it, so the user cannot close the
        // dialog mid-transfer.
        this.setOnKeyListener(new OnKeyListener() //no backButton
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					return true;
				
				return false;
			}
		});

        setCanceledOnTouchOutside(false);        
	}
	
	public void show()
	{
		if(isDebugTransferRate)
			startTimeMillis = System.currentTimeMillis();
				
		super.show();
	}
	
	public void dismiss()
	{
		if(isDebugTransferRate)
		{
			long stopTimeMillis = System.currentTimeMillis();
			long diffTimeSeconds = (stopTimeMillis - startTimeMillis) / 1000;
			MGlobal.writeLogAlways("Tempo di trasferimento (in secondi): " + diffTimeSeconds);
			MGlobal.writeLogAlways("Dati trasferiti (in byte): " + maxLongValue);
			MGlobal.writeLogAlways("Velocita' di trasferimento (in byte/secondo): " + maxLongValue/diffTimeSeconds);
		}
		
		super.dismiss();
	}
	
	public void setMessage(String message)
	{
		super.setMessage(message);
	}
	
	public void setMaxLongValue(long max)
	{
		maxLongValue = max;
		
		// ProgressDialog's max and progress are ints, so a total above Integer.MAX_VALUE switches
		// the dialog to a percentage scale.
		if(max <= Integer.MAX_VALUE)
		{
			isMaxValueMinOfIntegerMaxValue = true;
			super.setMax((int) max);
		}
		else
		{
			isMaxValueMinOfIntegerMaxValue = false;
			super.setMax(100); //percentuale
		}
	}
	
	public void setProgressLongMaxValue()
	{
		setProgressLongValue(maxLongValue);
	}
	
	public void setProgressLongValue(long progress)
	{
		currentLongValue = progress;
		
		if(isMaxValueMinOfIntegerMaxValue)
			super.setProgress((int) progress);
		else
		{
			// The multiplication by 100 happens in long arithmetic before the cast. For example,
			// max 5,000,000,000 and progress 2,500,000,000 give 250,000,000,000 / 5,000,000,000 =
			// 50.
			int percentage = (int) ((progress * 100) / maxLongValue);
			super.setProgress(percentage);
		}	
	}
}
