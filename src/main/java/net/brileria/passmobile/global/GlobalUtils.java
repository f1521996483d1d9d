/*
 * Static helpers used across the app: screen and density measurements with font-size scaling of
 * views, conversions between date-time text formats, display and checking of the management
 * server's numeric version, device and app diagnostic text, small file, mail and keyboard helpers,
 * SQLite queries that retry, and logging switched by a preference. Most helpers reach the UI
 * through the AppManager and GuiHandler singletons, so a main, current or inner activity must
 * exist when they are called. checkVersioneGestServer stores the last seen server version in
 * GlobalInfo. The Preferences singleton supplies the font-size percentage and the logging switch.
 * Each query opens and closes its own database connection.
 */
package net.brileria.passmobile.global;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.MathContext;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.R;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.WInputView;
import net.brileria.passmobile.gui.WListComponentView;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

import org.json.JSONObject;

/**
 * Holds only static members; the one piece of mutable shared state is the public _cursors list
 * that logCursors reads.
 */
public class GlobalUtils {
	/**
	 * Level codes accepted by log and logAlways; any other character falls back to debug output.
	 */
	public static final char LOG_LEVEL_V = 'v';
	public static final char LOG_LEVEL_D = 'd';
	public static final char LOG_LEVEL_I = 'i';
	public static final char LOG_LEVEL_W = 'w';
	public static final char LOG_LEVEL_E = 'e';

	public static final String LOG_SEP = "----------";
	
	/**
	 * Tag for this class's own log lines, including the dumps written by logThreads and
	 * logCursors.
	 */
	private static final String LOG_TAG = "PM_GlobalUtils";

	/**
	 * Counts the device as a tablet when the physical screen diagonal is at least 6.5 inches, from
	 * pixel counts divided by the dpi of each axis. For example a 1080x1920 panel at 400 dpi on
	 * both axes measures 2.7 by 4.8 inches, a diagonal of about 5.5, so the result is false.
	 */
	public static boolean isTablet(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The pixel count is an int and the dpi a float, so the division is done in float and
		// keeps the fractional inches.
		float yInches = metrics.heightPixels/metrics.ydpi;
		float xInches = metrics.widthPixels/metrics.xdpi;
		double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
		double limite = 6.5d;
		boolean isTablet = (diagonalInches >= limite);

		return isTablet;
	}


	/**
	 * Controlla se la stringa passata rappresenta un orario in formato HH:mm
	 */
	public static String CheckTimeString(String orario) {
		// Accepts only text of 4 or 5 characters that holds a colon, pads a one-digit hour and
		// then checks the 24-hour rule. "9:35" becomes "09:35" and "15:35" is returned as is,
		// while "9:5" (one-digit minutes), "24:00" and "915:3" fail. Every failure is logged at
		// error level and yields an empty string, never null; a null argument throws on the first
		// length call.
		if ((orario.length() == 5 || orario.length() == 4) && orario.contains(":")) {
			// Un orario con la stringa senza millisecondi puo' avere lunghezza 1 per l'ora (es. 9:35) 
			// oppure 2 (es. 15:35)
			// Accoppia solo se i due valori sono rispettivamente stringhe di lunghezza 1 e 2
			// oppure stringhe di lunghezza 2.
			String[] elementi = orario.split(":");
			// The split gives exactly two parts only when there is a single colon with text on
			// both sides, so "12::3" and ":123" are rejected here.
			if (elementi.length == 2) {
				String numOra = elementi[0];
				String numMin = elementi[1];
				if (numOra.length() == 1) numOra = "0" + numOra;
				if (numOra.length() == 2 && numMin.length() == 2) {
					String orarioNormalizzato = numOra + ":" + numMin;
					// controllo con una regola
					final String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
					Pattern pattern = Pattern.compile(TIME24HOURS_PATTERN);
					Matcher matcher = pattern.matcher(orarioNormalizzato);
					if(matcher.matches()){
						return orarioNormalizzato;
					}
				}
			}
		}
		// Reached by every rejected input, including text that passed the length test but failed a
		// later check.
		GlobalUtils.log(GlobalUtils.LOG_LEVEL_E, LOG_TAG, "La stringa non e' un orario in formato HH:mm: " + orario);
		return "";
	}

	/**
	 * Converts millimetres to pixels with the main activity's display metrics. Android scales
	 * millimetres by xdpi / 25.4, so 10 mm at 400 xdpi gives about 157.5 px.
	 */
	public static float mmToPixel(int mm) {
		int unit = TypedValue.COMPLEX_UNIT_MM;
		float value = mm;
		DisplayMetrics metrics = AppManager.getInstance().getMainActivity().getResources().getDisplayMetrics();
		float px = TypedValue.applyDimension(unit, value, metrics);
		return px;
	}

