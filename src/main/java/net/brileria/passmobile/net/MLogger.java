package net.brileria.passmobile.net;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Formats log lines and sends them to one of three sinks chosen by MDefine flags: standard output,
 * an appended log file, or an in-memory buffer. The public write, writeTime and writeWithoutTime
 * calls do nothing unless MDefine.DEBUG is set, while writeAlways logs regardless. Each line first
 * goes through write(String, boolean), which adds an optional timestamp and HTML markup. It then
 * goes through write(StringBuffer), which picks the sink. Timestamps are built by
 * getStringFromCalendar in a dd-MM-yyyy:HH-mm-ss-SSS layout.
 */
public class MLogger {

     final public static int COMMENT    = 0;
     final public static int WIN32      = 1;

     final public static int RECV       = (int) 'r';
     final public static int SENDTO     = (int) 's';

     // Se a true permette di generare il log in formato HTML
     public static boolean HTML =  false;
    
     private static StringBuffer log = new StringBuffer();
     private static Vector stackTrace;                                                

     private static String margin; // allinea le righe scritte senza ora
     
     static{
	   // A new char array is filled with '\0', and each '\0' becomes a space. That gives one space
	   // more than a timestamp's length, so untimed lines align with text that follows a stamp and
	   // its separator. A 23-character stamp gives 24 spaces.
	   margin = new String(new char[getCurrentTime().length() + 1]).replace('\0', ' ');                 
     } 

     private MLogger(){
     }

     public static void writeTime(){
	   if (MDefine.DEBUG)
	     writeWithoutTime(getCurrentTime());        
     }
    
     public static void writeWithoutTime(String s){
	   if (MDefine.DEBUG)
	     write(margin + s, false);       
     }
     
     public static void write(String s){
	   if (MDefine.DEBUG)
	     write(s, true);
     }
	
     public static void writeAlways(String s){
	   write(s, true);
     }
	
     /**
      * Builds one line: an optional timestamp, then the message. In HTML mode the stamp is bold,
      * the whole line is inside <tt>, and spaces in the message become &nbsp.
      */
     private static void write(String s, boolean withTime){
	   StringBuffer value = new StringBuffer();

	   // Usato per il tag html <tt> (console-print courier)
	   if (HTML)
	     value.append("<tt>");

	   // Usato per il tag html <b> (bold)
	   if (HTML)
	     value.append("<b>");

	   if (withTime)
	     value.append(getCurrentTime());

	   if (HTML)
	     value.append("</b>");	
					
	   // Plain text separates the stamp from the message with one space, while HTML uses &nbsp so
	   // the gap is not collapsed.
	   if (!HTML)
	     if(!withTime)
		 value.append(s);
	     else
		 value.append(" " +s);
	   else
	     if(!withTime)
		 value.append(toHTMLString(s));
	     else
	    	 value.append("&nbsp" + toHTMLString(s));

	   if (HTML)
	     value.append("</tt>");	

	   if (HTML)
	     value.append("<br>");

	   write(value);
     }

     private static void write(StringBuffer value){
	   // The branches are exclusive: VIDEO wins over FILE, and MEMORY is used only when both of
	   // those are off.
	   if(MDefine.VIDEO)
		{
	     synchronized(System.out){
		   System.out.println(value);		
		   System.out.flush();
		   }
		}
	   else if(MDefine.FILE)
		{

	     BufferedOutputStream logstream;
		 File logfile = new File(MGlobal.LOGFILE);
		 boolean append = true;
		 
	     // The file is opened in append mode and closed for every message, and characters outside
	     // ASCII are replaced when encoded. An IOException only prints a stack trace, and that
	     // message is not written.
	     try {
			// Aggiungo ogni messaggio di log al file
			  logstream = 
	   			new BufferedOutputStream( 
 	     	  		new FileOutputStream(logfile,append)
			    ); 			

			/*se non scrivo un carattere di separazione di riga il file risulta un tutt'uno senza separazione di riga*/
			logstream.write((value+MGlobal.lineSeparator).getBytes("ASCII"));

   			logstream.close();       
	     }catch (IOException io){
			io.printStackTrace();
	     }

		}
	   else if(MDefine.MEMORY)
	     log.append(value + "\n");
     }

    	 
     public static String getCurrentTime(){
       return getCurrentTime(true);
     }

