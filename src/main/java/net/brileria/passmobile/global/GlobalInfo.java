package net.brileria.passmobile.global;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static app and manager identity values, shared by the whole process.
 */
public class GlobalInfo {
	private final static String LOG_TAG = "PM_GlobalInfo";

	public static String APPMANAGER_NAME = "";
	//Version code del manager
	public static int APPMANAGER_VERSION_CODE;

	public static int         APPMANAGER_VERSION_CODE_BUILD_NUMDIGIT = 2;

	public static int APPMANAGER_VERSION_CODE_INTERNAL;

	public static String APPMANAGER_VERSION_NAME = "";

	public static String APPMANAGER_VERSION_BUILD;

	//Data di build dell'app manager
	public static String APPMANAGER_VERSION_BUILD_DATE;


	//Definisco l'id dell'istanza del manager
	public static String APPMANAGER_INST_ID = "";
	//Definisco il nome dell'istanza del manager
	public static String APPMANAGER_INST_NAME = "";
	public static String APPMANAGER_INST_NAME_DEFAULT = "<Non specificato>";


	//il codice di versione minimo supportato dalla passmobile
	public static int GEST_VERSION_CODE_MIN = 63200;

	//valore di default
	public static int GEST_VERSION_CODE_LAST_ACCESS_DEFAULT = 0;

	/**
	 * Starts at the default of 0 until a last access is recorded.
	 */
	public static int GEST_VERSION_CODE_LAST_ACCESS = GEST_VERSION_CODE_LAST_ACCESS_DEFAULT;

	//il codice di versione MINIMO supportato per ARTISTRU
	public static int GEST_VERSION_CODE_MIN_PER_ARTISTRU = 64500;


    //String contenente il produttore o il codice di configurazione
    public static String APP_PROD;
    public static String APP_CODE;

    public static String APP_CHK;

    //nome e versione dell'applicativo
    public static String APP_NAME;
    public static String APP_VERSION;

	//key nome dell'applicativo
	public static String        APP_NAME_N          = "Nome";
    //key versione dell'applicativo
    public static String        APP_VERSION_N       = "Versione";
    //key del produttore dell'applicazione
    public static String        APP_PROD_N          = "ProduttoreDiCreazione";
    //key del codice dell'installazione
    public static String        APP_CODE_N          = "CodiceDiCreazione";
    //key del check dell'installazione
    public static String        APP_CHK_N           = "ChkApp";


	//nome dell'app del controllo APP
	public static String CONTROLLOAPP_NAME;
	public static String CONTROLLOAPP_FILE_NAME;


    /**
     * These lists stay null until assigned at runtime.
     */
    public static ArrayList<String> SPRIX_NAME_LIST;
    public static ArrayList<String> SPRIX_FILE_NAME_LIST;
	public static ArrayList<Integer> SPRIX_FILE_ORDER_MENU;

	public static ArrayList<String> EXTSPRIX_NAME_LIST;
    public static ArrayList<String> EXTSPRIX_FILE_NAME_LIST;


    public static ArrayList<String> EXTCOLLAGE_NAME_LIST;
    public static ArrayList<String> EXTCOLLAGE_FILE_NAME_LIST;


    //static String del nome dell'applicazione corrente
    public static String CURRENT_SPRIX_NAME;
    public static String CURRENT_SPRIX_FILE_NAME;

    public static String ACTIVITY_LISTAZIE_TITLE = "Lista aziende";

    //data di ultimo aggiornamento
    public static long APP_LAST_UPD_DATA_LONG;

    //posizione del label
    public static String  PREF_LABELFORM_POSITION_TOP = "TOP";
    public static String  PREF_LABELFORM_POSITION_BOTTOM = "BOTTOM";
    public static String  PREF_LABELFORM_POSITION_RIGHT = "RIGHT";
    public static String  PREF_LABELFORM_POSITION_LEFT = "LEFT";




