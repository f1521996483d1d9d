/*
 * Gathers the application's compile-time switches and constants in one class that cannot be
 * instantiated: debug flags per area, timing delays, font metrics, terminal codes, the
 * connection-refused message and the log output target. Most flags are final, so the compiler
 * folds away branches that test them. The non-final statics (such as DEBUG, VIDEO, FILE, MEMORY
 * and TEXT_ANTIALIAS) can be changed at run time. The static initializer runs once when the class
 * loads and may turn TEXT_ANTIALIAS on from a system property.
 */
package net.brileria.passmobile.net;

public class MDefine {
	
	/**
	 * The private constructor leaves the class as a holder of static members only.
	 */
	private MDefine(){
	}
	
	
	//aggiornamento 
	public final static boolean DEBUG_CATEGORIA_AGGIORNAMENTO_MXI = false;
	//amministrazione
	public final static boolean DEBUG_CATEGORIA_AMMINISTRAZIONE = false;
	//printer
	public final static boolean DEBUG_CATEGORIA_PRINTER = false;
	//varie
	public final static boolean DEBUG_CATEGORIA_VARIE = false;
	//ftp
	public final static boolean DEBUG_CATEGORIA_FTP = false;
	//seriale
	public final static boolean DEBUG_CATEGORIA_SERIALE = false;
	//tastiera
	public final static boolean DEBUG_CATEGORIA_TASTIERA = false;
	//video
	public final static boolean DEBUG_CATEGORIA_VIDEO = false;
	
	public final static boolean MDI = false;
	public final static boolean RELEASE = true;
	public final static boolean USER = true;
	
	
	public final static boolean ONE_WINDOW = true;
	
	// time
	public final static int CARET_DELAY  = 500;

	public final static int CURSOR_DELAY = 5000;

	public final static boolean WINDOW_DRAG = false;
	
	public final static boolean AUTO_SUSPEND_DEBUG = false;
	
    /**
     * This derived flag is true whenever AUTO_SUSPEND_DEBUG is true, so that one switch enables
     * both.
     */
    public final static boolean DEBUG_AUTO_SUSPEND = false || AUTO_SUSPEND_DEBUG; 	
 	public static boolean DEBUG_SCREEN_ROTATION = false || AUTO_SUSPEND_DEBUG;
	
	public final static String CONNECTION_ERROR_MESSAGE = "Non e' possibile eseguire la connessione, poiche' la macchina server rifiuta la richiesta di connessione.\n" 
	+ "Una possibile causa e' un errore nella specifica dell'indirizzo e/o della porta\n"
	+ "oppure l'indirizzo/porta e' corretto, ma il servizio/programma MxServer non e' attivo.\n";
	
	
	public final static String PROCESS_NAME = "mxjdesk";
	
	public final static int FONT_SIZE = 13;
	public final static int LEADING = 2;
	
	//TERMINAL
	public final static int ESC = 27;
	public final static int END_OF_STREAM = -1;
	public final static int REPEAT_DELAY = 50;
	
	//DEBUG
	public static boolean TEXT_ANTIALIAS =  false;
	public static boolean DEBUG = false;
	
    public final static boolean DEBUG_INIFILE = false;

	public final static boolean DEBUG_CONFIGURATION = false;
	
	public final static boolean DEBUG_KEYBOARD = false;

	public final static boolean DEBUG_HANDSHAKING = false;
	
	public final static boolean DEBUG_BUTTONS = false;
	
	public final static boolean DEBUG_SOCKET = false;

	public final static boolean DEBUG_AVA = false;

	public final static boolean DEBUG_MOUSE = false;

	public final static boolean DEBUG_CURSES = false;
	
	public final static boolean DEBUG_ALL_MESSAGE = false;
	
	public final static boolean DEBUG_FONT = false;
	
	public final static boolean DEBUG_GRAPHIC_CHARACTER = false;
	
	public final static boolean DEBUG_IMAGE = false;
	
	public static boolean IME = false;
	public static boolean IME_ON_START_INPUTCAMPO = true;
	public static boolean CHANGE_FONT_MENU = true;
	
	public static boolean SPRIX_MODE = false;
	public static boolean OPTIMIZE_DRAW = false;
	public static boolean IME_TEXT_PREDICTION = false;
	public static boolean IME_TEXT_PREDICTION_ENABLED = false;
	public static boolean DEBUG_CLASS_LOADER = false || DEBUG;
	public static boolean DEBUG_PROTOCOL = true || DEBUG;

	public static boolean DEBUG_GRAPHICS = false;

	//**** Uscita dei messaggi di log ****
	public static boolean VIDEO = false; // VIDEO and FILE are incompatible
	/**
	 * MLogger checks VIDEO first, then FILE, then MEMORY, so only the first true one of these
	 * receives log lines; with the values here, lines go to the file.
	 */
	public static boolean FILE = true;
	public static boolean MEMORY = false;
	
	static
	{
		// The property name is the program's lower-case file name plus ".textantialias". Only the
		// exact string "true" enables antialiasing; any other value, or no property at all, keeps
		// the default.
		final String prop = System.getProperty(MGlobal.FILE_NAME+".textantialias");
		if(prop!=null)
			if(prop.equals("true"))
				TEXT_ANTIALIAS = true;

		if(DEBUG && (!VIDEO && !FILE && !MEMORY)){
		}
	}
}