     public static String getCurrentTime(boolean withMillis){
	   GregorianCalendar cal = new GregorianCalendar();	/*get the current date by default*/
       return getStringFromCalendar(cal, withMillis);
     }
	 
     public static String getStringFromCalendar(Calendar cal, boolean withMillis){
      String dd;
	   int day = cal.get(Calendar.DAY_OF_MONTH);
	   // Day, month, hour, minute and second are each zero-padded to two digits, so 5 becomes
	   // "05".
	   if(day<10)
         dd = "0" + Integer.toString(day);
       else
	     dd = Integer.toString(day);
				
       int mon = cal.get(Calendar.MONTH) + 1; //Gennaio = 0
	   String mm;
	   {
	     int month = mon;
	     if(month<10)
      	   mm = "0" + Integer.toString(month);
         else
	       mm = Integer.toString(month);
	   }
	      	
       String yy;
       {
	     int year = cal.get(Calendar.YEAR);
	     yy = Integer.toString(year);
	   }

 	   String hh;
	   {
		 int hour = cal.get(Calendar.HOUR_OF_DAY);
		 if(hour<10)
              hh = "0" + Integer.toString(hour);
         else
		  hh = Integer.toString(hour);
	   }

	   String mm2;
	   {
	     int minute = cal.get(Calendar.MINUTE);
		 if(minute<10)
	  	   mm2 = "0" + Integer.toString(minute);
		 else
		   mm2 = Integer.toString(minute);
	   }

	   String ss;
	   {
	     int second = cal.get(Calendar.SECOND);
		 if(second<10)
	       ss = "0" + Integer.toString(second);
		 else
	       ss = Integer.toString(second);
		}

	   String value;

	   if(withMillis){
		 String s;
		  {
		   int millisecond = cal.get(Calendar.MILLISECOND);
		   // Milliseconds are padded to three digits, so 7 becomes "007" and 42 becomes "042".
		   if(millisecond<10)
      		 s = "00" + Integer.toString(millisecond);
    		 else if(millisecond<100)
     		   s = "0" + Integer.toString(millisecond);
     		   else
      			 s = Integer.toString(millisecond);
     		}

     		value = dd + "-" + mm + "-" + yy + ":" + hh + "-" + mm2 + "-" + ss + "-" + s;
     	  }else
      	value = dd + "-" + mm + "-" + yy + ":" + hh + "-" + mm2 + "-" + ss;

     	  return value;
     }
	
    
     /**
      * The buffered text is returned only in MEMORY mode; otherwise the result is null, so callers
      * must check for it.
      */
     public static String getLog()
     {
	   if(MDefine.MEMORY)
         return log.toString();
      return null;
		}

	public static void deleteLog()
	{
	if(MDefine.MEMORY)     
     	  log = new StringBuffer();
	}
    
     /**
      * Each space becomes &nbsp, and every other character is copied unchanged.
      */
     private static String toHTMLString(String str){
	   StringBuffer value = new StringBuffer();
	   char c;

	   for(int i = 0; i < str.length(); i++){
	     c = str.charAt(i);
	     if(c == ' ')
		 value.append("&nbsp");
	     else		
		 value.append(c);
	   }

	   return value.toString();
     }
     public static void println(){
     }

     /**
      * The throwable's toString goes through the DEBUG-gated write, so nothing is recorded when
      * DEBUG is off.
      */
     public static void write(Throwable throwable){
	   String s = throwable.toString();
		
	   write(s);
	   showException();
     }

     private static void showException(){
     }
    
     public static void println(String value){
     }
    
      public static void println(Object value){
      }  
   
  	 public static void flush(){
  	 }
  
  

}