	/**
	 * Verifica se e' presente una connessione WIFI o MOBILE attiva
	 */
	public static Boolean checkNetwork() {
		// Walks every network the ConnectivityManager knows and returns true as soon as one of
		// type WIFI or MOBILE (compared without case) is connected. Other types, such as Ethernet
		// or VPN, are not counted, so a device connected only through them yields false.
		boolean isWifiConnected = false;
		boolean isMobileConnected = false;
		ConnectivityManager cm = (ConnectivityManager) GuiHandler.getInstance().getCurrentActivity()
				.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
		for (NetworkInfo netInfo : networkInfo) {
			if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
				if (netInfo.isConnected()) {
					isWifiConnected = true;
				}
			} else if (netInfo.getTypeName().equalsIgnoreCase("MOBILE") && netInfo.isConnected()) {
				isMobileConnected = true;
			}
		}
		return isWifiConnected || isMobileConnected;
	}

	/**
	 * Uses the same 6.5-inch threshold as isTablet with the result inverted. The pixel size comes
	 * from Display.getSize on the current activity rather than from the metrics' pixel counts.
	 */
	public static boolean isScreenSizeSmall() {
		Activity activity = GuiHandler.getInstance().getCurrentActivity();
		Display display = activity.getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float xdpi = metrics.xdpi;
		float ydpi = metrics.ydpi;
		Point size = new Point();
		display.getSize(size);

		// pollici = pixel / dpi
		double x = size.x / xdpi;
		double y = size.y / ydpi;

		// Pitagora (diagonale)
		double screenInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		// Se la diagonale e' di almeno 6.5 pollici e' da considerarsi tavoletta
		boolean isScreenSizeSmall = !(screenInches >= 6.5);

		return isScreenSizeSmall;
	}
	
	/**
	 * Closes c, if any, ignoring an error on close.
	 */
	public static void closeQuietly(Closeable c) {
		// A null argument does nothing. Only IOException is swallowed, so a runtime exception
		// thrown by close still reaches the caller.
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Adds 0.5 before truncating, so positive values round to the nearest pixel: 3 dp at density
	 * 1.5 gives 4.5 + 0.5 = 5 px rather than 4.
	 */
	public static int dp2px(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * Width in pixels of the inner app activity's default display, read again on every call.
	 */
	public static int getWidthScreen() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		GuiHandler.getInstance().getInnerAppActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		return width;
	}
	
	
    /**
     * Builds "dd/MM/yyyy", "dd/MM/yyyy HH:mm:ss" or "dd/MM/yyyy HH:mm:ss.SSS" by padding each
     * field with zeros by hand, using the 24-hour HOUR_OF_DAY. includeMillis counts only together
     * with includeTime, so (false, true) gives the date alone. For example 9:05:03 and 7 ms
     * produce "09:05:03.007" as the time part.
     */
    public static String getStringFromCalendar(Calendar cal, boolean includeTime, boolean includeMillis) {
    	String dd = "";
    	String mm = "";
    	String yy = "";
    	String hh = "";
    	String mn = "";
    	String ss = "";
    	String SSS = "";
    	
    	// Every field is read even when only the date is wanted. The values follow the calendar's
    	// own time zone.
    	int val = cal.get(Calendar.DAY_OF_MONTH);
    	if (val < 10) {
    		dd = "0" + Integer.toString(val);
    	} else {
    		dd = Integer.toString(val);
    	}
    	// Calendar months start at zero, so one is added before padding.
    	val = cal.get(Calendar.MONTH) + 1;   // Gennaio->0 ....  Dicembre->11
    	if (val < 10) {
    		mm = "0" + Integer.toString(val);
    	} else {
    		mm = Integer.toString(val);
    	}
    	// The year is not padded, so years below 1000 have fewer than four digits.
    	val = cal.get(Calendar.YEAR);
    	yy = Integer.toString(val);

    	val = cal.get(Calendar.HOUR_OF_DAY);
    	if (val < 10) {
    		hh = "0" + Integer.toString(val);
    	} else {
    		hh = Integer.toString(val);
    	}
    	val = cal.get(Calendar.MINUTE);
    	if (val < 10) {
    		mn = "0" + Integer.toString(val);
    	} else {
    		mn = Integer.toString(val);
    	}
    	val = cal.get(Calendar.SECOND);
    	if (val < 10) {
    		ss = "0" + Integer.toString(val);
    	} else {
    		ss = Integer.toString(val);
    	}

    	String valDate;
    	if (includeTime && includeMillis) {
    		val = cal.get(Calendar.MILLISECOND);
    		// Milliseconds are padded to three digits: 7 becomes "007", 45 becomes "045", and 123
    		// stays "123".
    		if(val < 10){
    			SSS = "00"+ Integer.toString(val);
    		} else 
    			if(val < 100){
    				SSS = "0"+ Integer.toString(val);
    			} else{
    				SSS = Integer.toString(val);
    			}
    		valDate = dd + "/" + mm + "/" + yy + " " + hh + ":" + mn + ":" + ss + "." + SSS;
    	} else if (includeTime) {
    		valDate = dd + "/" + mm + "/" + yy + " " + hh + ":" + mn + ":" + ss;
    	} else {
    		valDate = dd + "/" + mm + "/" + yy;
    	}
    	return valDate;
    }


	/**
	 * Keeps only the digits of the full timestamp with milliseconds: day, month, year, hour,
	 * minute, second and millisecond run together, 17 digits for a four-digit year, in the default
	 * time zone. The day comes first, so these strings do not sort in time order.
	 */
	public static String getTimeStampWithOnlyNumbers() {
		GregorianCalendar gc = new GregorianCalendar();
		String timeStampBase = GlobalUtils.getStringFromCalendar(gc, true, true);
		String timeStamp = "";
		for(int ii=0; ii < timeStampBase.length(); ii++){
			char ch = timeStampBase.charAt(ii);
			if(Character.isDigit(ch)){
				timeStamp += ch;
			}
		}
		return timeStamp;
	}

	/**
	 * Opens the asset at localFullPath + "/" + imageTitle through the main activity's
	 * AssetManager. On IOException, such as a missing asset, the error is logged and null is
	 * returned. BitmapFactory also returns null for data it cannot decode, so callers must check
	 * for null.
	 */
	public static Bitmap getBitmap(String localFullPath, String imageTitle) {
		Bitmap mIcon11 = null;
		try {
		    AssetManager asset = AppManager.getInstance().getMainActivity().getResources().getAssets();
			InputStream in = asset.open(localFullPath + "/" + imageTitle);
			mIcon11 = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Eccezione getBitmap: " + e.getMessage()); 
		}
		return mIcon11;
	}

	/** Restituisce la stringa YYYYMMDD con la data passata in formato DD/MM/YYYY 
	 * 
	 * @param dd_mm_yyyy
	 * @return
	 */
	public static String getDataYYYYMMDDFromDDMMYYYY (String dd_mm_yyyy) {
		String ret = "";
		// Empty input returns an empty string and any length other than 10 throws. Only positions
		// are used and separators are not checked: characters 6-9, 3-4 and 0-1 of "DD/MM/YYYY"
		// form "YYYYMMDD", and "DD-MM-YYYY" converts the same way.
		if (dd_mm_yyyy.length() != 0) {
			if (dd_mm_yyyy.length() != 10) {
				throw new RuntimeException("La stringa non e' una data in formato DD/MM/YYYY: " + dd_mm_yyyy);
			} else {
				String yyyy = dd_mm_yyyy.substring(6, 10);
				String mm = dd_mm_yyyy.substring(3, 5);
				String dd = dd_mm_yyyy.substring(0, 2);
				ret = yyyy + mm + dd;
			}
		}

		return ret;
	}

	/** Restituisce la stringa YYYYMMDDhhmmss con la data passata in formato DD/MM/YYYY hh:mm:ss 
	 * 
	 * @param ddmmyyyy
	 * @return
	 */
	public static String getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss (String ddmmyyyy) {
		String ret = "";
		// Same rule as the date-only version, for 19-character "DD/MM/YYYY hh:mm:ss" text. Empty
		// input gives empty output and other lengths throw. The six fields are cut at fixed
		// offsets 0, 3, 6, 11, 14 and 17, then joined without separators into 14 characters.
		if (ddmmyyyy.length() != 0) {
			if (ddmmyyyy.length() != 19) {
				throw new RuntimeException("La stringa non e' una dataora in formato DD/MM/YYYY hh:mm:ss: " + ddmmyyyy);
			} else {
				String yyyy = ddmmyyyy.substring(6, 10);
				String mm = ddmmyyyy.substring(3, 5);
				String dd = ddmmyyyy.substring(0, 2);
				String hh = ddmmyyyy.substring(11, 13);
				String mi = ddmmyyyy.substring(14, 16);
				String ss = ddmmyyyy.substring(17, 19);
				ret = yyyy + mm + dd + hh + mi + ss;
			}
		}

		return ret;
	}

	/** Restituisce la stringa DD/MM/YYYY con la data passata in formato YYYYMMDD  
	 * 
	 * @param yyyymmdd
	 * @return
	 */
	public static String getDataDDMMYYYYFromYYYYMMDD (String yyyymmdd) {
		String ret = "";
		// Inverse of getDataYYYYMMDDFromDDMMYYYY. Exactly 8 characters are split after offsets 4
		// and 6 and rejoined day first with slashes. Empty input stays empty, other lengths throw,
		// and the characters are not checked to be digits.
		if (yyyymmdd.length() != 0) {
			if (yyyymmdd.length() != 8) {
				throw new RuntimeException("La stringa non e' una data in formato YYYYMMDD: " + yyyymmdd);
			} else {
				String yyyy = yyyymmdd.substring(0, 4);
				String mm = yyyymmdd.substring(4, 6);
				String dd = yyyymmdd.substring(6, 8);
				ret = dd + "/" + mm + "/" + yyyy;
			}
		}

		return ret;
	}

	/** Restituisce la stringa DD/MM/YYYY hh:mm:ss con la data passata in formato YYYYMMDDhhmmss  
	 * 
	 * @param yyyymmddhhmmss
	 * @return
	 */
	public static String getDataOraDDMMYYYYhhmmssFromYYYYMMDDhhmmss (String yyyymmddhhmmss) {
		String ret = "";
		// Inverse of the 19-character conversion. A 14-character YYYYMMDDhhmmss is cut into pairs
		// after the year and rebuilt as "DD/MM/YYYY hh:mm:ss". Empty input gives empty output and
		// any other length throws.
		if (yyyymmddhhmmss.length() != 0) {
			if (yyyymmddhhmmss.length() != 14) {
				throw new RuntimeException("La stringa non e' una dataora in formato YYYYMMDDhhmmss: " + yyyymmddhhmmss);
			} else {
				String yyyy = yyyymmddhhmmss.substring(0, 4);
				String mm = yyyymmddhhmmss.substring(4, 6);
				String dd = yyyymmddhhmmss.substring(6, 8);
				String hh = yyyymmddhhmmss.substring(8, 10);
				String mi = yyyymmddhhmmss.substring(10, 12);
				String ss = yyyymmddhhmmss.substring(12, 14);
				ret = dd + "/" + mm + "/" + yyyy + " " + hh + ":" + mi + ":" + ss;
			}
		}

		return ret;
	}


	/**
	 * Applies op to a and b through BigDecimals built from each double's shortest decimal text, so
	 * 0.1 + 0.2 returns 0.3 instead of 0.30000000000000004. Division keeps 34 significant digits,
	 * so 1 / 3 is rounded there before it is converted back to double. Any operator other than the
	 * four symbols returns a unchanged. Division by zero throws ArithmeticException, and NaN or
	 * infinite inputs throw NumberFormatException in the BigDecimal constructor.
	 */
	public static double calculate(double a, double b, String op) {

		final String OP_ADD = "+";
		final String OP_SUBTRACT = "-";
		final String OP_MULTIPLY = "*";
		final String OP_DIVIDE = "/";

		//Utilizzato per problema Java 'floating point arithmetic'
		String aa = a+"";
		String bb = b+"";
		BigDecimal a1 = new BigDecimal(aa);
		BigDecimal b1 = new BigDecimal(bb);
		BigDecimal ris = a1;
		double result = a;
		if (op.equals(OP_ADD)) {
			result = ris.add(b1).doubleValue();
		} else if (op.equals(OP_SUBTRACT)) {
			result = ris.subtract(b1).doubleValue();
		} else if (op.equals(OP_MULTIPLY)) {
			result = ris.multiply(b1).doubleValue();
		} else if (op.equals(OP_DIVIDE)) {
			result = ris.divide(b1, MathContext.DECIMAL128).doubleValue();
		}
		return result;
	}

	/**
	 * Counts whole days from now to the end of a yyyyMMdd expiry day, parsed in the default time
	 * zone. Because the expiry is moved to its last millisecond, an expiry of today gives 0 and
	 * one of tomorrow gives 1. The division truncates toward zero, so an expiry passed by less
	 * than a day still gives 0 and older ones give negative numbers. Null or empty input gives
	 * Long.MAX_VALUE, meaning no expiry, and unparsable text is rethrown as RuntimeException.
	 */
	public static long getGiorniAllaScadenza(String datascadenza) {
		long ret = Long.MAX_VALUE;
		if (datascadenza != null && !datascadenza.isEmpty()) {
			long oneDayInMillis = 24L * 60L * 60L * 1000L;
			java.text.SimpleDateFormat sf = new java.text.SimpleDateFormat("yyyyMMdd");
			java.util.Date dataScadenza;
			try {
				dataScadenza = sf.parse(datascadenza);
				// Adding one day minus one millisecond turns the parsed midnight into the last
				// millisecond of that same day.
				dataScadenza.setTime(dataScadenza.getTime() + oneDayInMillis - 1);   // Fine del giorno
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			java.util.Date dataCorrente = new java.util.Date();
			long difference = dataScadenza.getTime() - dataCorrente.getTime();
			ret = difference/oneDayInMillis;
			
			// --------------------------------------------------
			SimpleDateFormat sf1 = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm:ss.SSS Z", java.util.Locale.ITALY);  // EEE: Thu   ss: secondi    SSS: millisecondi   Z: GMT+1
			String formattedDateCorrente = sf1.format(dataCorrente);
			String formattedDataScadenza = sf1.format(dataScadenza);
			Log.e(GlobalUtils.LOG_TAG, "DataOra corrente: " + formattedDateCorrente + " vs DataOra scadenza: " + formattedDataScadenza + " => " + ret + " gg");
			// --------------------------------------------------
		}
		return ret;
	}

	/**
	 * The version is recorded in GlobalInfo.GEST_VERSION_CODE_LAST_ACCESS before the check, so it
	 * is stored even when it is rejected. Returns true when the code is at least
	 * GlobalInfo.GEST_VERSION_CODE_MIN.
	 */
	public static boolean checkVersioneGestServer(int gestServerVersCode) {
		// valorizza variabile interna globale con versione gestionale
		GlobalInfo.GEST_VERSION_CODE_LAST_ACCESS = gestServerVersCode;
		
		// ritorna se la versione rispetta la versione minima supportata
		return (gestServerVersCode >= GlobalInfo.GEST_VERSION_CODE_MIN);
	}
	
	/**
	 * Applies settings that depend on the server version to Preferences. From version code 64200
	 * it turns on syncing only non-empty fields, if GlobalSettings allows it and the option is
	 * still off. Below 64200 it throws if the option is already on, because once enabled it may
	 * not be turned off. Preferences are saved only when one was changed.
	 */
	public static void setConfigurationUsingVersioneGestServer (int gestServerVersCode, int idInstallazione) {
		boolean doSave = false;

		Preferences preferences = Preferences.getInstance();

		// 64200 is the code that getGestServerVersioneForUser shows as "64.2".
		if (gestServerVersCode >= 64200) {
			// aggiornamento del xml con attivazione del campo FSYNCONLYNOTEMPTYFIELDS
			if (!preferences.isSyncOnlyNotEmptyFields() && GlobalSettings.isGestioneSyncSoloCampiNonVuotiAbilitata) {
				preferences.setSyncOnlyNotEmptyFields(true);
				doSave = true;
				String dbgMsg = "Abilitazione gestione 'Solo campi non vuoti' (gestionale versione: " + gestServerVersCode + ", id installazione: " + idInstallazione + ")"; 
				Log.e(LOG_TAG, dbgMsg);
			}
		} else {
			if (preferences.isSyncOnlyNotEmptyFields()) {
				// non e' concesso disabilitare la gestione 'Solo campi non vuoti' una volta abilitata
				String warningMsg = "Non è possibile disabilitare gestione 'Solo campi non vuoti' una volta abilitata (gestionale versione: " + gestServerVersCode + ", id installazione: " + idInstallazione + ")";
				throw new RuntimeException(warningMsg);
			}
		}
		
		if (doSave) {
			Preferences.getInstance().saveInnerPreference();
		}
	}

	/**
	 * Turns a numeric version code into display text. Five digits split into two major digits, one
	 * minor digit and a two-digit suffix; four digits split as one, one and two. A suffix of 00 is
	 * dropped, and 01, 02 and 03 become the letters a, b and c. So 64200 gives "64.2", 64203 gives
	 * "64.2c" and 9201 gives "9.2a". Codes of any other length are returned as plain digits.
	 */
	public static String getGestServerVersioneForUser(int vers_int) {
		String ret = vers_int + "";

		if (ret.length() == 5 || ret.length() == 4) {
			String baseDestra, baseSinistra, primoDecimale;
			if(ret.length() == 5){
				baseSinistra = ret.substring(0, 2);
				primoDecimale = ret.substring(2, 3);
				baseDestra = ret.substring(3, 5);
			} else{
				baseSinistra = ret.substring(0, 1);
				primoDecimale = ret.substring(1, 2);
				baseDestra = ret.substring(2, 4);
			}
			int baseIntA = Integer.parseInt(baseDestra);
			if (baseIntA > 0) {
				char secondoDecimale = (char) ((baseIntA - 1) + 'a');
				ret = baseSinistra + "." + primoDecimale + secondoDecimale;
			} else {
				ret = baseSinistra + "." + primoDecimale;
			}
		}
		return ret;
	}

	/**
	 * Builds the user warning for a server below the minimum version. Both codes start as raw
	 * digits and are replaced by their display form only if formatting succeeds. A value of zero
	 * or less means the server version is unknown, so only the required minimum is shown.
	 */
	public static String getWarningInfoForGestServerNotUpdated(int versionValue) {
		String warn;
		String infoVersione = versionValue+"";
		String minVersione = GlobalInfo.GEST_VERSION_CODE_MIN+"";
		
		try {
			infoVersione = GlobalUtils.getGestServerVersioneForUser(versionValue);
			minVersione = GlobalUtils.getGestServerVersioneForUser(GlobalInfo.GEST_VERSION_CODE_MIN);
		} catch (Exception e) {
		}
		
		if (versionValue > 0) {
			warn = "Versione server " + infoVersione + " non supportata";
       		warn += ", richiesta versione " + minVersione + " o successiva";
		} else {
			warn = "Versione server non supportata";
       		warn += ", richiesta versione " + minVersione + " o successiva";
		}
		return warn;
	}
	
	/**
	 * Returns a JSON member, not a whole object: the text is "\"Client\": " followed by the
	 * object, so callers must place it inside an enclosing object. The installation id and name
	 * are added only when addInstallationInfo is true. A failure while filling fields is logged,
	 * and the fields set so far are still returned.
	 */
	public static String getClientInfoForGestServer (boolean addInstallationInfo) {
		JSONObject client = new JSONObject();
		try {
			client.put("Tipo", "PassMobile");
			client.put("Versione", GlobalInfo.APPMANAGER_VERSION_CODE);
			client.put("SO", "Android");
			client.put("VerSO", Build.VERSION.RELEASE);
			client.put("Disp", getDeviceInfo());
            if(addInstallationInfo ) {
                client.put("IdUnivoco", GlobalInfo.APPMANAGER_INST_ID);
                client.put("Nome", GlobalInfo.APPMANAGER_INST_NAME);
            }
		}
		catch(Exception e){
			Log.e("GlobalUtils", "Creazione JSON  ForGestServer fallita: " + e.getMessage());
		}
		String jsonInfo = "\"Client\": " + client.toString();
		
		return jsonInfo; 
	}

	/**
	 * Adds giorni days to a yyyyMMdd date and returns dd/MM/yyyy. Negative values move back, and
	 * Calendar carries changes of month and year. If parsing fails, the stack trace is printed and
	 * the calendar keeps the current time, so the result counts from today.
	 */
	public static String sommaGiorniData(String data, int giorni) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sdf.parse(data));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		c.add(Calendar.DATE, giorni);
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
		String output = sdf1.format(c.getTime());
		
		return output;
	}

	/**
	 * Builds "Company Model" from the ASCII-escaped build fields, with the first letter of brand
	 * and manufacturer in upper case and the rest in lower case. When the two match without case
	 * and surrounding spaces, only the manufacturer is used; otherwise both appear. For example
	 * brand "abc" and manufacturer "ABC" give "Abc" followed by the model. Empty brand or
	 * manufacturer text makes substring(0, 1) throw.
	 */
	public static String getDeviceInfo() {
		String devInfo = "";
		String brand = getBuild_Brand_ASCII();
		String manufacturer = getBuild_Manufacturer_ASCII();
		brand = brand.substring(0, 1).toUpperCase() + brand.toLowerCase().substring(1, brand.length());
		manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.toLowerCase().substring(1, manufacturer.length());
		String company = manufacturer;
		if (!brand.trim().equalsIgnoreCase(manufacturer.trim())) {
			company = brand + " " + manufacturer;
		}
		devInfo += company;
		devInfo += " " + getBuild_Model_ASCII();
			
		return devInfo;
	}

	/**
	 * Lowercases the device text, turns its spaces into dots and appends the escaped serial after
	 * another dot. For example "Abc Model X" with serial "S1" becomes "abc.model.x.S1"; the serial
	 * keeps its case.
	 */
	public static String getDeviceDetailInfo() {
		String separatorChar = ".";
		
		String deviceInfo = getDeviceInfo().toLowerCase().replace(" ", separatorChar);
		String deviceSerial = getBuild_Serial_ASCII();
		
		return deviceInfo + separatorChar + deviceSerial;
	}
	
	/**
	 * Produces a user-agent style string of the form "name version (Android release (device
	 * info))" for HTTP requests.
	 */
	public static String getClientInfoForHTTPServer() {
		String client = GlobalInfo.APPMANAGER_NAME + " " + GlobalInfo.APPMANAGER_VERSION_NAME;
		String android = getAndroidInfoForHTTPServer();
		String s = client + " (" + android + ")";
		
		return s; 
	}

	private static String getAndroidInfoForHTTPServer() {
		String buildVersion = Build.VERSION.RELEASE;
		String str = "Android " + buildVersion;
		
		str += " (";
		str += getDeviceInfo();
		str += ")";
		
		return str;
	}
	
	/** Calcola la dimensione in pixels di un TextView
	 * 
	 * @param label
	 * @return
	 */
	public static int calcolaLunghezzaLabel (TextView label) {
		Rect bounds = new Rect();
		Paint textPaint = label.getPaint();
		String text = (String)label.getText();

		textPaint.getTextBounds(text, 0, text.length(), bounds);
		int height = bounds.height();
		int width = bounds.width();  // In pixels il testo visualizzato con font 'Paint'.
		return width;
	}

	/**
	 * Package name of the app that installed this one, as PackageManager reports it. Android
	 * returns null when no installer is recorded, for example after a manual install.
	 */
	public static String getAppInstaller() {
		Context context = AppManager.getInstance().getMainActivity();
		PackageManager packageManager = context.getPackageManager();
		String installedPackageName = context.getPackageName();
		String installer = packageManager.getInstallerPackageName(installedPackageName);
		return installer;
	}

	/**
	 * Looks up the installed system WebView package and reports its version name and code. When
	 * the package is absent, the lookup is logged and "?" is reported instead of throwing.
	 */
	public static String getAndroidSystemWebViewInfo() {
		final String APPLICATION = "com.google.android.webview";  // Android System WebView
		String s = "";

		Context context = AppManager.getInstance().getMainActivity();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(APPLICATION, 0);
			String appVer = pi.versionName;
			int appCode = pi.versionCode;
			s = APPLICATION + " version: " + appVer + " (" + appCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Android System WebView (" + APPLICATION + ") is not found");
			s = APPLICATION + " version: " + "?";
		}

		return s;
	}

	public static boolean isAppDebuggable() {
		// Verifica se l'app pm e' 'debuggable' (ad es. installata in modalita 'Run' da Android Studio)
		Context context = AppManager.getInstance().getMainActivity();
		// True only when the app's ApplicationInfo carries FLAG_DEBUGGABLE, which debug builds
		// set.
		boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		
		return debuggable; 
	} 
	
	/**
	 * Writes two uppercase hex digits per byte, in array order. Formatter treats a negative byte
	 * as unsigned, so {0x0A, (byte) 0xFF} gives "0AFF". Null or empty input gives "".
	 */
	public static String byteArrayToHexString(byte[] a) {
		if (a == null || a.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder(a.length * 2);
		for(byte b: a) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}	
	
	/**
	 * For each signing certificate, hashes its encoded bytes with SHA-256 and parses them as X.509
	 * to report the subject, issuer and hash on three lines. With several signatures, the text of
	 * the last one parsed is returned. A certificate parse error skips that signature. Any other
	 * exception ends the loop, leaving the text set so far, or "".
	 */
	public static String getAppCertificateInfo () {
		String appCertificateInfo = "";

		try {
			Context context = AppManager.getInstance().getMainActivity();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for ( Signature signature : packageInfo.signatures ) {
				byte[] signatureBytes = signature.toByteArray();
			    MessageDigest md = MessageDigest.getInstance("SHA-256");
			    md.update(signature.toByteArray());
				String currentSignature = byteArrayToHexString(md.digest());
			    Log.e(LOG_TAG, "Include this string as a value for SIGNATURE: " + currentSignature);
			    InputStream certstream = new ByteArrayInputStream(signatureBytes);
			    try {
			        CertificateFactory certFactory = CertificateFactory.getInstance("X509");
			        X509Certificate x509cert = (X509Certificate) certFactory.generateCertificate(certstream);
					StringBuffer sb = new StringBuffer();
					sb.append("Subject: " + x509cert.getSubjectDN());
					sb.append("\n" + "Issuer: " + x509cert.getIssuerDN());
					sb.append("\n" + "SHA256: " + currentSignature);
					appCertificateInfo = sb.toString();
			        Log.e(LOG_TAG, appCertificateInfo);
			        certstream.close();
			    } catch (CertificateException e) {
			    	// Ignore
			    }
			}
		} catch (Exception e) {
			// Ignore
		}

		return appCertificateInfo;
	}	
    
    /**
     * Returns "ANDROID_ID: " followed by the Settings.Secure value read through the main
     * activity's application context.
     */
    public static String getAndroidIdentifier () {
		Context context = AppManager.getInstance().getMainActivity().getApplicationContext();
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String androidIdName = Settings.Secure.ANDROID_ID.toUpperCase();  // "ANDROID_ID"
		String buildSerial = androidIdName + ": " + androidId;
    	return buildSerial;
    }
	
	/**
	 * Labels the serial after getASCIIString has escaped any non-printable characters.
	 */
	public static String getAndroidBuildSerialInfo() {
		String serialNumber = getBuild_Serial_ASCII();

		String buildSerial = "Build serial number: " + serialNumber;
    	return buildSerial;
    }
   
	/**
	 * Lists Build fields as "NAME = value" lines separated by newlines. Brand, manufacturer, model
	 * and serial go through getASCIIString so that unusual characters are escaped. The version
	 * release and SDK level are appended only when withVersionRelease is true. TIME is the raw
	 * build time in milliseconds.
	 */
	public static String getAndroidBuildInfo (boolean withVersionRelease) {
    	StringBuffer sb = new StringBuffer();
        sb.append("BOARD" + " = " + Build.BOARD);
        sb.append("\n" +"BOOTLOADER" + " = " + Build.BOOTLOADER);
        sb.append("\n" +"BRAND" + " = " + getBuild_Brand_ASCII());
        sb.append("\n" +"DEVICE" + " = " + Build.DEVICE);
        sb.append("\n" +"DISPLAY" + " = " + Build.DISPLAY);
        sb.append("\n" +"FINGERPRINT" + " = " + Build.FINGERPRINT);
        sb.append("\n" +"HARDWARE" + " = " + Build.HARDWARE);
        sb.append("\n" +"HOST" + " = " + Build.HOST);
        sb.append("\n" +"ID" + " = " + Build.ID);
        sb.append("\n" +"MANUFACTURER" + " = " + getBuild_Manufacturer_ASCII());
        sb.append("\n" +"MODEL" + " = " + getBuild_Model_ASCII());
        sb.append("\n" +"PRODUCT" + " = " + Build.PRODUCT);
        
        sb.append("\n" +"SERIAL" + " = " + getBuild_Serial_ASCII());
        sb.append("\n" +"TAGS" + " = " + Build.TAGS);
        sb.append("\n" +"TIME" + " = " + Build.TIME);
        sb.append("\n" +"TYPE" + " = " + Build.TYPE);
        sb.append("\n" +"USER" + " = " + Build.USER);

        if (withVersionRelease) {
	        sb.append("\n" +"VERSION.RELEASE" + " = " + Build.VERSION.RELEASE);
	        sb.append("\n" +"VERSION.SDK_INT" + " = " + Build.VERSION.SDK_INT);
        }

        return sb.toString();
    }
	
	
    /**
     * Get a system property
     */
    public static String getProp(String propName) {
        // Reads one system property by reflection on android.os.SystemProperties.get(String),
        // which is not part of the public SDK. Any failure, such as the class or method being
        // unavailable, leaves the empty string.
        String propValue = "";
        
        try {
			Class<?> c = Class.forName("android.os.SystemProperties"); 
			Method get = c.getMethod("get", String.class);
			propValue = (String) get.invoke(null, propName);
		} catch (Exception e) {
		}
        return propValue;
    }
	
	/**
	 * Runs the getprop command and rewrites each output line from "[key]: [value]" to "key:
	 * value", one per line. Lines that do not split into exactly two colon-separated tokens are
	 * copied unchanged. For example "[a]: [b:c]" has three tokens, so it stays as it is.
	 */
	public static String getProp () {
		StringBuilder sb = new StringBuilder();   // Ogni riga: [chiave]: [valore]
		
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("/system/bin/getprop");
		} catch (IOException e) {
		}
		// Get input stream
		InputStream is = p.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		int numRows = 0;
		try {
			while ((line = reader.readLine()) != null) {
				// The newline goes before every line but the first, so the result has no trailing
				// newline.
				if (numRows > 0) {
					sb.append("\n");
				}
				// [persist.radio.atel.data.EPSLB]: [true]
				StringTokenizer st = new StringTokenizer(line, ":");
				if (st.countTokens() == 2) {
					String key = st.nextToken();
					String value = st.nextToken().trim();
					if (key.startsWith("[") && key.endsWith("]")) {
						key = key.substring(1, key.length()-1);
					}
					if (value.startsWith("[") && value.endsWith("]")) {
						value = value.substring(1, value.length()-1);
					}
					sb.append(key+": "+value);
				} else {
					sb.append(line);
				}
				numRows++;
			}
		} catch (IOException e) {
		}
		// The process is destroyed only after its output has been read to the end.
		p.destroy();
		
		return sb.toString();
	}

	/**
	 * Lists every Java system property as "key = value" lines, sorted by key. The line.separator
	 * value is shown as a backslash plus each character's decimal code, separated by spaces, so
	 * "\n" appears as "\10" and "\r\n" as "\13 \10". This keeps the output to one line per
	 * property.
	 */
	public static String getSystemProperties() {
		StringBuffer sb = new StringBuffer();   // Ogni riga: [chiave] = [valore]

		Properties ps = System.getProperties();
		Enumeration<?> e = ps.propertyNames();
		ArrayList<String> list = new ArrayList<String>();
		int numElem = 0;
		while(e.hasMoreElements()) {
			String key = (String) e.nextElement();
			list.add(key);
			numElem++;
		}
		
		String sortedProperties[] = list.toArray(new String[0]);
		Arrays.sort(sortedProperties);
		
		for(int i = 0 ;i < sortedProperties.length; i++){
			String propertyValue = System.getProperty(sortedProperties[i]);
			
			// Replace end-of-line with spaces
			if (sortedProperties[i].equals("line.separator")) {
				StringBuffer sb1 = new StringBuffer();
				for(int j = 0; j < propertyValue.length(); ++j ){
					if (j > 0) {
						sb1.append(" ");
					}
					sb1.append("\\"+((int) propertyValue.charAt(j)+""));
				}
				propertyValue = sb1.toString();
			}
			if (i != 0) {
				sb.append("\n");
			}
			sb.append(sortedProperties[i] + " = " + propertyValue);
		}
		
		return sb.toString();
	}

	
	/**
	 * Lists environment variables as "key = value" lines in the map's iteration order, which
	 * System.getenv leaves undefined.
	 */
	public static String getSystemEnv() {
		String propertyValue = "";   // Ogni riga: [chiave] = [valore]
		
		Map<String, String> env = System.getenv();
        String keys[] = env.keySet().toArray(new String[0]); 
        boolean firstTime = true;
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String value = env.get(key);
            firstTime = i == 0;
            if (!firstTime) {
            	propertyValue += "\n";
            }
            propertyValue += key + " = " + value;
        }
		
		return propertyValue;
	}
	
	/**
	 * Tries the system properties ril.serialnumber and then sys.serialnumber, by reflection on
	 * SystemProperties.get(key, default). If both are missing or reflection fails, "unknown" is
	 * used. The result always starts with "Serial number: ".
	 */
	public static String getDeviceSerialNumber() {
		String serial = "unknown";
		try {
			Class c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			serial = (String) (get.invoke(c, "ril.serialnumber", "unknown"));
			if (serial.equals("unknown")) {
				serial = (String) (get.invoke(c, "sys.serialnumber", "unknown"));
			}
		} catch(Exception e) {
			serial = "unknown";
		}

		return "Serial number: " + serial;
	}
	
	/**
	 * Name of the default Bluetooth adapter as the platform reports it.
	 */
	public static String getBluetoothAdapterName () {
		BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
		String name = myDevice.getName();

		return name;
	}
	
	/**
	 * 
	 * @param pathFoto
	 * @return
	 */
    public static String documentoFirmaToByte64String(String pathFoto, boolean pdf){

        // Returns the file content as Base64 without line breaks. For a PDF, the raw bytes are
        // read into an array sized to the file length, and a missing file has length 0, which
        // gives "". Otherwise the path must name an image BitmapFactory can decode. That image is
        // re-encoded as JPEG at quality 100, so the encoded bytes are not the original file's
        // bytes.
        String base64FileString = "";
        if(pdf){
            File yourFile = new File(pathFoto);
            int size = (int) yourFile.length();
            byte[] bytes = new byte[size];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(yourFile));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            base64FileString = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } else{
            Bitmap bm = BitmapFactory.decodeFile(pathFoto);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
            byte[] b = baos.toByteArray();
            base64FileString = Base64.encodeToString(b, Base64.NO_WRAP);
        }
        return base64FileString;
    }


    public static String  getAndroidAdvancedInfo() {

		// Assembles the diagnostic report in sections: session cookies and installation data,
		// installer, debuggable flag, signing certificate, data directory with its size, internal
		// and external directories, then the Android identifier, build fields, Java properties,
		// getprop output and environment.
		String androidInfo = "--- Sessione ---";
		
		MSxInstallation currentInstallation = AppManager.getInstance().getCurrentInstallation();
		MSxInstallation.Login login = AppManager.getInstance().getCurrentLogin();
		String pmCookie = "";
		String mxCookie = "";
		String instVers = "";
		String instId = "";
		String scad_sap = ""; // scadenza sap
		// Session and installation lines are written only when both an installation and a login
		// are current; otherwise the two server labels are written with empty values.
		if (currentInstallation != null && login != null) {
			pmCookie = MSxChannel.getInstance().getCookieInfoForUser();
			mxCookie = login.getIdSess();
			instVers = currentInstallation.pxpver + "";  
			instId = currentInstallation.idinst + "";
			scad_sap = GlobalUtils.getDataDDMMYYYYFromYYYYMMDD(currentInstallation.scadsap);
			androidInfo += "\n" + "PmServer: " + pmCookie;
			androidInfo += "\n" + "MxServer: " + mxCookie;
			androidInfo += "\n\n" + "--- Gestionale ---";
			androidInfo += "\n" + "Versione: " + instVers;
			androidInfo += "\n" + "Id: " + instId;
			androidInfo += "\n" + "Data scadenza: " + scad_sap;
		} else {
			androidInfo += "\n" + "PmServer: " 
					 + "\n" + "MxServer: "
					 ;
		}

		
		androidInfo += "\n\n" + "--- App ---";
		
		// Installed from (Play Store or manually)
		androidInfo += "\n" + "Installer: " + GlobalUtils.getAppInstaller();

		// Debug (Run mode from Android Studio)
		androidInfo += "\n" + "Debuggable: " + GlobalUtils.isAppDebuggable();

		// Certificate
		androidInfo += "\n\n" + "--- Certificate ---";
		String certificateInfo = GlobalUtils.getAppCertificateInfo();
		androidInfo += "\n" + certificateInfo;

		androidInfo += "\n\n" + "--- File system ---";
		String dataDirPath = MSxChannel.getInstance().getDataDirPath();
		final String INTERNAL = "Internal";
		final String EXTERNAL = "External";
		boolean includeSubDir = false;
		androidInfo += "\n" + "Data: " + dataDirPath;
		// The size is added only for a non-null path that exists on disk; includeSubDir is false.
		if (dataDirPath != null) {
			File rootDir = new File(dataDirPath);
			if (rootDir.exists()) {
				long fileSize = MFileHandler.getInstance().getFileSize(rootDir, includeSubDir);
				androidInfo += " (" + fileSize + " bytes)";
			}
		}
		androidInfo += "\n\n" + INTERNAL + ":\n" + GuiHandler.getInstance().getCurrentActivity().getFilesDir().getAbsolutePath();
		StringBuilder externalDirs = new StringBuilder();
		// getExternalFilesDirs fills the builder passed in instead of returning the text.
		AppManager.getInstance().getExternalFilesDirs(externalDirs);
		androidInfo += "\n\n" + EXTERNAL + ":\n" + externalDirs.toString();

		androidInfo += "\n\n" + "--- Android ---";
		
		// Identifier
		androidInfo += "\n\n" + GlobalUtils.getAndroidIdentifier();
		
		// Build info
		androidInfo += "\n\n" + GlobalUtils.getAndroidBuildInfo(true);

        // getSystemProperties
        androidInfo += "\n\n" + GlobalUtils.getSystemProperties();
		
		androidInfo += "\n\n" + GlobalUtils.getProp();

        // Environment
        androidInfo += "\n\n" + GlobalUtils.getSystemEnv();
		
		return androidInfo;
	}

	private static String getASCIIString(String input) {
		StringBuilder sb = new StringBuilder();
		for (int ii=0; ii < input.length(); ii++) {
			char ch = input.charAt(ii);
			if (ch >= 32 && ch <= 126) {
				sb.append(ch);
			} else {
				// Caratteri non stampabili resi come sequenza escape a 4 cifre esadecimali
				String s = String.format("%02x", (int)ch);
				sb.append("\\u");
				int numPlaces = 4 - s.length();
				for (int jj = 0; jj < numPlaces; jj++) {
					sb.append("0");
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * Each Build field goes through getASCIIString, so control or non-ASCII characters cannot
	 * break the one-line reports built from them.
	 */
	private static String getBuild_Serial_ASCII() {
		String serial = Build.SERIAL;
		String serialASCII = getASCIIString(serial);
		return serialASCII;
	}

	private static String getBuild_Brand_ASCII() {
		String brand = Build.BRAND;
		String brandASCII = getASCIIString(brand);
		return brandASCII;
	}

	private static String getBuild_Manufacturer_ASCII() {
		String m = Build.MANUFACTURER;
		String mASCII = getASCIIString(m);
		return mASCII;
	}

	private static String getBuild_Model_ASCII() {
		String m = Build.MODEL;
		String mASCII = getASCIIString(m);
		return mASCII;
	}

	/**
	 * Fornisce una stringa con informazioni sul device utilizzato
	 * 
	 * @return androidInfo
	 */ 
	public static String getAndroidInfoForUser() {
    	// Builds "Company Model (Android release; codename; API level; 32bit or 64bit)", choosing
    	// the company by the same rule as getDeviceInfo.
    	String androidInfo = "";
    	
    	String brand = getBuild_Brand_ASCII();
    	String manufacturer = getBuild_Manufacturer_ASCII();
    	brand = brand.substring(0, 1).toUpperCase() + brand.toLowerCase().substring(1, brand.length());
    	manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.toLowerCase().substring(1, manufacturer.length());
    	String company = manufacturer;
    	if (!brand.trim().equalsIgnoreCase(manufacturer.trim())) {
    		company = brand + " " + manufacturer;
    	}
    	androidInfo += company;
    	
    	androidInfo += " " + getBuild_Model_ASCII();

    	androidInfo += " (";
    	
    	String sdkName = ""; // nome del livello API letto dai campi di Build.VERSION_CODES
        // The codename is the name of the public Build.VERSION_CODES field at index SDK_INT + 1 of
        // getFields(). If that index is out of range or the lookup fails, the codename is left
        // out.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        try {
        	sdkName = fields[Build.VERSION.SDK_INT + 1].getName();
        } catch (Exception e) {
        }
    	androidInfo += "Android " + Build.VERSION.RELEASE;
    	if (sdkName.length() > 0) {
        	androidInfo += "; " + sdkName;
    	}
    	androidInfo += "; API " + Build.VERSION.SDK_INT;

    	// Verifica se e' un device 64bit (API 21 o superiore)
    	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	  String[] abis = Build.SUPPORTED_ABIS;
	    	  String[] abis32bit = Build.SUPPORTED_32_BIT_ABIS;
	    	  String[] abis64bit = Build.SUPPORTED_64_BIT_ABIS;
	    	  for(int ii=0; ii < abis.length; ii++) {
	    		  Log.e(GlobalInfo.APPMANAGER_NAME, (ii+1) + " ABI: " + abis[ii]);
	    	  }
	    	  for(int ii=0; ii < abis32bit.length; ii++) {
	    		  Log.e(GlobalInfo.APPMANAGER_NAME, (ii+1) + " ABI 32bit: " + abis32bit[ii]);
	    	  }
	    	  for(int ii=0; ii < abis64bit.length; ii++) {
	    		  Log.e(GlobalInfo.APPMANAGER_NAME, (ii+1) + " ABI 64bit: " + abis64bit[ii]);
	    	  }
	    	  if (abis64bit.length > 0) {
	    		  androidInfo += "; 64bit";
	    	  } else {
	    		  androidInfo += "; 32bit";
	    	  }
    	  } else {
    		  androidInfo += "; 32bit";
    	  }

    	androidInfo += ")";

		return androidInfo;
	}


    /**
     * Reads the font-size preference, such as "120%", strips the percent sign and divides by 100,
     * giving 1.2. Text that is not a number after stripping makes Float.parseFloat throw
     * NumberFormatException.
     */
    public static float getMoltiplicatoreDimensione() {
        float fattoreSize = 1;
        String dimensione = Preferences.getInstance().getDimensioneCarattere().replace("%", "");
        fattoreSize = Float.parseFloat(dimensione);
        fattoreSize = fattoreSize / 100;
        return fattoreSize;
    }


    /**
     * For a BitmapDrawable, returns the wrapped bitmap itself, so changes to the bitmap affect the
     * drawable. Any other drawable is drawn once into a new ARGB_8888 bitmap of its intrinsic
     * size, which must be positive. Drawables without an intrinsic size report -1, and
     * createBitmap throws for that.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas); // Draw it on the canvas
        }
        return bitmap;
    }

    /**
     * Stores the resource id on the input view, loads the resource and scales its width by the
     * font-size multiplier. When the scaled width differs from draworig's width, a square bitmap
     * of that width is returned; otherwise the unscaled resource is. For example a 48 px icon at
     * multiplier 1.25 becomes 60 by 60, since the height is set equal to the width.
     */
    public static Drawable cambiaDimensioneDrawable(Drawable draworig, int id, WInputView input) {
        Drawable dr;
        input.setSaveCompoundId( id);
        Drawable draw = GuiHandler.getInstance().getInnerAppActivity().getResources().getDrawable(id);
        float width = draworig.getIntrinsicWidth();
        float newwidth = draw.getIntrinsicWidth() * getMoltiplicatoreDimensione();
        if (width != newwidth) {
            Bitmap bitmap = drawableToBitmap(draw);
            // Casting to int truncates, so 48 × 1.1 = 52.8 becomes 52 px.
            dr = new BitmapDrawable(GuiHandler.getInstance().getInnerAppActivity().getResources(), Bitmap.createScaledBitmap(bitmap, (int) newwidth, (int) newwidth, true));
            return dr;
        } else {
            return draw;
        }
    }



    /**
     * Counterpart that sizes from the current drawable: the target is 60% of draworig's width,
     * compared with the resource's own width. A 60 px current icon gives a 36 by 36 square, unless
     * the resource is already 36 px wide, in which case it is returned as loaded.
     */
    public static Drawable cambiaDimensioneDrawableOrig(Drawable draworig, int id, WInputView input) {
        Drawable dr;
        input.setSaveCompoundId( id);
        Drawable draw = GuiHandler.getInstance().getInnerAppActivity().getResources().getDrawable(id);
        float width = draworig.getIntrinsicWidth() * 0.6f;
        float newwidth = draw.getIntrinsicWidth();
        if (width != newwidth) {
            Bitmap bitmap = drawableToBitmap(draw);
            dr = new BitmapDrawable(GuiHandler.getInstance().getInnerAppActivity().getResources(), Bitmap.createScaledBitmap(bitmap, (int) width, (int) width, true));
            return dr;
        } else {
            return draw;
        }
    }

    /**
     * Loads the icon named saveIcoName through a throwaway ImageButton. When the scaled width
     * differs from the width of the button's current drawable, the button's image is replaced by a
     * square copy scaled by the font-size multiplier. The loaded drawable must be a BitmapDrawable
     * for the cast to succeed. When the widths already match, the button is left untouched.
     */
    public static void cambiaDimensioneImageButton(ImageButton input, String saveIcoName) {
        Drawable dr;
        ImageButton imageAppo = new ImageButton(GuiHandler.getInstance().getInnerAppActivity());

        Drawable drawable = WInputView.getInternalDrawable(saveIcoName);

        if(drawable != null){
            imageAppo.setImageDrawable(drawable);
        }
        dr = imageAppo.getDrawable();

        float width = input.getDrawable().getIntrinsicWidth();
        float newwidth = imageAppo.getDrawable().getIntrinsicWidth() * getMoltiplicatoreDimensione();
        if (width != newwidth) {
            Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
            dr = new BitmapDrawable(GuiHandler.getInstance().getInnerAppActivity().getResources(), Bitmap.createScaledBitmap(bitmap, (int) newwidth, (int) newwidth, true));
            input.setImageDrawable(dr);
        }
    }


    /**
     * Reads the base text size of the given appearance, in pixels, from a fresh EditText, scales
     * it by the multiplier and sets it on input. setTextSize(float) takes sp, so the pixels are
     * converted back: with scaledDensity 2, a 16 sp base is 32 px, times 1.25 is 40 px, which is
     * set as 20 sp. A textAppearance of 0 keeps the default style.
     */
    public static void cambiaDimensioneTestoEditText(EditText input , int textAppearance) {
        EditText inpAppo = new EditText(GuiHandler.getInstance().getInnerAppActivity());
        if(textAppearance != 0) {
            inpAppo.setTextAppearance(GuiHandler.getInstance().getInnerAppActivity(), textAppearance);
        }
        float newsize = inpAppo.getTextSize() * getMoltiplicatoreDimensione();
        float size = input.getTextSize();

        // Skipping equal sizes avoids a needless relayout when the text already has the target
        // size.
        if (size != newsize) {
            input.setTextSize(pixelsToSp(newsize));
        }
    }

    /**
     * Same scaling as the EditText version, measured on a fresh TextView so that the default style
     * of plain labels is used.
     */
    public static void cambiaDimensioneTestoTextView(TextView input, int textAppearance) {
        TextView inpAppo = new TextView(GuiHandler.getInstance().getInnerAppActivity());
        if(textAppearance != 0) {
            inpAppo.setTextAppearance(GuiHandler.getInstance().getInnerAppActivity(), textAppearance);
        }
        float newsize = inpAppo.getTextSize() * getMoltiplicatoreDimensione();
        float size = input.getTextSize();

        if (size != newsize) {
            input.setTextSize(pixelsToSp(newsize));
        }
    }

    /**
     * Variant that takes an explicit multiplier instead of the font-size preference.
     */
    public static void cambiaDimensioneTestoTextView(TextView input, int textAppearance, float moltiplicatore) {
        TextView inpAppo = new TextView(GuiHandler.getInstance().getInnerAppActivity());
        if(textAppearance != 0) {
            inpAppo.setTextAppearance(GuiHandler.getInstance().getInnerAppActivity(), textAppearance);
        }
        float newsize = inpAppo.getTextSize() * moltiplicatore;
        float size = input.getTextSize();

        if (size != newsize) {
            input.setTextSize(pixelsToSp(newsize));
        }
    }

    /**
     * Inverse of sp-to-pixel scaling, using the inner app activity's scaledDensity, which includes
     * the user's system font scale.
     */
    public static float pixelsToSp(float px) {
        float scaledDensity = GuiHandler.getInstance().getInnerAppActivity().getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Reads nameFile as a path; context is not used. Lines are joined without their line breaks,
     * so "a\nb" comes back as "ab". For a missing or unreadable file, the error is logged and ""
     * is returned.
     */
    public static String readFromFile(Context context, String nameFile) {

        String ret = "";
        try {

            FileInputStream fIn = new FileInputStream(new File(nameFile));

            InputStreamReader inputStreamReader = new InputStreamReader(fIn);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            fIn.close();
            ret = stringBuilder.toString();

        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Rounds with Math.round, which matches dp2px for positive values.
     */
    public static int dpToPx(int dp, Context context) {
        float px = dp * context.getResources().getDisplayMetrics().density;
        return Math.round(px);
    }

    /**
     * Truncates toward zero, so 14 sp at scaledDensity 2.625 gives 36.75 and returns 36.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Placeholder for a picture that is not found. It is tinted with
     * GuiHandler.COLOR_IMAGE_NOT_FOUND using SRC_ATOP, so the icon keeps its shape's alpha while
     * taking that color.
     */
    public static Drawable getDefaultDrawable() {
        Drawable d = GuiHandler.getInstance().getInnerAppActivity().getResources().getDrawable(R.drawable.ic_photo_black_24px);
        int colorIntInt = GuiHandler.COLOR_IMAGE_NOT_FOUND;
        d.setColorFilter(colorIntInt, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    /**
     * Writes data as UTF-8, replacing any existing file; context is not used. Failures, including
     * a missing parent directory, are logged and not reported to the caller.
     */
    public static void writeToFile(String data, Context context, String nameFile) {
        try {
            OutputStream fOut = new FileOutputStream(nameFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut, "UTF-8");
            outputStreamWriter.write(data);
            outputStreamWriter.close();

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Has the script layer map image field values to image paths. Each input value is written into
     * field ii (counted from 1) of structured variable 2579 of the list's module. The ON_ICO event
     * then runs, and the same fields are read back in order. The input list must hold at least
     * getNumCampi values. When no list has this handle id, the inputs are returned unchanged in a
     * new list.
     */
    public static ArrayList<String> EseguiEvento_ON_ICO(int handleIDLista, ArrayList<String> valoriCampiImmagine) {
        ArrayList<String> valoriPathImmagini = new ArrayList<>();
        WListComponentView lista = (WListComponentView) MxRuntime.getRuntime().getObjectById(handleIDLista);
        if (lista != null) {
            WListComponentView.CommonAdapter adapter = lista.getAdapter();
            MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

            // associo i valori da associare al modulo (i valori dei campi immagine)
            long lpm = MxRuntime.getRuntime().getHModuleById(handleIDLista);
            for (int ii = 1; ii <= adapter.getNumCampi(); ii++) {
                MxRuntime.getRuntime().setVarStruSprixString(lpm, 2579, ii, 0, 0, valoriCampiImmagine.get(ii - 1));
            }
            // esegue evento ON_ICO
            MxRuntime.getRuntime().eseguiEventoSprixCollage("ON_ICO", lista.getUserListIdSprix(), lista.getHandleId());

            // rileggo il valore dei campi della variabile interna calcolato dall'esecuzione dell'evento ON_ICO

            for (int ii = 1; ii <= adapter.getNumCampi(); ii++) {
                // Every read goes into the same structValues container, which the next loop
                // queries by field index.
                MxRuntime.getRuntime().getVarStruSprixString(lpm, 2579, ii, 0, 0, structValues);
            }

            for (int ii = 1; ii <= adapter.getNumCampi(); ii++) {
                valoriPathImmagini.add(structValues.getString(2579,ii,0,0));
            }


        } else{
            // lista non trovata: restituisce i valori ricevuti
            for (int ii = 0; ii < valoriCampiImmagine.size(); ii++) {
                valoriPathImmagini.add(valoriCampiImmagine.get(ii));
            }
        }

        return valoriPathImmagini;
    }

	/**
	 * Opens a chooser for an email with one attachment. An empty recipient leaves the address for
	 * the user to fill in. The attachment URI comes from getUriFromFile. From Android 7.0 the
	 * intent also grants read access, so the mail app can open a content URI. When no app handles
	 * the intent, a short toast is shown instead.
	 */
	public static void sendMail(Activity activity, String emailDestinatario, String oggettoMail, String messaggio, String pathTemporaneoAllegato) {
		File fileAttachment = new File(pathTemporaneoAllegato);
		Uri path = getUriFromFile(fileAttachment);


		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		if (!emailDestinatario.isEmpty())
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailDestinatario});
		i.putExtra(Intent.EXTRA_SUBJECT, oggettoMail);
		i.putExtra(Intent.EXTRA_TEXT   , messaggio);
		i.putExtra(Intent.EXTRA_STREAM, path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

		try {
		    activity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	public static String removeAccents(String s, boolean preserveOriginalStringIfNoAccentsFound) {
		// NFD splits accented letters into a base letter plus combining marks. For example "città"
		// becomes "citta" plus U+0300, six chars against five; the length change triggers removal
		// of the marks, giving "citta".
		String normalized = Normalizer.normalize(s, Normalizer.Form.NFD);
		if (normalized.length() != s.length()) {
			// Differs: rimuove i segni diacritici separati dalla normalizzazione
			String removed = normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			if (!(s.equals(removed))) {
				// Logged only when something was actually removed.
				Log.e(LOG_TAG, "removeAccents: " + s + " -> " + normalized + " -> " + removed);
			}
			s = removed;
		}

		return s;
	}

    private static void addCustomFunctions(SQLiteDatabase db) {
        try {
            Class<?> c;
            Class<?> cSQLiteFunction;
            c = Class.forName(db.getClass().getName());
            cSQLiteFunction = Class.forName("android.database.sqlite.SQLiteDatabase$CustomFunction");
            Method m = c.getMethod("addCustomFunction", String.class, int.class, cSQLiteFunction);
            Log.e(LOG_TAG, "Method: " + m);
            // Creo un proxy della classe
			Object proxy = Proxy.newProxyInstance(
					cSQLiteFunction.getClassLoader(),
					new Class[]{cSQLiteFunction}, 
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							int callResult = -1;
							String methodName = method.getName();
							if (methodName.equals("callback")) {
								String[] args1 = (String[]) args[0]; 
								String value0 = args1[0];
								value0 = removeAccents(value0, false);
								callResult = 1;
							}
							return callResult;
						} 
						}
			);
			
			m.invoke(db, "unaccented", 1, proxy);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

	/**
	 * Opens the database at path with a custom error handler that only logs the first corruption
	 * reported to it, instead of using DefaultDatabaseErrorHandler, which deletes the corrupted
	 * file.
	 */
	public static SQLiteDatabase openDatabase(String path) {
		int flags = SQLiteDatabase.OPEN_READWRITE;
		flags |= SQLiteDatabase.OPEN_READONLY;
			DatabaseErrorHandler defaultDatabaseErrorHandler = new DefaultDatabaseErrorHandler();
			DatabaseErrorHandler customDBErrorHandler = new DatabaseErrorHandler() {
				private boolean isFirst = true;
				
			    @Override
			    public void onCorruption(SQLiteDatabase db) {
			    	// The flag belongs to each handler and every openDatabase call builds a new
			    	// handler, so each opened connection logs at most one corruption.
			    	if (isFirst) {
			    		isFirst = false;
			    		Log.e(LOG_TAG, "onCorruption: " + db);
			    	}
			    }
			};
		DatabaseErrorHandler databaseErrorHandler = customDBErrorHandler;
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, flags, databaseErrorHandler);
		return db; 
	}

	/**
	 * Runs the query up to QUERY_ERROR_ATTEMPTS times, sleeping QUERY_ERROR_DELAY ms after each
	 * failure; 100 attempts 5 ms apart add up to about half a second of waiting. The first success
	 * returns at once. After the last failure, the final exception is wrapped in a
	 * RuntimeException.
	 */
	private static ArrayList _execQueryOnDbWithRetry(String path, String sql) {
		int MAX_ATTEMPTS = QUERY_ERROR_ATTEMPTS;
		int tentativi = 0;
		Exception lastException = null;
		while (++tentativi <= MAX_ATTEMPTS) {
			try {
				return _execQueryOnDb(path, sql);
			} catch (Exception e) {
				lastException = e;
				Log.e(LOG_TAG, "GlobalUtils.execQueryOnDb eccezione tentativo " + tentativi + ": " + e.getMessage());
				try {
					Thread.sleep(QUERY_ERROR_DELAY);
				} catch (Exception e1) {
					// Ignore
				}
			}
		}
		
		// Fallito dopo il numero massimo di tentativi
		throw new RuntimeException(lastException);
	}

	/**
	 * Retry limits used by execQueryOnDb.
	 */
	public static final int QUERY_ERROR_ATTEMPTS = 100;
    public static final int QUERY_ERROR_DELAY = 5;  // Millisecondi di attesa tra i tentativi

    /**
     * Public entry point for queries. Retry is on, so a failing query is tried again before a
     * RuntimeException reaches the caller. The list holds one MxDBObject per row.
     */
    public static ArrayList execQueryOnDb(String path, String sql) {
		ArrayList resultSet;

		boolean isRetryOnExceptionEnabled = true;
		if (isRetryOnExceptionEnabled) {
			// se abilitato ritenta in caso di eccezione invece di propagarla
			resultSet = _execQueryOnDbWithRetry(path, sql);
		} else {
			// genera un'eccezione se la query fallisce
			resultSet = _execQueryOnDb(path, sql);
		}
		
		return resultSet;
	}

	/**
	 * Opens the database and reads every row into an MxDBObject keyed by column name, with typed
	 * values from getFieldValue. The cursor and database are closed in finally, also when the
	 * query throws. A query with no rows gives an empty list. Each call opens its own connection,
	 * so calls share nothing.
	 */
	private static ArrayList _execQueryOnDb(String path, String sql) {
		ArrayList resultSet = new ArrayList();
		SQLiteDatabase db = openDatabase(path);
		SQLiteCursor cursor = null;
		try {
			cursor = (SQLiteCursor) db.rawQuery(sql,null);
			int numRows = 0;
			while (cursor.moveToNext()) {
				numRows++;
				MxDBObject row = new MxDBObject();
				int columns = 0;
				columns = cursor.getColumnCount();
				for(int i = 0; i < columns; i++){
					Object value = getFieldValue(cursor, i);
					row.setPropertyValue(cursor.getColumnName(i), value);
				}
				resultSet.add(row);
			}
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		
		return resultSet;
	}

    /** Restituisce il valore della colonna come oggetto in base al tipo del campo;
     *  null se il campo e' null.
     *
     * @param columnIndex
     * @return
     */
    public static Object getFieldValue(Cursor cursor, int columnIndex) {
		// The null check comes first, so a NULL column returns null and never zero or an empty
		// value. INTEGER columns come back as Long, FLOAT as Double, STRING as String and BLOB as
		// byte[].
		Object value = null;
		// The following FIELD_TYPE_ values is returned:
        // - ColumnType = 1 (FIELD_TYPE_INTEGER)
        // - ColumnType = 2 (FIELD_TYPE_FLOAT)
        // - ColumnType = 3 (FIELD_TYPE_STRING)
        // - ColumnType = 4 (FIELD_TYPE_BLOB)
		int type = cursor.getType(columnIndex);
		if (cursor.isNull(columnIndex) || type == Cursor.FIELD_TYPE_NULL) {
		    value = null;
        } else {
            if (type == Cursor.FIELD_TYPE_INTEGER) {
                value = cursor.getLong(columnIndex);
            } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                value = cursor.getDouble(columnIndex);
            } else if (type == Cursor.FIELD_TYPE_STRING) {
                value = cursor.getString(columnIndex);
            } else if (type == Cursor.FIELD_TYPE_BLOB) {
                value = cursor.getBlob(columnIndex);
            }
        }
		return value;
	}
    
    
	/* Nasconde la tastiera software associata alla view con il focus
	 */
	public static boolean hideSoftKeyboard(Context context, View focusviewIn) {	
		// Returns false without touching the input method service when no view is given. Otherwise
		// it returns what hideSoftInputFromWindow reports for the view's window.
		View focusview = focusviewIn;
		boolean isHide = false;
		
		if (focusview != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			isHide = imm.hideSoftInputFromWindow(focusview.getWindowToken(), 0); 
		}
		
		return isHide;
	}
	
	/**
	 * The view is focused first because the input method shows a keyboard only for the focused
	 * view; focusview must not be null.
	 */
	public static void showSoftKeyboard(Context context, View focusview) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		focusview.requestFocus();
		imm.showSoftInput(focusview, 0);
	}

	/**
	 * Sets up a text field: optional single line, optional read-only mode, then an input type and
	 * IME options chosen to avoid predictive text and full-screen editing. A read-only field keeps
	 * text selection but loses key input, gets an empty context menu and hides the keyboard
	 * whenever it gains focus.
	 */
	public static void setInputDefaultProperties(TextView input, boolean loginPasswordSingleLine, boolean readOnly) {
		if (loginPasswordSingleLine) {
			input.setSingleLine(true);
		}

		if (readOnly) {
			input.setKeyListener(null);
			input.setTextIsSelectable(true);
			input.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					menu.clear();
				} 
			});
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
		    			boolean isKeyboardHidden = hideSoftKeyboard(GuiHandler.getInstance().getCurrentActivity(), input);
					}
				}
			});
		}

		// The typeface is saved because TextView.setInputType switches to monospace for password
		// variations, and the type set below includes the visible-password variation.
		Typeface ttfOld = input.getTypeface();  // Font per il campo

		int inputType = input.getInputType();
		int inputTypeCurrent = getInputTypeForNoTextPrediction(inputType);
		input.setInputType(inputTypeCurrent);
		
		int imeOptions = input.getImeOptions(); 
		int imeOptionsCurrent = getImeOptionsForNoTextResize(imeOptions); 
		input.setImeOptions(imeOptionsCurrent); 
		
		Typeface ttfCurrent = input.getTypeface();  // Font per il campo

		// Riporta il font al valore iniziale.
		if (ttfOld != ttfCurrent) {
			input.setTypeface(ttfOld);
		}
	}
	
	
	/**
	 * Copies in 1 KB chunks, creating or truncating the destination. Any failure, including a
	 * missing source, becomes a RuntimeException carrying the original message.
	 */
	public static void copyFile(String fileSrc, String fileDest) {
		final int BUF = 1024;
		
		try {
			InputStream in = new FileInputStream(fileSrc); 
			OutputStream out = new FileOutputStream(fileDest); 

			// Transfer bytes from in to out 
			byte[] buf = new byte[BUF]; 
			int len; 
			while ((len = in.read(buf)) > 0) { 
				out.write(buf, 0, len); 
			} 
			in.close(); 
			out.flush();
			out.close(); 
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Gestisce la tastiera software per i campi di input senza l'utilizzo
	 * della predizione testo (default)
	 * 
	 * @param inputType
	 * @return inputType
	 */ 
	public static int getInputTypeForNoTextPrediction(int inputType) {
		int type = inputType;

		int flag = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | 0xb0;
		int unused = type | flag;

		// The returned type adds TYPE_TEXT_VARIATION_VISIBLE_PASSWORD to the caller's type;
		// keyboards commonly turn off suggestions for that variation. For plain text type 0x1, the
		// result is 0x91.
		return inputType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
	}
	
	public static int getImeOptionsForNoTextResize (int imeOptions) {
		// Previene l'interfaccia di modifica a schermo intero in caso di spazio ridotto
		return imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
	}	
	
	
	/** Legge un file json e fornisce il contenuto
	 * 
	 * @param jsonName
	 * @return readAJason
	 */
	public static String readAJason(String jsonName) {
        // Returns the file text with '\n' after every line, including the last. A path that does
        // not exist gives "", and a read error returns the exception's message.
        StringBuilder text = new StringBuilder();

        try {
            if ((new File(jsonName)).exists()) {
                BufferedReader br = new BufferedReader(new FileReader(jsonName));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            }
        } catch (IOException ex) {
            Log.e("SettingsView", "Error reading file: " + ex.getMessage());
            return ex.getMessage();
        }

        return text.toString();
    }

    /**
     * Wraps the toolbar in a full-width CardView with square corners and 4 dp elevation, giving an
     * action-bar shadow without an XML layout. The toolbar becomes a child of the card, so it must
     * not already have a parent.
     */
    public static CardView createToolbarWithActionBarStyleWithoutXml(Context ctx, Toolbar toolbar) {
        CardView toolbarContainer = new CardView(ctx);
        FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        toolbarContainer.setLayoutParams(cParams);
		int elevetionPx = GlobalUtils.dp2px(ctx, 4);
        toolbarContainer.setCardElevation(elevetionPx);
		toolbarContainer.setRadius(0);
        toolbarContainer.addView(toolbar);
        return toolbarContainer;
    }


	// ---
	
	public static void logAlways(char level, String tag, String msg) {
		// Maps the level character to the matching android.util.Log method, with debug for unknown
		// characters. It logs whatever the preference says.
		if (level == LOG_LEVEL_D) {
			Log.d(tag, msg);	
		} else if (level == LOG_LEVEL_E) {
			Log.e(tag, msg);
		} else if (level == LOG_LEVEL_I) {
			Log.i(tag, msg);
		} else if (level == LOG_LEVEL_V) {
			Log.v(tag, msg);
		} else if (level == LOG_LEVEL_W) {
			Log.w(tag, msg);
		} else {
			Log.d(tag, msg);
		}
	}
	
	/** Loggatura condizionale
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void log(char level, String tag, String msg) {
		// The preference is read on each call, so turning logging on or off takes effect for the
		// very next message.
		Preferences pref = Preferences.getInstance();
		boolean logConsoleEnabled = pref.getLogEnabled();
		if (logConsoleEnabled) {
			logAlways(level, tag, msg);
		}
	}

	public static void logThreads() {
		// Dumps every live thread with its full stack at error level. activeCount is an estimate,
		// and enumerate fills at most that many slots.
		Thread[] allThreads = new Thread[Thread.activeCount()];
		Thread.enumerate(allThreads);
		Log.e(LOG_TAG, "--- Threads: " + allThreads.length + " ---");
		for(int ii=0; ii < allThreads.length; ii++) {
			Log.e(LOG_TAG, (ii+1) + ": " + allThreads[ii].toString());
			StackTraceElement[] ste = allThreads[ii].getStackTrace();
			for(int jj=0; jj < ste.length; jj++) {
				Log.e(LOG_TAG, "   " + (jj+1) + ": " + ste[jj].toString());
			}
		}
		Log.e(LOG_TAG, "--- ---");
	}
	
	/**
	 * Public list meant for SQLiteCursor objects. logCursors casts each entry, so any other object
	 * in the list makes it throw ClassCastException. No method in this class adds entries.
	 */
	public static ArrayList _cursors = new ArrayList();
	
	public static void logCursors () {
		// Logs each tracked cursor as open or closed, together with whether its database is still
		// open.
		Log.e(LOG_TAG, "--- Cursor " + LOG_TAG + ": " + _cursors.size() + " ---");
		for(int ii=0; ii < _cursors.size(); ii++) {
			SQLiteCursor c = (SQLiteCursor) _cursors.get(ii);
			SQLiteDatabase db = c.getDatabase();
			if (!c.isClosed()) {
				Log.e(LOG_TAG, (ii+1) + " Cursor " + c + " ancora aperto!!! (db open: " + db.isOpen() + ")");
			} else {
				Log.e(LOG_TAG, (ii+1) + " Cursor " + c + " chiuso (db open: " + db.isOpen() + ")");
			}
		}
		Log.e(LOG_TAG, "--- ---");
	}

	public static Uri getUriFromFile(File f) {
		// Defaults to a URI meant for another app.
		return getUriFromFile(f, true);
	}

	public static Uri getUriFromFile(File f, boolean externalApp) {
		Uri path;
		// A file URI is used for in-app use, or for another app up to Android 6.0. From Android
		// 7.0, passing a file URI to another app throws, so a FileProvider content URI is built
		// with the authority in R.string.file_provider_authority. The file must lie under a path
		// the provider is set up to share.
		if ( ! externalApp || (externalApp && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) ) {
			path = Uri.fromFile(f);
		} else {
			final Activity ACTIVITY = AppManager.getInstance().getMainActivity();
			final String CLIENT_AUTHORITY = ACTIVITY.getString(R.string.file_provider_authority);
			path = FileProvider.getUriForFile(ACTIVITY, CLIENT_AUTHORITY, f);
		}
		return path;
	}
}