    //--------------------------------------------------------------------------------------------
    //costanti utili per la gestione delle preferenze
    //--------------------------------------------------------------------------------------------
        public static String PREF_APP_LAST_SYNC_DATA_DEFAULT = "00/00/0000 00:00:00";

        public static String PREF_APP_LAST_UPD_DATA_DEFAULT = "00/00/0000 00:00:00";

    //--------------------------------------------------------------------------------------------




	//--------------------------------------------------------------------------------------------
	//costanti utili per la gestione del file json inviato dai gestionali
	//--------------------------------------------------------------------------------------------
        public static String PREF_JSON_LABELFORM_POSITION_N = "desc_input";
        public static String PREF_JSON_LAST_APP_UPD_N = "ultimo_agg";
	    public static String PREF_JSON_LAST_SYNC_DATA_N = "ultima_sync";
	//--------------------------------------------------------------------------------------------



    public static String getAppName() {
        return APP_NAME;
    }

    public static String getAppChk() {
        return APP_CHK;
    }

    //restituisco la stringa composta [codice produttore padded a 6] + [codice app]
    public static String getAppCodeComplete() {

        //determino il campo padding a sinistra
        String APP_PROD_PAD = "";
        // APP_PROD must be set, or this throws. A value longer than 6 characters gets no padding
        // and is not cut. Example: APP_PROD "42", APP_CODE "X" gives "000042X". This local
        // APP_PROD_N hides the static key of the same name inside the method.
        int APP_PROD_N = APP_PROD.length();
        int APP_PROD_MAXN = 6;
        int APP_PROD_PAD_N = APP_PROD_MAXN - APP_PROD_N;
        for (int i = 0; i < APP_PROD_PAD_N; i++) {
            APP_PROD_PAD = APP_PROD_PAD + "0";
        }

        //compongo il valore del produttore e del codice app, in modo padded
        String APP_PROD_COMPLETE = APP_PROD_PAD + APP_PROD;
        String APP_CODE_COMPLETE = APP_PROD_COMPLETE + APP_CODE;

        Log.d(LOG_TAG,"App code complete: " + APP_CODE_COMPLETE);
        return APP_CODE_COMPLETE;
    }



    private static String versionNumberToString(final int versionCode) {

        // Splits the code into three-digit decimal groups with no zero padding: 1002003 gives
        // "1.2.3" and 1000005 gives "1.0.5".
        int versionMajor = versionCode / 1000000;

        int temp = versionCode % 1000000;
        int versionMinor = temp / 1000;

        int versionPatch = temp % 1000;
        return versionMajor + "." + versionMinor + "." + versionPatch;
    }

    public static String getAppVersionForUser() {
        return getAppVersionForUser(APP_VERSION);
    }

    public static String getAppVersionForUser(final String appVersion) {
        try {
            // A version that is not an integer, null included, makes parseInt throw, and the text
            // is returned unchanged.
            final int versionCode = Integer.parseInt(appVersion);
            return versionNumberToString(versionCode);
        }
        catch (Exception e){
            return appVersion;
        }
    }



    /**
     * Uses the time stored for the classes.dex entry of the installed APK, formatted with
     * Date.toString. Gives an empty string if the package is not found, the entry is missing or
     * anything throws.
     */
    public static String getApplicationInfoBuildToString(Activity activity, String packageName) {
        String applicationInfoBuild = "";
        ZipFile zf = null;

        try {
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(packageName, 0);
            String pathSourceDir = app.sourceDir;

            File app2 = new File(pathSourceDir);
            zf = new ZipFile(pathSourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            if (ze != null) {
                long linkTimeForApkToNormalDate = ze.getTime();
                applicationInfoBuild += (new Date(linkTimeForApkToNormalDate));
            }
        }
        catch (Exception e){
            //in caso di errore restituisco la stringa vuota
        }
        finally {
            GlobalUtils.closeQuietly(zf);
        }

        return applicationInfoBuild;
    }

}
