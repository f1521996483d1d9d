/*
 * Keeps one process-wide client for a JSON-over-HTTP server. It stores credentials, company and
 * app identifiers and the local folder tree of the current app, signs and posts commands through
 * postUrl and _postUrl, keys session cookies by host plus Authorization value, and writes replies
 * as files under the app's json folders. Command methods build an MSxRequest, usually call
 * preRequest first (which may send ApriAzienda) and postRequest after (which may send
 * ChiudiAzienda), and turn failures into MSxNetworkException through _handleException.
 * sincronizzaArchivio, getApp and the sprix entry points run on their own threads and report
 * progress through EventListener; callEventListener hands those calls to the UI thread and waits
 * for them. Sync helpers save each reply under getPathInDirJson and pass that file path to
 * MxRuntime, so updateAppDirs must have created the folders before any sync starts.
 */
package net.brileria.passmobile.net;

import android.app.Activity;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.system.Os;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.JsonManager;
import net.brileria.passmobile.MSxValue;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.SyncPhases;
import net.brileria.passmobile.SyncReport;
import net.brileria.passmobile.SyncRes;
import net.brileria.passmobile.SyncStep;
import net.brileria.passmobile.SyncStepContainer;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.controlloApp.controlloAppTipoOperazione;
import net.brileria.passmobile.creazioneChiaviSync.managerCreazioneChiaviSync;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.GuiHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads response streams into a cache file, a file under the app's files directory or a string,
 * and posts requests while following a limited number of redirects.
 *
 * Sends archive key lists to the server, one command per method. When syncJson is set, each
 * request is recorded as a SyncStep, and each server response is written under the archive's JSON
 * directory before local data is updated.
 *
 * Channel to the sync server: builds the JSON command for one archive, posts it, saves the
 * response JSON under the archive's folder, and then updates the local archive data from that
 * saved file.
 *
 * Runs the sync commands against the server and hands the JSON responses to MxRuntime for the
 * native inserts. When syncJson is set, every request and insert is also recorded as a SyncStep in
 * the container passed in.
 *
 * Runs the multi-phase archive sync on a worker thread and reports progress through EventListener
 * events. The cursor and database fields are shared with closeDb so it can close what
 * execQueryOnDbForARTI last opened.
 */
public class MSxChannel {
	
	// costanti per logging
	private static final String			LOG_TAG = "PM_MSxChannel";
	/**
	 * The letters match the ones logAlways switches on. Many calls below pass the same letters as
	 * literals, so a new level must also be handled in logAlways, not only added here.
	 */
	private static final char			LOG_LEVEL_D = 'd';
	private static final char			LOG_LEVEL_V = 'v';
	private static final char			LOG_LEVEL_I = 'i';
	private static final char			LOG_LEVEL_W = 'w';
	private static final char			LOG_LEVEL_E = 'e';
	private static final String			LOG_SEP = "----------";
	
	// costanti per charsets
	private static final String			CHARSET_ASCII_UPPER = "ASCII";
	private static final String			CHARSET_UTF8_UPPER = "UTF-8";
	
	public static String							contextOffline = "";
	public static String							contextOnline = "";
	
	/**
	 * Set once by createDirsOnFileSystem to the external files directory. createAppDir builds
	 * _hostDirPath under it, and getDataDirPath returns it.
	 */
	public String									_rootDirPath = ""; 					// path base di lavoro di Brileria App
	/**
	 * Filled by createAppDir from the percent-encoded host string and user name under
	 * _rootDirPath. passGetListaAziende saves its reply here, so createAppDir has to run before
	 * that command.
	 */
	public String									_hostDirPath = ""; 					// path base di lavoro per i dati (host + _utentePass)
	// Directories dell'app scompattata
	// L'app viene scompattata nella directory _appDownloadDirPath,
	// mentre _currentAppDirPath punta alla directory di quella app scompattata da utilizzare,
	// che è una delle sotto directory di _appDownloadDirPath
	public String									_appDownloadDirPath = ""; 			// path base di lavoro per i download ds file dell'app
	/**
	 * Points at the unzipped app folder. updateAppDirs sets it in the offline case;
	 * updateAppOnlineDirs sets it in the online case and blanks most of the other per-app paths
	 * below.
	 */
	public String									_currentAppDirPath = ""; 			// path di lavoro per l'app corrente
	/**
	 * Base of getPathInDirJson, so each archive reply file lives under it in a subfolder named
	 * after the lower-cased archive code. It also holds response_getvargenerali.json directly.
	 */
	public String									_currentAppJSONDirPath = ""; 		// path di lavoro per i json dei dati per l'app corrente
	/**
	 * Set equal to _currentAppJSONDirPath by updateAppDirs, so GetFile block replies land beside
	 * the archive subfolders.
	 */
	public String									_currentAppJSONAttachmentsDirPath = "";	// path di lavoro per i dati dei json per gli allegati per l'app corrente
	/**
	 * Holds the app's .db files; sincronizzaArchivio opens <this folder>/<lower-case app code>.db
	 * to list attachment paths.
	 */
	public String									_currentDatabaseDirPath = ""; 		// path di lavoro per il database per l'app corrente
	public String									_currentDatabaseTempDirPath = "";	// path per i file temporanei del database per l'app corrente
	public String									_currentDatabaseLogDirPath = "";	// path per i file di log relativi al database per l'app corrente
	/**
	 * Root for attachment files. getClientRelativePathFromGestAbsolutePath maps server paths into
	 * it, and isInAttachmentsDir checks that writes and deletes during GetFile stay inside it.
	 */
	public String									_currentAppAttachmentsDirPath = "";	// path di lavoro per gli allegati per l'app corrente
	// Cartella temporanea dell'applicazione, utilizzata per i file delle stampe
	public String									_currentAppTempDirPath = "";	// path per i file temporanei dell'app corrente
	/**
	 * Where writeSignDocumentiFirmaDir saves JPEGs when _sincronizza is true; phase 2.5 of
	 * sincronizzaArchivio uploads and deletes what it finds here.
	 */
	public String									_currentAppDocumentiFirmaDirPath = "";	// path per i documenti da firmare per l'app corrente
	/**
	 * Parent of the sprix json and temp folders; updateCurrentAppSprixDirPath sets it before those
	 * two are created from it.
	 */
	public String									_currentAppSprixDirPath = ""; 		// path di lavoro per i dati di Sprix per l'app corrente
	// Cartella dell'applicazione, utilizzata per conservare i json delle risposte putKey/NewKey/AutoKey
	public String									_currentAppSprixJSONDirPath = "";	// path di lavoro per i json di Sprix per l'app corrente
	/**
	 * Target of writeSignDocumentiFirmaDir when _sincronizza is false. It is a different "temp"
	 * folder from _currentAppTempDirPath because it sits under the sprix folder.
	 */
	public String									_currentAppSprixTempDirPath = "";	// path per i file temporanei di Sprix
	/**
	 * Created as <app>/log by updateCurrentAppLogDirPath, beside the sprix folder rather than
	 * inside it.
	 */
	public String									_currentAppLOGDirPath = "";			// path di lavoro per i dati di LOG di Brileria App
	/**
	 * Both storage paths keep their values through updateAppOnlineDirs, which does not blank them,
	 * unlike most other per-app folders.
	 */
	public String		                            _currentAppStoragePersistentDirPath = "";	// path dei file da utilizzare per la cartella Persistent_Storage
	public String		                            _currentAppStorageTemporaryDirPath = "";	// path dei file da utilizzare per la cartella Temporary_Storage

	// numero di richieste verso il server inviate durante l'esecuzione
	/**
	 * Numero da associare alla prossima richiesta.
	 */
	public int									_numRequest = 0; 			
	
	// numero di risposte dal server ricevuta durante l'esecuzione
	/**
	 * Numero associato all'ultima richiesta.
	 */
	public int									_numResponse = 0;
	
	// path per i database per l'applicazione
	public String									_databaseDirPath = ""; 				
	
	// path per i file temporanei per l'applicazione
	public String									_tempDirPath = ""; 								
	
	// path log di informazioni riguardanti l'applicazione
	public String									_logFilePath = "";	
	
	/**
	 * Indica se le richieste devono essere salvate su file per
	 * successive analisi.
	 */
	public boolean									_saveRequest = false;
	/**
	 * Indica se le risposte devono essere salvate su file per
	 * successive analisi.
	 */
	public boolean									_saveResponse = false;
	
	public boolean									_logRequest = false;
	public boolean									_logResponse = false;

	// unica istanza di dati
	public static MSxChannel 						_instance = null; 
	
	// database per salvare i cookies e i metadata sugli stessi
	private SQLiteDatabase							_db;
	
	/**
	 * Assigned together with _db by execQueryOnDbForARTI. closeDb closes both only when a cursor
	 * was ever assigned, so calling closeDb before any query does nothing.
	 */
	private SQLiteCursor							_cursor;
	
	/**
	 * True only after setDominio received a non-empty value. It selects the domain form of
	 * getPassAuth, adds the domain to the host folder in createAppDir and to the cookie key, and
	 * in _postUrl and getWebDeskSSLSocketFactory decides whether the connection's TLS setup is
	 * replaced.
	 */
	private boolean								_isLive = false;
	
	// dati di connessione
	private String									_url;
	/**
	 * Never null after setDominio: null or empty input is stored as an empty string, so
	 * createAppDir and getHostForCookie never concatenate the text "null" for it.
	 */
	private String									_dominio;
	/**
	 * Encoded as "user:password" in the first token of getPassAuth. Changing it changes the
	 * Authorization value and therefore the key under which the session cookie is stored.
	 */
	private String									_utentePass;
	/**
	 * Cleared by stop. That changes the Authorization value and the cookie key, so the stopped
	 * session's cookie is no longer sent.
	 */
	private String									_passwordPass;
	/**
	 * Used only when _isLive is false, as part of the second token of getPassAuth.
	 */
	private String									_utenteSO;
	private String									_passwordSO;
	/**
	 * Valore dell'header proprietario X-Debug-Host.
	 * Se non vuoto, viene aggiunta tale header alla richiesta con il valore
	 * specificato.
	 */
	private String									_hostMxServer;
	/**
	 * Valore dell'header proprietario X-Debug-Command.
	 * Se non vuoto, viene aggiunta tale header alla richiesta con il valore
	 * specificato.
	 */
	private String									_commandMxServer;
	/**
	 * Sent as SiglaAzienda by many commands. Lower-cased and percent-encoded, it also names the
	 * last folder in createAppDir, where a null value makes the path building fail with
	 * RuntimeException. It is also the segment getClientRelativePathFromGestAbsolutePath looks for
	 * in server paths.
	 */
	private String									_siglaAzienda;
	/**
	 * Sent as Data beside SiglaAzienda. Phase 1 of sincronizzaArchivio converts it with
	 * GlobalUtils.getDataYYYYMMDDFromDDMMYYYY before calling setVarGeneraliAzienda.
	 */
	private String									_dataAzienda;
	
	/**
	 * No method here assigns it. While it stays true, preRequest sends ApriAzienda before each
	 * command that calls preRequest and returns true, so callers skip adding SiglaAzienda and Data
	 * themselves. _passGetKeyOrCampiArchivio and FineSincArchivio test it directly.
	 */
	private boolean								_apriAzienda = true;
	/**
	 * Read only by postRequest. While false, postRequest sends nothing and the company stays open
	 * on the server session.
	 */
	private boolean								_chiudiAzienda = false;
	/**
	 * Sent as CodiceApp. sincronizzaArchivio also uses the lower-cased value as the name of the
	 * app's .db file.
	 */
	private String									_codiceApp = "";
	/**
	 * Sent as ChkApp with the app code; the GetKeyArchivio requests in _passGetKeyOrCampiArchivio
	 * leave it out.
	 */
	private String									_chkApp = "";
	/**
	 * Gates every SyncStep registration and result update. When false, step stays null, and null
	 * is what _handleException receives.
	 *
	 * When true, each local step is also recorded in the SyncStepContainer, so its result can be
	 * reported.
	 */
	private boolean								syncJson = true;
	
	/**
	 * Kept so the WebViewClient in getUrlWithWebView can run the extracted script on the same view
	 * once the page has loaded.
	 */
	WebView										_webView = null;
	String											_baseUrl = null;
	/**
	 * Set after loadUrl returns and cleared in onPageFinished right after its single evaluation,
	 * so later page loads in the same view do not run the script again.
	 */
	String											_newDocument = null;
	
	/**
	 * Static, so cookies last for the life of the process and survive a new login. Keys come from
	 * getIdForCookie: the getHostForCookie string, "/", then the full Authorization value (or its
	 * hash when loadCookie is called with useHash). Values are the raw Set-Cookie header text. The
	 * companion metadata table holds an Object[3] of Boolean, String, String under the same key.
	 */
	static private Hashtable _cookies = new Hashtable(); // chiave: host + "/" + Authorization
	//valore cookie
	static private Hashtable _cookiesMetadata = new Hashtable(); // Object[] per chiave
	// Array = isNewSession, _creationDateCookie, _lastUseDateCookie
	
	// proxy da utilizzare per collegarsi ad internet
	private static MxDBHttp						_proxy = null; 
		
	// Evento per il cambiamento dei cookies
	public interface CookieChangeListener
	{
		/**
		 * Delivered on the UI thread by callCookieChangeListener in two cases: when a reply
		 * carries a new or different Set-Cookie, and when stop ends a session, which reports an
		 * empty newCookie.
		 */
		void onCookieChange(CookieChangeEvent cookieChangeEvent);
	}
	
	/**
	 * Only one listener is kept. setCookieListener replaces any previous one, and null turns
	 * notifications off.
	 */
	private CookieChangeListener 				_cookieChangeListener = null;

	// Evento per il cambiamento del server
	public interface SrvChangeListener
	{
		/**
		 * _postUrl hands the current listener to each MSxResponse it builds; when the listener is
		 * called is up to MSxResponse.
		 */
		void onSrvChange(SrvChangeEvent srvChangeEvent);
	}
	
	/**
	 * Read when each response is created, so a listener set during a request applies from the next
	 * request on.
	 */
	private SrvChangeListener 					_srvChangeListener = null;

	// Evento per il cambiamento dell'app
	public interface AppChangeListener
	{
		void onAppChange(AppChangeEvent appChangeEvent);
	}
	
	/**
	 * Passed, like the server listener, to each MSxResponse created in _postUrl.
	 */
	private AppChangeListener 					_appChangeListener = null;
		
	// singleton
	private MSxChannel() {
	}
	
	/**
	 * When true, getUrl returns _redirectedUrl instead of _url. postUrl turns it on after a
	 * redirect. setUrl with a different URL, stop, and a redirect chain longer than postUrl allows
	 * turn it off; until then, later commands and cookie keys follow the redirected address.
	 */
	private boolean 																_useRedirectedUrl = false;

	// url relativo all'eventuale redirect
	private String 																	_redirectedUrl;
	
	private String getHostFromUrl(boolean withPort) {
		String host;
		try {
			URL url = new URL(getUrl());
			host = url.getHost();
			if (withPort && url.getPort() != -1) {
				host = host + ":" + url.getPort();
			}
		} catch (MalformedURLException e) {
			host = getUrl();
		}
		return host;
	}
	
	/**
	 * Only a changed URL clears the redirect, so calling it again with the same value keeps
	 * requests going to the redirected address. A null url throws NullPointerException from
	 * equals.
	 */
	public void setUrl(String url) {
		if (!url.equals(_url)) {
			_url = url;
			resetRedirectedUrl();
		}
	}
	
	// Ritorna l'url da utilizzare: url specificato oppure l'url relativo all'eventuale redirect
	private String getUrl() {
		return _useRedirectedUrl ? _redirectedUrl : _url;
	}
	
	private void resetRedirectedUrl() {
		_useRedirectedUrl = false;
		_redirectedUrl = null;
	}
	
	private void setRedirectedUrl(String url) {
		_useRedirectedUrl = true;
		_redirectedUrl = url;
	}
	
	public String getPassUserAgent() {
		return GlobalUtils.getClientInfoForHTTPServer();
	}
	
	/**
	 * Builds the Authorization value, which is also signed in _postUrl and used in the cookie key.
	 * Each pair goes through MxDBBase64.encode as "user:password". Live mode appends " Dominio="
	 * and the domain after the first token; otherwise a second token with the SO pair follows
	 * after a space. A null field is concatenated as the text "null".
	 */
	public String getPassAuth() {
		if (_isLive) {
			return "Brileria " + MxDBBase64.encode(_utentePass + ":" + _passwordPass) + " Dominio=" + _dominio;
		}
		return "Brileria " + MxDBBase64.encode(_utentePass + ":" + _passwordPass) + " "
				+ MxDBBase64.encode(_utenteSO + ":" + _passwordSO);
	}
	
	public String getSiglaAzienda() {
		return _siglaAzienda;
	}
	
	public void setSiglaAzienda(String siglaAzienda) {
		_siglaAzienda = siglaAzienda;
	}
	
	public String getDataAzienda() {
		return _dataAzienda;
	}
	
	public void setDataAzienda(String dataAzienda) {
		_dataAzienda = dataAzienda;
	}
	
	public String getCodiceApp() {
		return _codiceApp;
	}
	
	public void setCodiceApp(String codiceApp) {
		_codiceApp = codiceApp;
	}
	
	public String getChkApp() {
		return _chkApp;
	}
	
	public void setChkApp(String chkApp) {
		_chkApp = chkApp;
	}
	
	/**
	 * Any non-empty string, even one made only of spaces, counts as a domain and switches on live
	 * mode.
	 */
	public void setDominio(String dominio) {
		if (dominio != null && !dominio.equals("")) {
			_isLive = true;
			_dominio = dominio;
		} else {
			_isLive = false;
			_dominio = "";
		}
	}
	
	public void setUtentePass(String utentePass) {
		_utentePass = utentePass;
	}
	
	public void setPasswordPass(String passwordPass) {
		_passwordPass = passwordPass;
	}
	
	public void setUtenteSO(String utenteSO) {
		_utenteSO = utenteSO;
	}
	
	public void setPasswordSO(String passwordSO) {
		_passwordSO = passwordSO;
	}
	
	/**
	 * Accepts a value only if it is non-null, non-empty and not a lone ":"; anything else becomes
	 * an empty string, which _postUrl, createAppDir and getHostForCookie treat as no debug host. A
	 * non-empty value is sent as X-Debug-Host and also becomes a folder level and part of the
	 * cookie key.
	 */
	public void setServerMx(String serverMx) {
		if (serverMx != null && !serverMx.equals("") && !serverMx.equals(":")) {
			_hostMxServer = serverMx;
		} else {
			_hostMxServer = "";
		}
	}
	
	/**
	 * Same normalisation for the X-Debug-Command header: null or empty is stored as "", and
	 * _postUrl then leaves the header out.
	 */
	public void setCommandMx(String commandMx) {
		if (commandMx != null && !commandMx.equals("")) {
			_commandMxServer = commandMx;
		} else {
			_commandMxServer = "";
		}
	}
		
	/**
	 * Lazily creates the singleton and points the base folders at the main activity's external
	 * files directory. The first call deletes what is left in the temp folder from a previous run;
	 * later calls return the same object without touching folders.
	 */
	public static MSxChannel getInstance() {		
		if (_instance == null) {
			_instance = new MSxChannel();
			boolean deleteFilesInTempDir = true;
			String dirPath = AppManager.getInstance().getMainActivity().getExternalFilesDir(null).getAbsolutePath();
			String oldDirPath = "";
			Log.e(LOG_TAG, "Impostazione directory root: " + oldDirPath + " -> " + dirPath);

			_instance.createDirsOnFileSystem(dirPath, deleteFilesInTempDir);
		}
		
		return _instance;
	}

	public String getDataDirPath() {
		return _rootDirPath;
	}
	
	/**
	 * Uses mkdir, so pathRadice's parent must already exist. Success is judged on the root and
	 * temp folders only; the database path is assigned either way. Example: "/x/files" gives temp
	 * "/x/files/temp", database "/x/files/database" and log "/x/files/passmobile.log". It writes
	 * through _instance, which getInstance has already assigned before calling it.
	 */
	public void createDirsOnFileSystem(String pathRadice, boolean deleteFilesInTempDir) {		
		String pathTemp = pathRadice + File.separator + "temp";
		String pathDatabases = pathRadice + File.separator + "database";

		File fRadice = new File(pathRadice);
		File fTemp = new File(pathTemp);
		File fDatabases = new File(pathDatabases);
		
		fRadice.mkdir();
		fTemp.mkdir();
		fDatabases.mkdir();
		
		if (fRadice.exists() && fTemp.exists()){
			_instance._rootDirPath = pathRadice;
			_instance._tempDirPath = pathRadice + File.separator + "temp" ;
			_instance._databaseDirPath = pathRadice + File.separator + "database" ;
			_instance._logFilePath = pathRadice + File.separator + "passmobile.log" ;
		
			if(deleteFilesInTempDir) MFileHandler.deleteFilesInDirectory(fTemp, true);
		} 		
		else {
			throw new RuntimeException("Cartella dati '" + pathRadice + "' non creata");
		}
	}
	
	/**
	 * Saves the bitmap as a JPEG at quality 100, replacing any file of the same name. With
	 * _sincronizza true the file goes to the documents-to-sign folder and the result is the last
	 * two path parts: ".../<folder>/a.jpg" returns "<folder>/a.jpg", a path relative to the app
	 * folder. Otherwise it goes to the sprix temp folder and only newFileName is returned. Stream
	 * failures throw IOException.
	 */
	public String writeSignDocumentiFirmaDir(Bitmap bitmap, String newFileName, boolean _sincronizza) throws IOException {
		
		File newFile = null;
		
		if(_sincronizza)
			newFile = new File(_currentAppDocumentiFirmaDirPath, newFileName);
		else
			newFile = new File(_currentAppSprixTempDirPath, newFileName);
		   
		if (newFile.exists()) 
			newFile.delete();
		
	    FileOutputStream out = new FileOutputStream(newFile);
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);		
	       
	    out.flush();
	    out.close();
	    // Splits on File.separator, which is "/" on Android, so the regular expression given to
	    // split is a plain slash.
	    String[] elementiPath = newFile.getAbsolutePath().split(File.separator);
	    
	    String pathToReturn = "";
	        
	    if(_sincronizza)
	    {
	    	pathToReturn = elementiPath[elementiPath.length - 2];
		    pathToReturn += File.separator;
		    pathToReturn += elementiPath[elementiPath.length - 1];
	    }
	    else
	    	pathToReturn = newFileName;
	    
	    return(pathToReturn);
	}
	
	/**
	 * Does nothing when the folder does not exist yet, for example before updateAppDirs has run.
	 */
	public void deleteFilesDocumentiFirma() {
		File Dir = new File(_currentAppDocumentiFirmaDirPath);
		
		if (Dir.exists()) 
			MFileHandler.deleteFilesInDirectory(Dir, true);
	}
	
	/**
	 * Returns null, not an empty list, when the folder does not exist; phase 2.5 of
	 * sincronizzaArchivio checks for both. The extension is taken from the last dot in the
	 * absolute path and compared case-sensitively with ".jpg", so the PDF that sendFileSign sends
	 * alongside each image is not listed separately.
	 */
	public List<String> getFilesDocumentiFirma() {
		
		List<String> listPath = new ArrayList<String>();
		
		File Dir = new File(_currentAppDocumentiFirmaDirPath);
		
		if (Dir.exists()) 
		{
			File[] files = Dir.listFiles();
			for(int i=0; i < files.length;i++)
			{
				//se l'estensione è .jpg è sicuramente un file dei documenti da inserire nella firma
				String strTest = files[i].getAbsolutePath().substring(files[i].getAbsolutePath().lastIndexOf("."));
				if(strTest.compareTo(".jpg") == 0)
				{
					listPath.add(files[i].getAbsolutePath());			
				}
			}
		}
		else
			listPath = null;
				
		return(listPath);
	}
	
	/**
	 * Encodes with the named charset first, so an unknown charset throws
	 * UnsupportedEncodingException before any file is created. _postUrl uses it to dump numbered
	 * request and response files when _saveRequest or _saveResponse is set.
	 */
	public String writeStringToFileInTempDir(String fileContent, String charset, String fileName) throws IOException {
		byte[] fileContentByteArray = fileContent.getBytes(charset);
		
		return writeByteArrayToFileInTempDir(fileContentByteArray, fileName);
	}
	
	public String writeByteArrayToFileInTempDir(byte[] fileContent, String fileName) throws IOException {
		return writeByteArrayToFileInDir(fileContent, fileName, _tempDirPath);			
	}

	/**
	 * Calls createAppDir(false) first, so _appDownloadDirPath is recomputed from the current URL,
	 * domain, debug host, user and company before the write. _saveAndUnzipApp relies on this to
	 * place the downloaded zip.
	 */
	public String writeByteArrayToFileInAppDir(byte[] fileContent, String fileName) throws IOException {
		createAppDir(false);
		return writeByteArrayToFileInDir(fileContent, fileName, _appDownloadDirPath);
	}
	
	public String writeByteArrayToFileInCurrentAppTempDir(byte[] fileContent, String fileName) throws IOException {
		createAppDir(false);
		return writeByteArrayToFileInDir(fileContent, fileName, _currentAppTempDirPath);
	}
	
	public String createAppDir(boolean deleteFilesInDirectory) {
		String logDirPath = "";
		
		try {
			URL url = new URL(_url);
			String host =  url.getProtocol() + "://" + url.getHost();
			
			if (url.getPort() != -1) {
				host += ":" + url.getPort();
			}
			
			if (_isLive) { // set path directory live
				host += "/" + _dominio;
			}
			
			if(_hostMxServer != null && _hostMxServer.length() > 0) {
				host += "/" + _hostMxServer;
			}
			
			_hostDirPath = _rootDirPath + File.separator + AppManager.percentEncode(host.toLowerCase(), "utf-8", true) + File.separator + AppManager.percentEncode(_utentePass.toLowerCase(), "utf-8", true);
			
			// impostazione directory per la specifica azienda dell'utente pass
			logDirPath = _hostDirPath + File.separator + AppManager.percentEncode(_siglaAzienda.toLowerCase(), "utf-8", true);
			_appDownloadDirPath = logDirPath;
		}
		catch (Exception ex) {
			throw new RuntimeException("Impossibile creare stringa percorso: " + logDirPath);
		}
		
		File logDir = new File(logDirPath);
		// mkdirs creates missing parents too, unlike the single-level mkdir used elsewhere. The
		// check that follows catches the case where a plain file occupies the path.
		logDir.mkdirs(); // in caso non esista lo crea
		
		if (!logDir.exists() || !logDir.isDirectory()) {
			throw new RuntimeException("Impossibile creare percorso: " + logDir);
		}
		
		if(deleteFilesInDirectory) MFileHandler.deleteFilesInDirectory(logDir, true);
		
		return _appDownloadDirPath;
	}
	
	/**
	 * Overwrites dirPath/fileName and returns that path; the folder must already exist. Bytes are
	 * copied one read() at a time through buffered streams. On IOException both streams are closed
	 * and the original exception is rethrown. Most reply files, from GetArchivio to the key
	 * commands, are written here after getBytes("utf-8").
	 */
	public String writeByteArrayToFileInDir(byte[] fileContent, String fileName, String dirPath) throws IOException {

		BufferedInputStream srcStream = null;
		BufferedOutputStream destStream = null;

		try {
			srcStream = new BufferedInputStream(new ByteArrayInputStream(fileContent));
			String dest = dirPath + File.separator + fileName;
			destStream = new BufferedOutputStream(new FileOutputStream(dest, false));
			
			int b = 0;
			while ((b = srcStream.read()) != -1) {
				destStream.write(b);
			}

			srcStream.close();
			destStream.close();
		
			return dest;
		} catch (IOException e) {
			if (srcStream != null) {
				srcStream.close();
			}
			if (destStream != null) {
				destStream.close();
			}
			
			throw e;
		}
	}

		
	/**
	 * Writes through FileWriter, so characters are encoded with the platform default charset
	 * (UTF-8 on Android) rather than an explicit one. oneWrite is a constant true, so the text is
	 * written in one call. _passGetKeyOrCampiArchivio saves its block replies through this method.
	 */
	public String writeStringToFileInDir(String fileContent, String fileName, String dirPath) throws IOException {
		BufferedWriter destWriter = null;
		
		boolean oneWrite = true; // evitare doppio ciclo

		try {
			String dest = dirPath + File.separator + fileName;
			destWriter = new BufferedWriter(new FileWriter(dest, false));
			
			if(oneWrite)
				destWriter.write(fileContent);
			else
			{
				for(int i = 0; i < fileContent.length(); i++) {
					char ch = fileContent.charAt(i);
					destWriter.write(ch);
				} 
			}
			destWriter.close();
		
			return dest;
		} catch (IOException e) {
			if (destWriter != null) {
				destWriter.close();
			}
			
			throw e;
		}
		
	}
	
	/**
	 * Casts each char to a byte and keeps only its low 8 bits: "é" (U+00E9) is written as 0xE9,
	 * while "€" (U+20AC) becomes 0xAC.
	 */
	public String writeStringToFileInDirOld(String fileContent, String fileName, String dirPath) throws IOException {
		BufferedOutputStream destStream = null;

		try {
			String dest = dirPath + File.separator + fileName;
			destStream = new BufferedOutputStream(new FileOutputStream(dest, false));
			
			for(int i = 0; i < fileContent.length(); i++) {
				char ch = fileContent.charAt(i);
				int b = (byte) ch;
				destStream.write(b);
			}
			
			destStream.close();
		
			return dest;
		} catch (IOException e) {
			if (destStream != null) {
				destStream.close();
			}
			
			throw e;
		} 
	}
	
	public interface EventListener 
	{
		/**
		 * The listener receives the same Event object that callEventListener returns, so it can
		 * answer the caller through result or isConsumed. sincronizzaArchivio stops its archive
		 * loop when isConsumed is set in reply to ERROR_SYNC_SINGLE_ARCH.
		 */
		abstract void onEvent(final String eventName, final Event event);
	}	
	
	/**
	 * Dispatches to each listener in list order, choosing per listener between the blocking
	 * hand-off to the UI thread and a direct call. A null list is ignored. The returned Event
	 * objects are discarded, so listeners reached this way cannot stop the caller through
	 * isConsumed.
	 */
	private void callEventListeners(List<EventListener> listeners, String eventName, Object object, Object result)
	{					
		if (listeners != null) {			
			for(EventListener listener : listeners) {
				if(Thread.currentThread() != Looper.getMainLooper().getThread())
					callEventListenerNotUiThread(listener, eventName, object, result);
				else
					callEventListenerUiThread(listener, eventName, object, result);
			}			
		}		
	}
	
	/**
	 * Returns the Event after the listener has run, on either path, so callers may read
	 * isConsumed. From a worker thread this blocks until the UI thread has finished onEvent; on
	 * the UI thread it runs the listener in place, so the thread never waits on itself.
	 */
	public Event callEventListener(EventListener listener, String eventName, Object object, Object result)
	{		
		if(Thread.currentThread() != Looper.getMainLooper().getThread())
			return callEventListenerNotUiThread(listener, eventName, object, result);
		else
			return callEventListenerUiThread(listener, eventName, object, result);
	}
	
	/**
	 * Posts the listener to the UI thread of GuiHandler's inner app activity and waits on the
	 * event's monitor. The worker holds that monitor from before runOnUiThread until wait()
	 * releases it, and the Runnable must take the same monitor to notify, so the notify cannot
	 * arrive before the wait and be lost. Each branch of the Runnable, including a null listener
	 * and an exception from onEvent, ends with notify. Any exception here, including
	 * InterruptedException, is rethrown as RuntimeException.
	 */
	private Event callEventListenerNotUiThread(final EventListener listener, final String eventName, final Object object, final Object result)
	{		
		try 
		{						
			log(LOG_LEVEL_D, LOG_TAG, "callEventListener: " + eventName);	
			final Event event = new Event();
			event.eventName = eventName;	
			event.object = object;
			event.result = result;		
			
			// l'evento viene eseguito sul thread UI e il thread corrente attende la sua conclusione
			synchronized (event) {
				GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{									
						if (listener != null) 
						{							
							try 
							{					
								listener.onEvent(eventName, event);								
								synchronized (event)
								{
									event.notify();									
								}					
							} 
							catch (Exception ex) 
							{							
								log(LOG_LEVEL_E, LOG_TAG, "callEventListener Eccezione durante evento: " + event);							
								log(LOG_LEVEL_E, LOG_TAG, "callEventListener Eccezione: " + android.util.Log.getStackTraceString(ex));							
								synchronized (event)
								{
									event.notify();									
								}
							}
						}
						else
						{
							synchronized (event)
							{
								event.notify();
							}
						}
					}
				});
				
				// wait() releases the monitor taken above, which lets the UI-thread Runnable enter
				// its synchronized block and call notify.
				event.wait();
			}			
			
			return event;
		} 
		catch (Exception ex) 
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Runs the listener on the current thread. Exceptions from onEvent are logged and swallowed,
	 * so the caller still gets the Event back and the sync goes on.
	 */
	public Event callEventListenerUiThread(final EventListener listener, String eventName, Object object, Object result)
	{		
		try 
		{										
			log(LOG_LEVEL_D, LOG_TAG, "callEventListener: " + eventName);						
			Event event = new Event();
			event.eventName = eventName;	
			event.object = object;
			event.result = result;	
			
			if (listener != null) 
			{							
				try 
				{					
					listener.onEvent(eventName, event);					
				} 
				catch (Exception ex) 
				{							
					log(LOG_LEVEL_E, LOG_TAG, "callEventListener Eccezione durante evento: " + event);							
					log(LOG_LEVEL_E, LOG_TAG, "callEventListener Eccezione: " + android.util.Log.getStackTraceString(ex));
				}
			}	
	
			return event;
		} 
		catch (Exception ex) 
		{
			throw new RuntimeException(ex);
		}
	}
    
    /**
     * Holder filled by getWebDeskSSLSocketFactory. All fields stay null in live mode or when the
     * setup throws, because they are only assigned at the end of its try block.
     */
    public class SSLSocketCustomization {
    	public SSLContext sslContext;
    	public HostnameVerifier hostnameVerifier;
    	public HostnameVerifier defaultHostnameVerifier;
    	public SSLSocketFactory sslSocketFactory;
    	public X509TrustManager x509TrustManager;
    }
    
    public SSLSocketCustomization getWebDeskSSLSocketFactory() {
    	SSLSocketCustomization cust = new SSLSocketCustomization();
    	
    	if(!(_isLive)) // Settato solo nel caso di non live
    	{
	    	try {
	    		// crea ssl context
	            SSLContext context_ssl = SSLContext.getInstance("TLS");
	
	            // crea trust manager x509
	            final X509TrustManager trustManager_x509 = new MTrustManager();
	
	            // inizializza ssl context
	            context_ssl.init(null, new TrustManager[] { trustManager_x509 }, null);
	
	            SSLSocketFactory sf = context_ssl.getSocketFactory(); 
	                			     			
	            MSSLSocketFactory m_sf = new MSSLSocketFactory(sf, new HandshakeCompletedListener() {
	        	    	@Override
	        	    	public void handshakeCompleted(HandshakeCompletedEvent event) {
	        	    		SSLSession session = event.getSession();
	        	    		String protocol = session.getProtocol();
	        	    		String cipherSuite = session.getCipherSuite();
	
	        	    		log(LOG_LEVEL_D, LOG_TAG, "SSL Protocol after handshake: " + protocol);
	        	    		log(LOG_LEVEL_D, LOG_TAG, "SSL Cipher suite after handshake: " + cipherSuite);
	        	    	}
	        		}
	            );
	            
	            // imposta hostname verifier: la discrepanza tra host e CN viene solo registrata, la connessione viene accettata
	            HostnameVerifier hv = new HostnameVerifier() {
	        		@Override
	        		public boolean verify(String hostname, SSLSession session) {
						boolean verified = false;
						try {
							String commonName = "CN=" + hostname;
							String name = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectX500Principal().getName();
							if(commonName.equals(name)) {
								log(LOG_LEVEL_D, LOG_TAG, "Verify: HostName " + commonName + " VS CommonName " + name);
							}
							else {
								logAlways(LOG_LEVEL_E, LOG_TAG, "Verify: HostName " + commonName + " VS CommonName " + name);
							}
							verified = true;
						}
						catch (Exception ex) {
							logAlways(LOG_LEVEL_E, LOG_TAG, android.util.Log.getStackTraceString(ex));
							verified = false;
						}
						return verified;
	        		}
	        	};
	        	
	        	HostnameVerifier dhv = HttpsURLConnection.getDefaultHostnameVerifier();
	        	
	            cust.sslSocketFactory = m_sf;
	            cust.x509TrustManager = trustManager_x509;
	            cust.sslContext = context_ssl;
	            cust.hostnameVerifier = hv;
	            cust.defaultHostnameVerifier = dhv;
	    	}
	    	catch (Exception ex) {
	    	}
    	}
    	
    	return cust;
    }
    
    public String getWebSocketUrl() {
    	String urlWebDesk = "";
    	
		try {
			URL url = new URL(_url);
			
			String protocol = "";

			if (url.getProtocol().equals("http")) {
				protocol = "ws";
			} else if (url.getProtocol().equals("https")) {
				protocol = "wss";
			}
		
	        urlWebDesk = protocol + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "") + "/webdesk/wd";
	      
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
        
        return urlWebDesk;  	
    }
    
    // accetta qualsiasi certificato del server, limitandosi a registrarlo nel log
    public class MTrustManager implements X509TrustManager{
    	private static final String LOG_TAG = "PM_MTrustManager";

		private void log(String message) {
			if (Preferences.getInstance().getLogEnabled()) {
				MSxChannel.log(LOG_LEVEL_D, LOG_TAG, message);
			}
		}
    	
		@Override
		public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] cert, String authType)
				throws CertificateException {
			log("AuthType: " + authType);
			for (int i = 0; i < cert.length; i++) {
				X509Certificate cert_item = cert[i];
				log("Certificate: " + (i + 1));
				log(cert[i].toString());
				String name = cert_item.getSubjectX500Principal().getName();
				log("Subject Name: " + name);
			}
		}	
    }    

    /**
     * @param contentType type of content that originates this stream
     * @param contentEncoding if not null the stream is read as UTF-8, otherwise as ASCII
     * @param contentLength expected content size (not checked here)
     * @param response response to read contents into
     * @param request request given to response for internal operations
     */
   public void readInputStream(final InputStream inputStream, final String contentType, final String contentEncoding, final int contentLength, MSxResponse response, MSxRequest request) throws IOException, UnsupportedEncodingException {
        String encoding;
        if(contentEncoding != null) {
            encoding = "UTF-8";
        }
        else {
            encoding = "ASCII";
        }
        Reader inputStreamReader = new InputStreamReader(inputStream, encoding);
        log('d', "PM_MSxChannel", "InputStream: " + inputStream.getClass());
        log('d', "PM_MSxChannel", "InputStreamReader: " + inputStreamReader.getClass());
        boolean useBufferedReader = true;
        if (useBufferedReader) {
            // Wrap in a BufferedReader
            inputStreamReader = new BufferedReader(inputStreamReader);
            log('d', "PM_MSxChannel", "BufferedReader: " + inputStreamReader.getClass());
        }
        long tsBefore = System.currentTimeMillis();
        // Every call writes to the same response.json, in the current app temp folder when that
        // folder exists and otherwise in the global temp folder. Each reply therefore replaces the
        // previous one, so anything needed after the next request must be parsed or copied first,
        // as passGetFile does.
        String cacheFileName = "response.json";
        // The cache file goes to the current app temp dir if it exists, otherwise to the generic temp dir
        if (_currentAppTempDirPath.length() > 0 && new File(_currentAppTempDirPath).exists())
            cacheFileName = _currentAppTempDirPath + File.separator + cacheFileName;
        else
            cacheFileName = _tempDirPath + File.separator + cacheFileName;
        Date tsBeginRead = new Date();
        Date tsFirstByte = null;
        // FileWriter encodes with the platform default charset, so the cached text is re-encoded
        // after being decoded with the charset chosen above.
        BufferedWriter cacheFileWriter = new BufferedWriter(new FileWriter(new File(cacheFileName)));
        int c;
        int numBytesRead = 0;
        //
        boolean firstByteOfReply = true;
        // readWithBuffer is a constant true, so the reply is read in 8192-char chunks.
        // numBytesRead therefore counts chars, not bytes, and the logged speed is chars per
        // second.
        boolean readWithBuffer = true;
        if (readWithBuffer) {
            char[] cbuf = new char[8192];
            while ((c = inputStreamReader.read(cbuf)) != -1) {
                if (firstByteOfReply) {
                    tsFirstByte = new Date(); // Needed to measure response time
                    firstByteOfReply = false;
                }
                cacheFileWriter.write(cbuf, 0, c);
                numBytesRead += c;
            }
        } else {
            while ((c = inputStreamReader.read()) != -1) {
                if (firstByteOfReply) {
                    tsFirstByte = new Date(); // Needed to measure response time
                    firstByteOfReply = false;
                }
                cacheFileWriter.write((char) c);
                numBytesRead++;
            }
        }
        cacheFileWriter.close();
        inputStreamReader.close();
        Date now_jpm = new Date();
        if (tsFirstByte != null)
            Log.d("PM_MSxChannel", "Tempo di risposta dalla rete: " + (tsFirstByte.getTime() - tsBeginRead.getTime()) + " ms");
        Log.d("PM_MSxChannel", "Tempo di lettura dalla rete: " + (now_jpm.getTime() - tsBeginRead.getTime()) + " ms");
        long tsAfter_jpm = System.currentTimeMillis();
        // If the read completes within one millisecond, diffTime is 0.0. Then 500 chars give
        // Infinity, which the int cast turns into Integer.MAX_VALUE, while 0 chars give NaN, which
        // casts to 0. These values are only logged.
        double diffTime_jpm = (tsAfter_jpm - tsBefore) / 1000.0; // Calculate time in seconds
        double trasferSpeed_jpm = numBytesRead / diffTime_jpm; // Calculate transfer speed in char/s
        int trasferSpeedRounded_jpm = (int) trasferSpeed_jpm; // Round trasfer speed
        logAlways('d', "PM_MSxChannel", "Velocità di lettura dalla rete: " +
                numBytesRead + " char" + " in " + diffTime_jpm + " s" +
                " => " + trasferSpeedRounded_jpm + " char/s");
        //
        response.setContentFile(cacheFileName, contentType, contentEncoding, request);
    }

    /**
     * Copies the stream byte by byte into fileName and returns null rather than the path. The
     * input stream is left open for the caller.
     */
    public String readInputStreamAsFile(InputStream inputStream, String contentEncoding, int contentLength, String fileName) throws IOException, UnsupportedEncodingException {
        int c;
        File objFileName = null;
        OutputStream objOutputStream = null;
        BufferedOutputStream objBufferedOutputStream = null;
        InputStream objInputStream = inputStream;
        // Wrap in a BufferedInputStream
        BufferedInputStream objBufferedInputStream = new BufferedInputStream(objInputStream);
        // Create output file and associated output stream
        objFileName = new File(fileName);
        objOutputStream = new FileOutputStream(objFileName);
        // Wrap in a BufferedOutputStream
        objBufferedOutputStream = new BufferedOutputStream(objOutputStream);
        // Copy the input stream to the file
        while ((c = objBufferedInputStream.read()) != -1) {
            objBufferedOutputStream.write(c); // on file
        }
        objBufferedOutputStream.flush();
        objBufferedOutputStream.close();
        return null;
    }

    /**
     * Sizes the buffer from available() and does a single read(), so it relies on available()
     * reporting the full length. On IOException it prints the stack trace and returns null.
     */
    public String loadJSONFromAsset(InputStream inputStream, String encoding) {
        String json = null;
        try {
            // Get the file information.
            int fileSize = inputStream.available();
            // Create buffer for file.
            byte[] buffer = new byte[fileSize];
            // Read file as string.
            inputStream.read(buffer);
            // Close resource.
            inputStream.close();
            // Create string object from buffer.
            json = new String(buffer, encoding);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Reads char by char into a StringBuilder and closes the stream. Callers pass "utf-8" or the
     * response charset, so any non-null value selects UTF-8 and null falls back to ASCII. Timing
     * is logged with logAlways, so these lines appear even with logging off, and contentLength is
     * not used. Many sync helpers load native JSON files through it, passing -1.
     */
    public String readInputStreamAsString(final InputStream inputStream, final String contentEncoding, final int contentLength) throws IOException, UnsupportedEncodingException {
        String encoding;
        if(contentEncoding != null) {
            encoding = "UTF-8";
        }
        else {
            encoding = "ASCII";
        }
        Reader inputStreamReader = new InputStreamReader(inputStream, encoding);
        logAlways('d', "PM_MSxChannel", "InputStream: " + inputStream.getClass());
        logAlways('d', "PM_MSxChannel", "InputStreamReader: " + inputStreamReader.getClass());
        boolean useBufferedReader = true;
        if (useBufferedReader) {
            // Wrap in a BufferedReader
            inputStreamReader = new BufferedReader(inputStreamReader);
            logAlways('d', "PM_MSxChannel", "BufferedReader: " + inputStreamReader.getClass());
        }
        long tsBefore = System.currentTimeMillis();
        StringBuilder objStringBuilder = new StringBuilder();
        int c;
        int numBytesRead = 0;
        while ((c = inputStreamReader.read()) != -1) {
            objStringBuilder.append((char) c);
            numBytesRead += 1;
        }
        inputStreamReader.close();
        long tsAfter_jpm = System.currentTimeMillis();
        double diffTime_jpm = (tsAfter_jpm - tsBefore) / 1000.0; // Calculate time in seconds
        double trasferSpeed_jpm = numBytesRead / diffTime_jpm; // Calculate transfer speed in char/s
        int trasferSpeedRounded_jpm = (int) trasferSpeed_jpm; // Round trasfer speed
        logAlways('d', "PM_MSxChannel", "Tempo di lettura dalla rete in memoria: " +
                numBytesRead + " char" + " in " + diffTime_jpm + " s" +
                " => " + trasferSpeedRounded_jpm + " char/s");
        //
        String textFromFile = objStringBuilder.toString();
        return textFromFile;
    }

    /**
     * Writes into the app's internal files folder from MGlobal's context, under filePath, which
     * getUrl takes from the last URL segment; both streams are closed here. The length check only
     * logs, and a chunked reply reports -1, so it always shows as a mismatch. diffTime is in whole
     * seconds by integer division, so a transfer under one second skips the speed line instead of
     * dividing by zero.
     */
    public File readInputStreamAsFile(
            final InputStream inputStream,
            final String contentEncoding,
            final String filePath, // file name inside the app's files directory
            final int contentLength // only compared with the written length and logged
    ) throws IOException, UnsupportedEncodingException {
        File processedPath = null;
        int c;
        OutputStream outputStream;
        BufferedOutputStream objBufferedOutputStream;
        //
        processedPath = new File(MGlobal.getContext().getFilesDir().getAbsolutePath() + File.separator + filePath);
        // Create output file and associated output stream
        outputStream = new FileOutputStream(processedPath);
        // Wrap input and output stream in a BufferedInputStream and BufferedOutputStream
        BufferedInputStream objBufferedInputStream = new BufferedInputStream(inputStream);
        objBufferedOutputStream = new BufferedOutputStream(outputStream);
        // Analyze timings
        long tsBefore = System.currentTimeMillis();
        int numBytesRead = 0;
        // Copy the input stream to the file
        while ((c = objBufferedInputStream.read()) != -1) {
            objBufferedOutputStream.write(c); // on file
            numBytesRead++;
        }
        objBufferedOutputStream.flush();
        objBufferedInputStream.close();
        objBufferedOutputStream.close();
        // debug: check length
        log('d', "PM_MSxChannel", "Conteggio byte: " + numBytesRead);
        long biffileSize = processedPath.length();
        if (biffileSize != contentLength) {
            long diffLength = contentLength - biffileSize;
            log('w', "PM_MSxChannel","Lunghezza file diversa dal previsto: " + biffileSize + " != " + contentLength + " (diff: " + diffLength + ")");
        } else {
            log('w', "PM_MSxChannel","Lunghezza file uguale al previsto: " + biffileSize);
        }
        // Analyze timings
        long tsAfter = System.currentTimeMillis();
        long diffTime = (tsAfter - tsBefore) / 1000;
        log('d', "PM_MSxChannel", "Tempo di trasferimento (in secondi) su file: " + diffTime);
        log('d', "PM_MSxChannel", "Dati trasferiti (in byte): " + biffileSize);
        if (diffTime > 0) {
            log('d', "PM_MSxChannel", "Velocità di trasferimento (in byte/secondo): " + biffileSize / diffTime);
        }
        return processedPath;
    }

    public void sendJsonString(String urlString, MSxRequest request) {
        _sendJsonString(request.getHeaderString(), request.getJsonString());
    }

    private void _sendJsonString(String headerString, String requestString) {
    }

    /**
     * The command methods send through here. The body is the request's JSON, the content type is
     * fixed to JSON in UTF-8, and the call goes through postUrl for the signed headers and
     * redirect handling. urlString is usually getUrl(), so it already points at a redirected
     * address when one is active.
     */
    public MSxResponse postJsonString(String urlString, MSxRequest request) {
        return postUrl(urlString, "application/json; charset=utf-8", request.getJsonString(), request);
    }

    public MSxResponse postJsonFile(String urlString, String filePath) {
        return null;
    }

    public MSxResponse postUrl(String urlString, String contentType, String jsonString, MSxRequest request) {
        // Defaults: inBrileria true, no submit and an empty file name to submit.
        return MSxChannel.getInstance().postUrl(urlString, contentType, jsonString, true, false, "", request);
    }

    /**
     * Sends once, then resends while the reply reports an HTTP redirect, allowing MAX_REDIRECTS
     * (2) follow-ups. Trace: a redirect on the first send sets the redirected URL and retries; a
     * redirect on the second retries again; a redirect on the third makes numRedirections 3,
     * resets the redirect state and ends the loop, returning that redirect reply. The same request
     * object and body are sent each time. A redirect that leads to a final reply stays in effect
     * for later calls through getUrl.
     */
    public MSxResponse postUrl(String urlString, String contentType, String jsonString, boolean inBrileria, boolean isSubmit, String fileNameToSubmit, MSxRequest request) {
        int MAX_REDIRECTS = 2;
        boolean firstTime = true;
        boolean mustRedirect = false;
        int numRedirections = 0;
        MSxResponse response = null;
        List<MSxRequest> httpRequests = new ArrayList<MSxRequest>();
        List<MSxResponse> httpResponses = new ArrayList<MSxResponse>();
        while (firstTime || mustRedirect && numRedirections <= MAX_REDIRECTS) {
                httpRequests.add(request);
                response = _postUrl(urlString, contentType, jsonString, inBrileria, isSubmit, fileNameToSubmit, request);
                httpResponses.add(response);
                firstTime = false;
                if(response.isHttpRedirected()) {
                    mustRedirect = true;
                    numRedirections += 1;
                    log('w', "PM_MSxChannel",
                            "Ridirezione " + numRedirections + ": " +
                            response.getHTTPResponseCode() +
                            " '" + response.getHTTPResponseMessage() + "' " +
                            response.getHttpRequestHeaderHost() +
                            " -> " + response.getHttpResponseRedirectedUrl());
                    if(numRedirections <= MAX_REDIRECTS) {
                        setRedirectedUrl(response.getHttpResponseRedirectedUrl());
                        urlString = getUrl();
                    }
                    else {
                        resetRedirectedUrl();
                    }
                }
                else {
                    mustRedirect = false;
                }
        }
        return response;
    }

    /**
     * Posts to the given URL with no content type, body or request.
     * @param urlString URL to use
     * @return the response of the post
     */
    public MSxResponse postUrlOnline(String urlString) {
        // With an empty body _postUrl never calls setRequestMethod("POST"), so the connection
        // keeps HttpURLConnection's default GET. With a null request, readInputStream still stores
        // the reply in the response.
        MSxResponse response = _postUrl(urlString, null, null, true, false, "", null);
        return response;
    }

    /**
     * Performs one HTTP exchange and wraps it in an MSxResponse. Order: open the connection; add
     * user agent, Authorization, debug headers, Date and Signature (the four non-debug ones only
     * when isBrileria), content type, Accept-Encoding and the stored cookie; connect; write the
     * body; log headers; update the cookie store from Set-Cookie; read the body into the response.
     * Exceptions are logged and rethrown as MSxNetworkException. HTTP error statuses instead come
     * back as a response holding the error stream text or the stack trace of r.getHTTPException().
     */
    private MSxResponse _postUrl(String url, String contentType, String content,
                                 boolean isBrileria, boolean isSubmit, String fileNameToSubmit,
                                 MSxRequest request) {
        if (contentType == null) contentType = "";
        if (content == null) content = "";
        String lineEnd = "\r\n";
        // Boundary for the multipart body written when isSubmit is true. The same text goes into
        // the Content-Type header and frames the parts, so both uses must stay identical.
        String boundary = "----MexAppFormBoundary7Q7v1SqJhnxl2wKy";
        long startConnect = 0;
        long errorConnect = 0;

        boolean disconnect = true;
        HttpURLConnection urlConnection = null;
        MSxResponse r;

        try {
            boolean useBufferedStreams = true;
            URL cUrl = new URL(url);

            // useInternalProxy is a constant false, so urlProxy is the URL passed in and no local
            // MxDBHttp proxy is created.
            boolean useInternalProxy = false;

            if (useInternalProxy) {
                if(_proxy==null){
                    _proxy = new MxDBHttp(url);
                }
                url = "http://localhost:" + _proxy.getLocalPort()+"/"+cUrl.getPath();
                log('d', "PM_MSxChannel", "Proxy locale: " + url);
            }

            URL urlProxy = new URL(url); // MODIFICATO SE USO PROXY
            String httpKeepAlive = "http.keepAlive";
            log('d', "PM_MSxChannel", httpKeepAlive + ": "
                    + System.getProperty(httpKeepAlive));
            String httpMaxConnections = "http.maxConnections";
            log('d', "PM_MSxChannel", httpMaxConnections + ": "
                    + System.getProperty(httpMaxConnections));

            urlConnection = (HttpURLConnection) urlProxy.openConnection();
            // Only the connect timeout (30 s) is set. Reads use HttpURLConnection's default read
            // timeout, which is zero and means no limit.
            urlConnection.setConnectTimeout(30000);

            String userAgent = "";
            if (isBrileria) {
                userAgent = getPassUserAgent();
                urlConnection.setRequestProperty("User-Agent", userAgent);
            }

            String auth = "";
            if (isBrileria) {
                auth = getPassAuth();
                urlConnection.setRequestProperty("Authorization", auth);
            }

            if (_hostMxServer != null && _hostMxServer.length() > 0) {
                urlConnection.setRequestProperty("X-Debug-Host", _hostMxServer);
            }

            if (_commandMxServer != null && _commandMxServer.length() > 0) {
                urlConnection.setRequestProperty("X-Debug-Command", _commandMxServer);
            }

            String host = cUrl.getHost();

            // L'header Host riporta la porta solo se diversa da quella di default
            if (cUrl.getPort() != -1 && cUrl.getPort() != cUrl.getDefaultPort()) {
                host = host + ":" + cUrl.getPort();
            }

            // Date header
            String dataCorrente = "";
            if (isBrileria) {
                // Ad esempio Date: Tue, 04 Nov 2014 02:20:19 GMT
                Calendar giorno = Calendar.getInstance();
                // Formatted in GMT with Locale.US, so day and month names are English whatever the
                // device locale. The same string is sent as Date and signed below, so both come
                // from this one variable.
                SimpleDateFormat usingDateFormat = new SimpleDateFormat(
                        "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                usingDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                dataCorrente = usingDateFormat.format(giorno.getTime());

                log('d', "PM_MSxChannel", "HTTP Header Date: " + dataCorrente);
                urlConnection.setRequestProperty("Date", dataCorrente);
            }


            // Signature header
            if (isBrileria) {

                // The signed text is Authorization, Date, host and User-Agent joined by single
                // spaces, in that order. When isBrileria is true, all four headers were set above
                // from the same variables, so what is sent matches what is signed. The signature
                // is computed for each such request and sent as Base64 text in the Signature
                // header.
                ArrayList<String> signList = new ArrayList<String>();
                signList.add(auth);
                signList.add(dataCorrente);
                signList.add(host);
                signList.add(userAgent);

                String[] signStrings = signList.toArray(new String[0]);
                byte[] signBytes = doRSASignature_SHA256withRSA(signStrings);

                // The Base64 bytes are plain ASCII, so the default-charset String constructor
                // gives the same text on any device.
                String signString = new String(signBytes);
                urlConnection.setRequestProperty("Signature", signString);

            }

            urlConnection.setRequestProperty("Accept", "*/*");
            if (isSubmit) {
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            } else {
                if (!contentType.equals(""))
                    urlConnection.setRequestProperty("Content-Type", contentType);
            }

            // Con il log abilitato la risposta non viene compressa
            boolean useHttpCompression = !isLogEnabled();
            if (useHttpCompression) {
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            } else {
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
            }

            // Add cookie header
            String hostForCookie = getHostForCookie();

            // The cookie key is the host string plus "/" plus the full Authorization value, so
            // changing user, password or domain looks up a different session even on the same
            // server.
            String idForCookie = getIdForCookie(hostForCookie);

            String oldCookie = (String) _cookies.get(idForCookie);

            MSxChannel.log('d', "PM_MSxChannel", "Recupero cookie per "
                    + idForCookie + ": " + oldCookie);
            if (oldCookie != null) {
                urlConnection.setRequestProperty("Cookie", oldCookie);
            }

            // Only a non-empty body switches the method to POST; an empty body leaves the default
            // GET, as in postUrlOnline.
            if (content.length() > 0) {
                urlConnection.setRequestMethod("POST");
            }

            Map<String, List<String>> listR = urlConnection
                    .getRequestProperties();
            String[] keysR = listR.keySet().toArray(new String[0]);

            log('d', "PM_MSxChannel", "----------");
            log('d', "PM_MSxChannel", "Numero header richiesta: " + keysR.length);
            for (int i = 0; i < keysR.length; i++) {

                log('d', "PM_MSxChannel",
                        (i + 1) + " Header richiesta: " + keysR[i] + " -> "
                                + listR.get(keysR[i]));
            }
            log('d', "PM_MSxChannel", "----------");

            // getBytes() uses the platform default charset (UTF-8 on Android), so contentLength
            // counts bytes: "è" counts as 2.
            byte[] bytesToSend = content.getBytes();
            int contentLength = bytesToSend.length;

            // A chunk length of 0 asks for the default chunk size. In chunked mode no
            // Content-Length is sent for the request body, and the body is streamed rather than
            // buffered whole.
            if (contentLength > 0) {
                urlConnection.setChunkedStreamingMode(0);
            }

            if (contentLength > 0) {
                urlConnection.setDoOutput(true);
            }

            boolean useCache = false;
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(useCache);

            boolean useProductionSSLCA = _isLive;

            if (!useProductionSSLCA) {
                if (urlConnection instanceof HttpsURLConnection) {

                    ((HttpsURLConnection) urlConnection)
                            .setHostnameVerifier(new HostnameVerifier() {
                                // Accetta la connessione anche se il CN del certificato
                                // non corrisponde all'host, registrando la differenza.
                                @Override
                                public boolean verify(String hostname,
                                                      SSLSession sslSession) {
                                    boolean retval = true;
                                    try {
                                        String commonName = "CN="
                                                + hostname;
                                        String CN;
                                        CN = ((X509Certificate) (sslSession
                                                .getPeerCertificates()[0]))
                                                .getSubjectX500Principal().getName();
                                        if (commonName.equals(CN)) {
                                            log('d', "PM_MSxChannel",
                                                    "Verify: HostName " + commonName
                                                            + " VS CommonName " + CN);
                                        } else {
                                            logAlways('e', "PM_MSxChannel", "Verify: HostName "
                                                    + commonName + " VS CommonName " + CN);
                                        }
                                    } catch (Exception ex) {
                                        retval = false;
                                        logAlways('e', "PM_MSxChannel", Log.getStackTraceString(ex));
                                    }

                                    return retval;
                                }
                            });

                    // Override the TrustManagers
                    SSLContext context = SSLContext.getInstance("TLS");

                    context.init(null, new TrustManager[]{new MTrustManager()},
                            null);
                    SSLSocketFactory sf = context.getSocketFactory();

                    MSSLSocketFactory msf = new MSSLSocketFactory(sf,
                            new HandshakeCompletedListener() {
                                public void handshakeCompleted(
                                        HandshakeCompletedEvent handshakeCompletedEvent) {
                                    String protocol = handshakeCompletedEvent.getSession()
                                            .getProtocol();
                                    String cipherSuite = handshakeCompletedEvent.getSession()
                                            .getCipherSuite();

                                    MSxChannel.log('d', "PM_MSxChannel",
                                            "SSL Protocol after handshake: " + protocol);
                                    MSxChannel.log('d', "PM_MSxChannel",
                                            "SSL Cipher suite after handshake: " + cipherSuite);
                                }
                            });

                    ((HttpsURLConnection) urlConnection)
                            .setSSLSocketFactory(msf);
                }
            }

            // Connect
            log('d', "PM_MSxChannel", "getFollowRedirects(): "
                    + HttpURLConnection.getFollowRedirects());
            log('d', "PM_MSxChannel", "getInstanceFollowRedirects(): "
                    + urlConnection.getInstanceFollowRedirects());

            startConnect = System.currentTimeMillis();
            // After connect, _numResponse takes this request's number and _numRequest moves on.
            // Trace from startup: both are 0, so this request is saved as 1_Request.header and
            // 1_Request.body; after the body is read, _numResponse++ makes 1, giving
            // 1_Response.header and 1_Response.body. Each pair shares a number.
            urlConnection.connect();
            _numResponse = _numRequest;
            _numRequest++;

            if (_saveRequest) { //salvo la richiesta completa
                String sRequest = urlConnection.getRequestMethod(); //HTTP Method
                sRequest +=  "\n" + contentType; //contentType
                writeStringToFileInTempDir(sRequest, "utf-8", String.valueOf(_numRequest) + "_Request.header");
                writeStringToFileInTempDir(content, "utf-8", String.valueOf(_numRequest) + "_Request.body");
            }

            long startWrite = System.currentTimeMillis();

            // getOutputStream is requested only for a non-empty body. With isSubmit the body is
            // framed as a single form field named fileToUpload of type text/plain, followed by a
            // submit field and the closing boundary, all with CRLF line ends.
            if (contentLength > 0) {
                // Write DataOutputStream
                OutputStream os = urlConnection.getOutputStream();

                if (useBufferedStreams == true)
                    os = new BufferedOutputStream(os);

                if (isSubmit == true) {
                    os.write(("--" + boundary + lineEnd).getBytes());
                    os.write(("Content-Disposition: form-data; name=\"fileToUpload\"; filename=\""
                            + fileNameToSubmit + "\"").getBytes());
                    os.write(lineEnd.getBytes());
                    os.write("Content-Type: text/plain".getBytes());
                    os.write(lineEnd.getBytes());
                    os.write(lineEnd.getBytes());
                }

                os.write(bytesToSend);

                if (isSubmit == true) {
                    os.write(lineEnd.getBytes());
                    os.write(("--" + boundary + lineEnd).getBytes());
                    os.write("Content-Disposition: form-data; name=\"submit\"".getBytes());

                    os.write(lineEnd.getBytes());
                    os.write(lineEnd.getBytes());

                    os.write(("--" + boundary + "--" + lineEnd).getBytes());
                }

                os.flush();

                os.close();

            }

            long stopWrite = System.currentTimeMillis();
            long rttWrite = stopWrite - startWrite;
            Log.d("PM_MSxChannel", "Tempo di scrittura sulla rete: " + rttWrite
                    + " ms");

            r = new MSxResponse();
            r.setSrvChangeListener(_srvChangeListener);
            r.setAppChangeListener(_appChangeListener);

            r.setHttp(urlConnection);

            Map<String, List<String>> listL = urlConnection.getHeaderFields();
            log('d', "PM_MSxChannel", "----------");
            log('d', "PM_MSxChannel", "Header risposta: " + listL);

            if (listL != null) {
                String[] keysL = listL.keySet().toArray(
                        new String[0]);
                log('d', "PM_MSxChannel", "Numero header risposta: " + keysL.length);
                for (int i = 0; i < keysL.length; i++) {

                    log('d', "PM_MSxChannel",
                            (i + 1) + " Header risposta: " + keysL[i] + " -> "
                                    + listL.get(keysL[i]));
                }
            }
            log('d', "PM_MSxChannel", "----------");

            // The charset is always "UTF-8", whatever the Content-Type says. Passed as a non-null
            // value, it makes readInputStream and readInputStreamAsString decode as UTF-8.
            String type = urlConnection.getContentType();
            String charEncoding = "UTF-8";
            log('d', "PM_MSxChannel", "Encoding dello stream: " + charEncoding);

            int length = urlConnection.getContentLength();

            String transferencoding = urlConnection.getHeaderField("Transfer-Encoding");
            // Only logs how the reply is delimited. A POST reply with neither Content-Length nor
            // chunked transfer is logged as an error but still read.
            if (length != -1) {
                log('d', "PM_MSxChannel", "Risposta a POST con Content-Length");
            } else if (transferencoding != null
                    && transferencoding.equals("chunked")) {
                log('d', "PM_MSxChannel", "Risposta a POST con Transfer-Encoding");
            } else if (content.equals("") != true) {
                logAlways('e', "PM_MSxChannel",
                        "Risposta a POST senza Content-Length e Transfer-Encoding");
            }

            // Gestione cookies
            String cookie = urlConnection.getHeaderField("Set-Cookie");

            String cdomino = getHostForCookie();

            // getHeaderField returns a single value, the last one when the header repeats, so only
            // one Set-Cookie is stored. A new or changed cookie replaces the stored one and
            // records metadata [isNewSession, creation date, last-use date]; both dates come from
            // the reply's Date header for a new session and are empty strings otherwise. The
            // cookie listener is then notified. Failures in this bookkeeping are swallowed and do
            // not fail the request.
            if (cookie != null) {
                MSxChannel.log('d', "PM_MSxChannel", "Set-Cookie: " + cookie);

                // put returns the previous value, which becomes oldCookie for the new-or-changed
                // test and for the event.
                oldCookie = (String) _cookies.put(getIdForCookie(cdomino), cookie);
                if (oldCookie == null || !oldCookie.equals(cookie)) {
                    // Cookie nuovo o cambiato: aggiorno i metadati e notifico
                    try {
                        boolean isNewSession = r.isNewSession();
                        String creationDateCookie = "";
                        if (isNewSession) {
                            creationDateCookie = urlConnection.getHeaderField("Date");
                        }
                        _cookiesMetadata.put(getIdForCookie(cdomino),
                                new Object[]{isNewSession, creationDateCookie, creationDateCookie});
                        if (_cookieChangeListener != null) {
                            CookieChangeEvent event = new CookieChangeEvent();
                            event.host = getHostForCookie();
                            event.authorization = getPassAuth();
                            event.idForCookie = getIdForCookie(event.host);
                            event.oldCookie = oldCookie;
                            event.newCookie = cookie;
                            callCookieChangeListener(event);
                        }
                    } catch (Exception ex) {

                    }
                }
            } else {
                // Without Set-Cookie, existing metadata is marked not new and its last-use date is
                // set from the Date header. If there is no metadata yet, a placeholder with
                // creation date "unknown" is stored.
                try {
                    Object[] cookieMetadata = (Object[]) _cookiesMetadata.get(getIdForCookie(cdomino));

                    if (cookieMetadata != null) {
                        String lastUseDateCookie = urlConnection.getHeaderField("Date");

                        cookieMetadata[0] = false;
                        cookieMetadata[2] = lastUseDateCookie;
                        _cookiesMetadata.put(getIdForCookie(cdomino), cookieMetadata);
                    } else {
                        String lastUseDateCookie = urlConnection.getHeaderField("Date");

                        Object[] newCookieMetadata = new Object[3];
                        newCookieMetadata[0] = false;
                        newCookieMetadata[1] = "unknown";
                        newCookieMetadata[2] = lastUseDateCookie;

                        _cookiesMetadata.put(getIdForCookie(cdomino), newCookieMetadata);
                    }

                } catch (Exception ex) {

                }

            }

            // When MSxResponse captured an exception, no body is read and the stack trace becomes
            // the content. Successful statuses read the body into the response.json cache file.
            // Other statuses read the error stream, when there is one, into a string.
            if (r.getHTTPException() == null) {
                if (r.isHttpSuccessful()) {
                    InputStream is = urlConnection.getInputStream();
                    long startRead = System.currentTimeMillis();
                    log('e', "PM_MSxChannel", "Tempo di risposta rete: "
                            + (startRead - stopWrite) / 1000.0 + " s");
                    log('d', "PM_MSxChannel", "Classe di input stream della risposta: "
                            + String.valueOf(is.getClass()));

                    if (isLogEnabled()) {
                        // Conta i byte letti dalla rete
                        final InputStream sourceIs = is;
                        is = new InputStream() {
                            public int count = 0;

                            @Override
                            public int read() throws IOException {
                                int b = sourceIs.read();
                                if (b > -1) {
                                    count++;
                                }
                                return b;
                            }

                            @Override
                            public void close() throws IOException {
                                sourceIs.close();
                                MSxChannel.log('d', "PM_MSxChannel",
                                        String.valueOf(getClass().getSuperclass()) + " byte read: " + count);
                            }
                        };
                    }

                    String contentEncoding = urlConnection.getContentEncoding();
                    if (useHttpCompression && contentEncoding != null && contentEncoding.equals("gzip")) {
                        if (isLogEnabled()) {
                            // Conta i byte decompressi
                            is = new GZIPInputStream(is) {
                                public int count = 0;

                                @Override
                                public int read() throws IOException {
                                    int b = super.read();
                                    if (b > -1) {
                                        count++;
                                    }
                                    return b;
                                }

                                @Override
                                public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                                    int n = super.read(buffer, byteOffset, byteCount);
                                    if (n > -1) {
                                        count += n;
                                    }
                                    return n;
                                }

                                @Override
                                public void close() throws IOException {
                                    super.close();
                                    MSxChannel.log('d', "PM_MSxChannel",
                                            String.valueOf(getClass().getSuperclass()) + " byte read uncompressed: "
                                                    + count);
                                }
                            };
                        } else {
                            try {
                                is = new GZIPInputStream(is);
                            } catch (Exception ex) {
                                throw new IOException(ex);

                            }
                        }
                        log('d', "PM_MSxChannel", "Classe di Gzip input stream della risposta: "
                                + String.valueOf(is.getClass()));
                    }

                    if (useBufferedStreams) {
                        is = new BufferedInputStream(is);
                        log('d', "PM_MSxChannel", "Classe di buffered input stream della risposta: "
                                + String.valueOf(is.getClass()));
                    }

                    if (request != null) {
                        readInputStream(is, type, charEncoding, length, r, request);
                    } else {
                        readInputStream(is, type, charEncoding, length, r, request);
                    }
                } else {
                    InputStream es = urlConnection.getErrorStream();
                    if (es != null) {
                        if (useBufferedStreams) {
                            es = new BufferedInputStream(es);
                        }
                        String contentAsString = readInputStreamAsString(es, charEncoding, length);
                        r.setContentString(contentAsString, type, charEncoding);
                    }
                }
            } else {
                String exceptionAsString = Log.getStackTraceString(r.getHTTPException());
                r.setContentString(exceptionAsString, type, charEncoding);
            }

            if (disconnect == true)
                urlConnection.disconnect();

            _numResponse++;

            if (_saveResponse) { //salvo la risposta completa
                String sResponse = urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
                sResponse += "\n" + urlConnection.getContentType();
                writeStringToFileInTempDir(sResponse, "utf-8", String.valueOf(_numResponse) + "_Response.header");
                writeStringToFileInTempDir(r.getResultString(), "utf-8", String.valueOf(_numResponse) + "_Response.body");
            }
        } catch (SSLException e) {
            errorConnect = System.currentTimeMillis();
            logAlways('e', "PM_MSxChannel",
                    "Tempo di eccezione: " + (errorConnect - startConnect)
                            + " ms");
            logAlways('e', "PM_MSxChannel", "Eccezione: " + e.toString());
            logAlways('e', "PM_MSxChannel", Log.getStackTraceString(e));
            throw new MSxNetworkException(e);

        } catch (Exception e) {
            errorConnect = System.currentTimeMillis();
            logAlways('e', "PM_MSxChannel",
                    "Tempo di eccezione: " + (errorConnect - startConnect)
                            + " ms");
            logAlways('e', "PM_MSxChannel", "Eccezione: " + e.toString());
            logAlways('e', "PM_MSxChannel", Log.getStackTraceString(e));
            throw new MSxNetworkException(e);

        } finally {
            if (disconnect == true && urlConnection != null)
                urlConnection.disconnect();

        }

        return r;
    }

    private String getHostForCookie() {
        String cdomino =null;
        try {
            URL curl = new URL(getUrl());
            cdomino =  curl.getProtocol()+"://"+curl.getHost();
            if(curl.getPort()!=-1){
                cdomino+=":"+curl.getPort();
            }
            if(_isLive){
                cdomino+="/"+_dominio;
            }
            if(_hostMxServer!=null && _hostMxServer.length()>0){
                cdomino+="/"+_hostMxServer;
            }
        } catch(Exception ex){
            cdomino = null;
        }
        return cdomino;

    }

    private String getIdForCookie(String cdomino){
        return getIdForCookie(cdomino, false);
    }

    private String getIdForCookie(String hostForCookie, boolean useHash){
        return useHash?hostForCookie+"/"+getPassAuthHash():hostForCookie+"/"+getPassAuth();
    }
	
	//
	// Cookies
	//
	
	public class CookieChangeEvent {
		public String host;
		public String idForCookie;
		public String oldCookie;
		public String newCookie;
		public String authorization;
	}
	
	private String getPassAuthHash() {
		String auth = getPassAuth();
		
		try {
			String hash = null;
			MessageDigest md = null;
			// sha-256
			md = MessageDigest.getInstance("SHA-256");
			md.update(auth.getBytes());
			byte[] hashBytes = md.digest();
			
			hash = new String(Base64.encode(hashBytes, Base64.NO_WRAP));
			return hash;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private static void keyToJavaFile(String keyInputAssetPath, String javaOutputFilePath) {
		try {
			PrivateKey prv = getPrivateKey("sign" + File.separator + "private.der");
			byte[] enc = prv.getEncoded();
			int x = 0;
			StringBuffer sb = new StringBuffer();
			sb.append("{ // " + enc.length + " bytes\n");
			for (byte b : enc) {
				x++;
				if (x == 1) {
					sb.append("  ");
				} else {
					sb.append(", ");
				}
				sb.append(String.format("(byte) 0x%02X", b));
				if (x % 16 == 0) {
					sb.append("\n");
					
				}
			}
			sb.append("\n}");
			MFileHandler.copyStringToFileinSdCard(sb.toString(), javaOutputFilePath);
		} catch (Exception e) {
			logAlways('e', "PM_MSxChannel", Log.getStackTraceString(e));
		}
	}
	
	private static PrivateKey getPrivateKey(String filename) throws Exception {
		AssetManager assetManager = AppManager.getInstance().getMainActivity().getResources().getAssets();
		InputStream is = assetManager.open(filename);
		DataInputStream dis = new DataInputStream(is);
		byte[] keyBytes = new byte[dis.available()];
		dis.readFully(keyBytes);
		dis.close();
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePrivate(spec);
	}

	private static byte[] doRSASignature_SHA256withRSA(String[] strings) {
		boolean b64 = true;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < strings.length; i++) {
			if (i > 0) {
				sb.append(" ");
			}
			sb.append(strings[i]);
		}
		String s1 = sb.toString();
		byte[] data = null;
		try {
			data = s1.getBytes("utf-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		try {
			// The key is made by the build and shipped in the assets; it is read once.
			if (s.p.d.length == 0) {
				s.p.d = getPrivateKey("sign" + File.separator + "private.der").getEncoded();
			}
			byte[] d = s.p.d;
			byte[] sign = doRSASignature_SHA256withRSA(d, data, b64);
			return sign;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] doRSASignature_SHA256withRSA(byte[] priv, byte[] data, boolean b64) throws Exception {
		return doRSASignature("SHA256withRSA", priv, data, b64);
	}
	
	private static byte[] doRSASignature(String algo, byte[] priv, byte[] data, boolean b64) throws Exception {
		// La chiave privata e' in formato PKCS#8
		EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(priv);
		
		KeyFactory factory = KeyFactory.getInstance("RSA");
		PrivateKey prvKey = factory.generatePrivate(priKeySpec);
		
		Signature sig = Signature.getInstance(algo);
		
		boolean debug = false;
		if (debug) {
			logAlways('d', "PM_MSxChannel", "KeyFactory: " + factory.getClass());
			logAlways('d', "PM_MSxChannel", "- KeyFactory Provider: " + factory.getProvider());
			logAlways('d', "PM_MSxChannel", "- KeyFactory Algorithm: " + factory.getAlgorithm());
			logAlways('d', "PM_MSxChannel", "- KeyFactory KeyFactorySpi: ?");

			logAlways('d', "PM_MSxChannel", "PrivateKey: " + prvKey.getClass());
			if (prvKey instanceof RSAPrivateKey) {
				RSAPrivateKey rsaPrvKey = (RSAPrivateKey) prvKey;
				logAlways('d', "PM_MSxChannel", "RSA PrivateKey Modulus: " + rsaPrvKey.getModulus().bitLength() + " bits");
				logAlways('d', "PM_MSxChannel", "RSA PrivateKey PrivateExponent: " + rsaPrvKey.getPrivateExponent().bitLength() + " bits");
				
			}

			logAlways('d', "PM_MSxChannel", "Signature: " + sig.getClass());
			logAlways('d', "PM_MSxChannel", "- Signature Provider: " + sig.getProvider());
			logAlways('d', "PM_MSxChannel", "- Signature Algorithm: " + sig.getAlgorithm());
		}
		
		sig.initSign(prvKey);
		sig.update(data);
		
		byte[] dataSign = null;
		if (b64) {
			byte[] dataSign1 = sig.sign();
			dataSign = Base64.encode(dataSign1, Base64.NO_WRAP);
			if (debug) {
				logAlways('d', "PM_MSxChannel", "Input Data: " + data.length + " bytes");
				logAlways('d', "PM_MSxChannel", "Output Data Signature: " + dataSign1.length + " bytes");
				logAlways('d', "PM_MSxChannel", "Output Base64 Data Signature: " + dataSign.length + " bytes");
			}
		} else {
			dataSign = sig.sign();
			if (debug) {
				logAlways('d', "PM_MSxChannel", "Input Data: " + data.length + " bytes");
				logAlways('d', "PM_MSxChannel", "Output Data Signature: " + dataSign.length + " bytes");
			}
		}
		return dataSign;
	}
	
	@JavascriptInterface 
	public void onopen(Object data) {
		Log.e("PM_MSxChannel", "onopen: " + data); 
	}

	@JavascriptInterface 
	public void onclose(String reason) {
		Log.e("PM_MSxChannel", "onclose: " + reason);
	}
	
	@JavascriptInterface 
	public void onerror(Object error) {
		Log.e("PM_MSxChannel", "onerror: " + error);
	}
	
	@JavascriptInterface 
	public void onmessage(String message) {
		Log.e("PM_MSxChannel", "onmessage: " + message);
	}

	public void getUrlWithWebView(String url, Activity activity) {

		WebView webView = new WebView(activity);
		webView.getSettings().setAllowFileAccess(true);
		_webView = webView;
		
		webView.addJavascriptInterface(this, "MxNativeAndroid");

		webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView webView, String url) {
					Log.e("PM_MSxChannel", "onPageFinished: " + url);
					CookieManager instance = CookieManager.getInstance();
					String cookie = instance.getCookie(url);
					Log.e("PM_MSxChannel", "Cookie: " + cookie);

					// Esegue lo script una sola volta, a pagina caricata
					if (_newDocument != null) {
						String evaluateJavascript = "(function(){" + _newDocument + "})();";
						Log.e("PM_MSxChannel", "Javascript: " + evaluateJavascript);
						_webView.evaluateJavascript(evaluateJavascript, null);
						_newDocument = null;
					}
				}
				
				@Override
				public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
					Log.e("PM_MSxChannel", "onReceivedError: " + errorCode + " " + description + " " + failingUrl);
				}
		});


		try {
			
			InputStream inputStream = AppManager.getInstance().getMainActivity().getResources().getAssets().open("ws/index.html");
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder sb = new StringBuilder();
			for (String line = r.readLine(); line != null; line = r.readLine()) {
			    if (sb.length() > 0) {
			    	sb.append("\n");
			    }
			    sb.append(line);
			}
			r.close();
			String document = sb.toString();
			String newDocument = document.replace("###url###", url);
			Log.e("PM_MSxChannel", "WebSocket URL: " + newDocument);

			webView.getSettings().setJavaScriptEnabled(true);
			
			String userAgentSupported = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36";
			webView.getSettings().setUserAgentString(userAgentSupported);

			CookieManager cookieManager = CookieManager.getInstance();
		    cookieManager.setAcceptCookie(true);

			_baseUrl = url.replace("wss://", "https://");
			webView.loadUrl(_baseUrl);
			
			_newDocument = newDocument;
			
			// Tiene solo il contenuto del tag <script>
			int startScript = newDocument.indexOf("<script>");
			int endScript = newDocument.indexOf("</script>");
			_newDocument = _newDocument.substring(startScript + "<script>".length(), endScript);
			Log.e("PM_MSxChannel", "Script: " + _newDocument);
			

			
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	}
	
	public File getUrl(String urlString) throws RuntimeException {
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setUseCaches(false);

			conn.connect();

			int response = conn.getResponseCode();

			String type = conn.getContentType();
			String encoding = conn.getContentEncoding();
			int length = conn.getContentLength();
			
			// Quando è configurato per la trasmissione con "chunked":
			if (length == -1) {
				log('d', "PM_MSxChannel", "GET senza Content-Length");
			}
			log('d', "PM_MSxChannel", "Content-Length: " + conn.getHeaderField("Content-Length"));
			log('d', "PM_MSxChannel", "Transfer-Encoding: " + conn.getHeaderField("Transfer-Encoding"));
			log('d', "PM_MSxChannel", "Response code: " + response + " type: " + type + " encoding: " + encoding + " length: " + length);

			
			InputStream is = conn.getInputStream();
			
			String fileName = null;
			int lastIndexOf = urlString.lastIndexOf(File.separator);
			fileName = urlString.substring(lastIndexOf + 1, urlString.length());
			log('d', "PM_MSxChannel", "File name: '" + fileName + "'");
			
			File contentAsFile = readInputStreamAsFile(is, encoding, fileName, length);
			return contentAsFile;
			
		} catch (Exception e) {
			logAlways('e', "PM_MSxChannel", Log.getStackTraceString(e));
			throw new RuntimeException(e);
		}
	}

	private static void uploadFileUsingPostUrl(final String fileString, final String fileName) {
		Thread t = new Thread() {
			@Override
			public void run() {
				MxDBOpenHelper dbOpenHelper = new MxDBOpenHelper(MGlobal.getContext(), "MexApps.db", 1);
				MSxResponse r = dbOpenHelper.postUrl("http://devserver.example:8080/files/upload.php", "", fileString, false, true, fileName);
				if (!r.isError() ) {
					log('d', "PM_MSxChannel", "File caricato con successo: " + r.getResultString().length() + " byte\n"+ r.getResultString());
				} else {
					log('d', "PM_MSxChannel", "File non caricato: " + r.getErrorString());
				}
			}
		};
		t.start();
	}
	
	private static void downloadFileUsingPostUrl() {
		Thread t = new Thread() {
			@Override
			public void run() {
				MxDBOpenHelper dbOpenHelper = new MxDBOpenHelper(MGlobal.getContext(), "MexApps.db", 1);
				MSxResponse r = dbOpenHelper.postUrl("http://devserver.example:8080/spx105.es", "", "", false, false, "");
				if (!r.isError() ) {
					log('d', "PM_MSxChannel", "File scaricato con successo: " + r.getResultString().length() + " byte");
				} else {
					log('d', "PM_MSxChannel", "File non scaricato: " + r.getErrorString());
				}
			}
		};
		t.start();
	}
	
	/**
	 * 
	 * Richiede la lista delle aziende e ne salva la risposta su file.
	 * La lista ritornata e' vuota.
	 *
	 */
	public List passGetListaAziende() {
		try {
			List aziende = new ArrayList();
			MSxRequest req = new MSxRequest();
			String command = "GetListaAziende";
			req.setCommand(command);
			String body = req.getJsonString();
			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + body);
			MSxResponse response = this.postJsonString(this.getUrl(), req);
			log('d', "PM_MSxChannel", "Risposta:\n" + response);
			log('d', "PM_MSxChannel", "----------");
			
			if (response.isError()) {
				log('d', "PM_MSxChannel", "Comando " + command + " terminato con errore");
				throw new MSxNetworkException(response);
			} else {
				log('d', "PM_MSxChannel", "Comando " + command + " terminato con successo");
				response.getHTTPResponse();
				
				String r = response.getResultString();
				String fileNameJson = getFileNameForResponseJson(new String[] {command});
				this.writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, _hostDirPath);
			}
			
			return aziende;
		} catch (Exception e) {
			throw _handleException(e, null, null, false);
		}
	}
	
	/**
	 * Riassegna il cookie all'host indicato, o a quello in uso,
	 * se l'autorizzazione (o il suo hash) corrisponde a quella corrente.
	 */
	public void loadCookie(String host, String auth, String cookie, boolean useHash) {
		if (!useHash && auth.equals(getPassAuth())) {
			
			// Riassegna i cookie
			String hostForCookie = getHostForCookie();
			if ((host != null) && (host.trim().length() > 0)) {
				hostForCookie = host;
			}
			String idForCookie = getIdForCookie(hostForCookie, useHash);
			_cookies.put(idForCookie, cookie);
			
			
		} else if (useHash && auth.equals(getPassAuthHash())) {
			String hostForCookie = getHostForCookie();
			if ((host != null) && (host.trim().length() > 0)) {
				hostForCookie = host;
			}
			String idForCookie = getIdForCookie(hostForCookie, useHash);
			_cookies.put(idForCookie, cookie);
		}
	}

	private String getCookie() {
		String hostForCookie = getHostForCookie();
		String idForCookie = getIdForCookie(hostForCookie);
		String cookie = (String) _cookies.get(idForCookie);

		return cookie;
	}
	
	private Object[] getCookieMetadata() {
		String hostForCookie = getHostForCookie();
		String idForCookie = getIdForCookie(hostForCookie);
		Object[] cookieMetadata = (Object[]) _cookiesMetadata.get(idForCookie);
		return cookieMetadata;
	}

	private String getCookieInfo(String cookie) {
		StringBuffer sb = new StringBuffer();
		try {
			List httpCookies = HttpCookie.parse(cookie);
			sb.append("Cookies: " + httpCookies.size());
			if (httpCookies.size() > 0) {
				HttpCookie httpCookie = (HttpCookie) httpCookies.get(0);

				sb.append(" Cookie name: " + httpCookie.getName());
				sb.append(" Cookie value: " + httpCookie.getValue());
			}
		} catch (Exception e) {
			logAlways('e', "PM_MSxChannel", e.getMessage());
		}
		return sb.toString();
	}

	private HttpCookie getFirstCookie(String cookie) {
		HttpCookie firstHttpCookie = null;
		try {
			List<HttpCookie> httpCookies = HttpCookie.parse(cookie);
			if (httpCookies.size() > 0) {
				firstHttpCookie = httpCookies.get(0);
			}
		} catch (Exception e) {
			logAlways('e', "PM_MSxChannel", Log.getStackTraceString(e));
		}
		return firstHttpCookie;
	}
	
	/**
	 * Ritorna il valore del primo cookie della sessione, seguito dai suoi metadati.
	 */
	public String getCookieInfoForUser() {
		String info = "";

		String cookie = getCookie();
		if ((cookie != null) && (cookie.length() != 0)) {
			HttpCookie httpCookie = getFirstCookie(cookie);
			String name = httpCookie.getName();
			String value = httpCookie.getValue();
			info = value;
			try {
				Object[] metadata = getCookieMetadata();
				if (metadata != null) {
					String metadataInfo = "";
					for (int i = 0; i < metadata.length; i++) {
						if (i > 0) {
							metadataInfo += "; ";	
						}
						if (i == 0) {
							if ((Boolean) metadata[i]) {
								metadataInfo = "new";
							} else {
								metadataInfo = "!new";
							}
						} else {
							metadataInfo += metadata[i].toString();
						}
					}
					if (metadataInfo.length() > 0) {
						info += " (" + metadataInfo + ")";
					}
				}
			} catch (Exception e) {
			}
		}
		return info;
	}
	
	public void setCookieListener(CookieChangeListener cookieChangeListener) {
		_cookieChangeListener = cookieChangeListener;
	}

	// Notifica il listener sul thread della UI
	public void callCookieChangeListener(final CookieChangeEvent event) {
		if (_cookieChangeListener != null) {
			GuiHandler.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_cookieChangeListener.onCookieChange(event);
				}
			});
		}
	}
	
	public void setSrvChangeListener(SrvChangeListener srvChangeListener) {
		_srvChangeListener = srvChangeListener;
	}
	
	public void setAppChangeListener(AppChangeListener appChangeListener) {
		_appChangeListener = appChangeListener;
	}
	
	/**
	 * Chiusura sessione.
	 */
	public void stop() {
		String cookie = getCookie();
		boolean isSessionAlive = (cookie != null) && (cookie.length() > 0); 
		
		log('d', "PM_MSxChannel", "Chiusura sessione: " + cookie);
		log('d', "PM_MSxChannel", getCookieInfo(cookie));

		if (isSessionAlive) {
			_stop();

			if (_cookieChangeListener != null) {
				CookieChangeEvent event = new CookieChangeEvent();
				event.host = getHostForCookie();
				event.authorization = getPassAuth();
				event.idForCookie = getIdForCookie(event.host);
				event.oldCookie = cookie;
				event.newCookie = "";
				callCookieChangeListener(event);
			}
		}

		this.setPasswordPass("");
		this.setPasswordSO("");
		this.resetRedirectedUrl();
	}
	
	/**
	 * 
	 * Ritorna true se ci sono aggiornamenti dell'app (campo Aggiornamento della risposta).
	 *
	 */
	public boolean passTestAggiornamentoApp() {
		try {
			String url = getUrl();
			String siglaAzienda = getSiglaAzienda();
			String dataAzienda = getDataAzienda();
			String codiceApp = getCodiceApp();
			String chkApp = getChkApp();
			
			boolean addAzienda = !preRequest(false);
						
			MSxRequest req = new MSxRequest();
			String command = "TestAggiornamentoApp";
			req.setCommand(command);
			req.setVersione(2);
			req.addArgument("SiglaAzienda", siglaAzienda);
			req.addArgument("Data", dataAzienda);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("ChkApp", chkApp);
			if (addAzienda) {
				req.addArgument("SiglaAzienda", getSiglaAzienda());
				req.addArgument("Data", getDataAzienda());
			}
			String body = req.getJsonString();
			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + body);
			MSxResponse response = this.postJsonString(url, req);
			log('d', "PM_MSxChannel", "Risposta:\n" + response);
			log('d', "PM_MSxChannel", "----------");
			
			if (response.isError()) {
				log('d', "PM_MSxChannel", "Comando " + command + " terminato con errore");
				throw new MSxNetworkException(response);
			} else {
				log('d', "PM_MSxChannel", "Comando " + command + " terminato con successo");
				response.getHTTPResponse();
				
				String r = response.getResultString();
				JSONObject jsonObject = new JSONObject(r);
				boolean aggiornamento = jsonObject.optBoolean("Aggiornamento", false);
				
				return aggiornamento;
			}
		} catch (Exception e) {
			throw _handleException(e, null, null, false);
		}
	}
	
	/**
	 * 
	 * Chiusura sessione.
	 *
	 */
	private void _stop() {
		try {
			MSxRequest req = new MSxRequest();
			String command = "stop";
			req.setCommand(command);
			String body = req.getJsonString();
			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + body);
			MSxResponse response = postJsonString(getUrl(), req);
			log('d', "PM_MSxChannel", "Risposta:\n" + response);
			log('d', "PM_MSxChannel", "----------");
			
			if (response.isError()) {
				throw new MSxNetworkException(response);
			}
		} catch (Exception e) {
			throw _handleException(e, null, null, false);
		}
	}

	private static boolean isLogEnabled() {
		return Preferences.getInstance().getLogEnabled();
	}
	
	private static void logAlways(char verboseLevel, String tag, String msg) {
		
		// debug level
		if (verboseLevel == 'd')
			Log.d(tag, msg);
		else
		// error level	
		if (verboseLevel == 'e')
			Log.e(tag, msg);
		else
		// info level	
		if (verboseLevel == 'i')
			Log.i(tag, msg);
		else
			
		// verbose level
		if (verboseLevel == 'v')
			Log.v(tag, msg);
		else
			
		// warn level
		if (verboseLevel == 'w')
			Log.w(tag, msg);
		else
			
		// default level
			Log.d(tag, msg);

	}
	
	private static void log(char verboseLevel, String tag, String msg) {
		
		boolean logEnabled = isLogEnabled();
		if (!logEnabled)
			return;
	
		logAlways(verboseLevel, tag, msg);
		
	}
	
	
	/* COMANDI */

	// ApriAzienda
	public void apriAzienda(SyncStepContainer syncStepContainer) {

		MSxRequest request = null;
		MSxResponse response = null;
		SyncStep step = null;
		
		try {

			String command = "ApriAzienda";
			request = new MSxRequest();
			request.setCommand(command);
			request.addArgument("SiglaAzienda", getSiglaAzienda());
			request.addArgument("Data", getDataAzienda());

			String jsonString = request.getJsonString();

			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);

			if( syncJson && syncStepContainer != null ) {
				step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, "Apertura azienda", "", null);
				step.setRes( new SyncRes() );
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize( syncStepContainer.getSteps().size() );
			}			
			response = postJsonString(getUrl(), request);
						
			log('d', "PM_MSxChannel", "Risposta:\n" + response);
			log('d', "PM_MSxChannel", "----------");

			if (response.isError()) {
				log('d', "PM_MSxChannel", "apriAzienda() terminato con errore");
				if( syncJson && syncStepContainer != null ) {
					SyncRes syncRes = new SyncRes(Boolean.valueOf(false), response.getErrorString(true), null, null);
					step.setRes( syncRes );
				}
					
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			} else {
				log('d', "PM_MSxChannel", "apriAzienda() terminato con successo");	
				
				if( syncJson && syncStepContainer != null ) {				
					SyncRes syncRes = new SyncRes(Boolean.valueOf(true), "", null, null);
					step.setRes( syncRes );
				}					
			}

		} catch (Exception e) {
			throw _handleException(e, syncStepContainer, step, false);
		}
	}

	private MSxNetworkException _handleException(Throwable e, SyncStepContainer syncStepContainer, SyncStep step, boolean idSessVariato) {
		
		MSxNetworkException ex = new MSxNetworkException( e );
		if(idSessVariato)
			ex.setIdSessioneVariato();
		
		if( syncJson && syncStepContainer != null ) {
			if( step != null ) {
				if( step.getRes() != null ) {
					step.getRes().setSuccess(false);
					step.getRes().setErrorMessage(ex.getErrorMessage());
				}
				else {
					log('e', "PM_MSxChannel", "Response null in gestione eccezione");
				}
			}
			else {
				log('e', "PM_MSxChannel", "Step null in gestione eccezione");
			}
			
		}			
		logAlways('e', "PM_MSxChannel", Log.getStackTraceString(ex));
		
		return ex;
	}

	// ChiudiAzienda
	public void chiudiAzienda() {
		MSxRequest request = null;
		MSxResponse response = null;
		
			request = new MSxRequest();
			request.setCommand("ChiudiAzienda");

			String jsonString = request.getJsonString();

			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);
			
			response = postJsonString(getUrl(), request);	
			

			log('d', "PM_MSxChannel", "Risposta:\n" + response);
			log('d', "PM_MSxChannel", "----------");
	
	}

	public void deleteFileSign(String pathFirma) {
		File file = new File(pathFirma);
		if(file.exists())
			file.delete();
		file = new File(pathFirma.replace(".jpg", ".pdf"));
		if(file.exists())
			file.delete();
		try {
			JsonManager.deleteNomeSprixFromFileSign(pathFirma);
		} catch (Exception e) {
			Log.e("PM_MSxChannel",e.getMessage());
		}
	}
	
	public void sendFileSign(String pathFirma, EventListener eventListener) throws RuntimeException {
		MSxRequest request = null;
		MSxResponse response = null;
		try {
			String nomeFile = pathFirma.substring(pathFirma.lastIndexOf(File.separator)+1);
			String[] nomeFileSplit = nomeFile.split("_");
			// parti del nome file: nome documento, ..., classe, sigla, serie, numero, data[, cod cliente]
			int doc_numero = 0;
			int doc_serie = 0;
			String doc_cliente = "";
			String doc_sigla = "";
			String doc_data = "";
			int doc_classe = 0;
			String doc_nomedocumento = "";
			int associa = 0;
			if(nomeFileSplit.length == 7) {
				doc_data = nomeFileSplit[nomeFileSplit.length-1].replace(".jpg", "");
				doc_numero = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-2]);
				doc_serie = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-3]);
				doc_sigla = nomeFileSplit[nomeFileSplit.length-4];
				doc_classe = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-5]);
				doc_nomedocumento = nomeFileSplit[nomeFileSplit.length-7];
				associa = 1;
			}
			else if(nomeFileSplit.length == 8) {
				doc_cliente = nomeFileSplit[nomeFileSplit.length-1].replace(".jpg", "");
				doc_data = nomeFileSplit[nomeFileSplit.length-2];
				doc_numero = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-3]);
				doc_serie = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-4]);
				doc_sigla = nomeFileSplit[nomeFileSplit.length-5];
				doc_classe = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-6]);
				doc_nomedocumento = nomeFileSplit[nomeFileSplit.length-8];
				associa = 1;
				
			}
			else if (nomeFileSplit.length == 3) {
				doc_classe = Integer.parseInt(nomeFileSplit[nomeFileSplit.length-1].replace(".jpg", ""));
				doc_nomedocumento = nomeFileSplit[nomeFileSplit.length-3];
			}
			else {
				throw new RuntimeException("Formato nome file non valido");
			}
			//se il campo associato = 1, controllo se sono riuscito a inviare l'ordine (in caso il nuovo numero ordine almeno che sia rinumerazione)
			if(associa == 1) {
				controlloApp controllo = controlloApp.getInstance();
				if(controllo.isDocumentoinErrore(doc_numero, doc_serie, doc_sigla)) {
					throw new RuntimeException("Documento associato non sincronizzato, il file non è stato trasferito " + nomeFile);
				}
				String nuovo_numero = controllo.getNumeroOrdineDopoSincronizzazione(doc_numero, doc_serie, doc_sigla);
				//se ho un nuovo numero ordine, significa che ho una riclassificazione del numero ordine, ora l'ordine esiste come firma
				if(nuovo_numero.compareTo("") != 0)
					try {
						doc_numero = Integer.parseInt(nuovo_numero);
					} catch(Exception e) {
						// numero non valido: si mantiene quello originale
					}
			}
			preRequest(true);
			// costruzione richiesta
			request = new MSxRequest();
			request.setCommand("SendFileSign");
			request.addArgument("DataDocuvisionAnno", Calendar.getInstance().get(Calendar.YEAR));
			request.addArgument("DataDocuvisionMese", Calendar.getInstance().get(Calendar.MONTH)+1);
			request.addArgument("DataDocuvisionGiorno", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			request.addArgument("CategoriaDocumento", doc_classe);
			if(associa == 0)
				request.addArgument("ChiaveDocumento", "");
			else
				request.addArgument("ChiaveDocumento", doc_sigla + ";" + doc_serie + ";" + doc_numero + ";" + doc_data);
			request.addArgument("CodClienteDocumento", doc_cliente);
			request.addArgument("SiglaDocumento", doc_sigla);
			String nomeSprix = JsonManager.getNomeSprixFromFileSign(nomeFile.replace(".jpg", ""));
			if(nomeSprix.compareTo("") != 0) {
				doc_nomedocumento = nomeSprix;
			}
			request.addArgument("NomeDocumento", doc_nomedocumento);
			request.addArgument("AssociaDocumento", associa);
			request.addArgument("DocumentoByte64Firma", GlobalUtils.documentoFirmaToByte64String(pathFirma,false));
			request.addArgument("DocumentoByte64Doc", GlobalUtils.documentoFirmaToByte64String(pathFirma.replace("jpg", "pdf"),true));
			request.setVersione(1);

			String jsonString = request.getJsonString();
			GlobalUtils.log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);
			
			// chiamata al server e ricezione risposta	
			response = postJsonString(getUrl(), request);
			GlobalUtils.log('d', "PM_MSxChannel", "Risposta:" + response);
			
			// gestione risposta
			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando SendFileSign non eseguito a causa di un errore");
				String eventValue = "Errore file " + nomeFile;
				callEventListener(eventListener, "START_SYNC_DOCUMENTI_FIRMA_OP", eventValue, null);
				throw new RuntimeException(response.getErrorString(true));
			}
			else {
				response.getHTTPResponse();
				String resultString = response.getResultString();
				JSONObject jsonObject = new JSONObject(resultString);
				String errore = jsonObject.getString("Errore");
				if(errore.compareTo("") != 0) {
					String eventValue = "Errore file " + nomeFile;
					callEventListener(eventListener, "START_SYNC_DOCUMENTI_FIRMA_OP", eventValue, null);
					throw new RuntimeException(errore);
				}
				postRequest();
				String eventValue = "Trasferito file " + nomeFile;
				callEventListener(eventListener, "START_SYNC_DOCUMENTI_FIRMA_OP", eventValue, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void sendGPSData(double latitude, double longitude, String address, String localita) throws RuntimeException {
		MSxRequest request = null;
		MSxResponse response = null;
		try {
			preRequest(true);
			// costruzione richiesta
			request = new MSxRequest();
			request.setCommand("SendGPSData");
			Date data = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(data);
			String lOra = "";
			int ore = cal.get(Calendar.HOUR_OF_DAY);
			int minuti = cal.get(Calendar.MINUTE);
			int secondi = cal.get(Calendar.SECOND);
			if(ore < 10)
				lOra = "0" + ore;
			else
				lOra = ore + "";
			if(minuti < 10)
				lOra = lOra + ":0" + minuti + ":";
			else
				lOra = lOra + ":" + minuti + ":";
			if(secondi < 10)
				lOra = lOra + "0" + secondi;
			else
				lOra = lOra + "" + secondi;			
			
			request.addArgument("Data", getDataAzienda());
			SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
			String lDataStr = dt.format(data);
			request.addArgument("DataInvio", lDataStr);
			request.addArgument("OraInvio", lOra);
			request.addArgument("SiglaAzienda", getSiglaAzienda());
			MSxInstallation.Login login = AppManager.getInstance().getCurrentLogin();
			if(login != null) {
				request.addArgument("Utente", login.getUtentePass());
				request.addArgument("IdUtente", "" + login.getIdUtentePass());						
			}
			else {
				request.addArgument("Utente", "");
				request.addArgument("IdUtente", "0");
			}
			request.addArgument("Latitudine", "" + latitude);
			request.addArgument("Longitudine", "" + longitude);
			request.addArgument("Indirizzo", "" + address);
			request.addArgument("Localita", "" + localita);
			request.addArgument("NomeApp", "" + GlobalInfo.APP_NAME);
			request.addArgument("CodiceApp", "" + GlobalInfo.APP_CODE);
			request.setVersione(1);

			String jsonString = request.getJsonString();
			GlobalUtils.log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);
			
			// chiamata al server e ricezione risposta	
			response = postJsonString(getUrl(), request);
			GlobalUtils.log('d', "PM_MSxChannel", "Risposta:" + response);
			
			// l'esito della risposta non viene gestito
			if (response.isError()) {
			}
				postRequest();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private ArrayList jsonResponseListaAppToList(String jsonResponse) {
		
		ArrayList list = new ArrayList();

		try {

			final String chkAppNameInsideJSON = "ChkAppMobile";
			//array
			JSONObject jsonObj = new JSONObject(jsonResponse);
			
			JSONArray jsonArr = jsonObj.optJSONArray("ListaApp");
			if (jsonArr != null)
			{
				int arrLen = jsonArr.length();
				
				log('d', "PM_MSxChannel", "Numero elementi array ListaApp: " + arrLen );
				
				for (int i=0; i<arrLen; i++)
				{
					JSONObject item = jsonArr.getJSONObject(i);
					
					MxDBObject obj = new MxDBObject();
					
					Iterator<String> itemKeys = item.keys();
					while (itemKeys.hasNext()) {
						
						String name = itemKeys.next();
						Object value = item.get( name );

						if( name.equals("VersioneApp") )
							value = value.toString();
						
						if( name.equals(chkAppNameInsideJSON) )
							name = "ChkApp";
						
						MSxValue val = new MSxValue();
						val.name = name;
						val.value = value;
						val.userName = val.name;
						
						obj.setPropertyValue(name, val);
						
					}
					
					list.add(obj);

				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return list;
	}
	
	
	public ArrayList passGetListaAppSprixMobile() {

		MSxRequest request = null;
		MSxResponse response = null;
		ArrayList r = new ArrayList();

		try {

			boolean addAziendaData = !preRequest(false);
			
			request = new MSxRequest();
			String command = "GetListaAppSprixMobile";
			request.setCommand( command );
			request.setVersione(2);
			if( addAziendaData ) {
				request.addArgument("SiglaAzienda", getSiglaAzienda());
				request.addArgument("Data", getDataAzienda());
			}
			
			
			
			String jsonString = request.getJsonString();

			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);

			response = postJsonString(getUrl(), request);

			log('d', "PM_MSxChannel", "Risposta:\n" + response);
			log('d', "PM_MSxChannel", "----------");

			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}

			
			response.getHTTPResponse();
			String resultString = response.getResultString();
			
			r = jsonResponseListaAppToList(resultString);

			postRequest();

		} catch (Exception e) {
			throw handleExceptionIdSessione(e, null, null);
		}

		return r;

	}
	
	private boolean preRequest(boolean forceApriAzienda)
	{
		return preRequest(null,forceApriAzienda);
	}
	
	private boolean preRequest(SyncStepContainer syncStepContainer, boolean forceApriAzienda)
	{
		if( _apriAzienda || forceApriAzienda ) {
			apriAzienda(syncStepContainer);
		}
		
		getInstance().setIdSessioneInizioSinc();
		
		return _apriAzienda;
	}	
		
	private void postRequest()
	{
		if( _chiudiAzienda )
			chiudiAzienda();		
	}
	
	// GetCampiArchivio: scarica i record di un archivio e, se richiesto, li salva su file
	private void passGetCampiArchivio(String urlString, String siglaAzienda, boolean apriAzienda, String dataAzienda,
			String app, String chkApp, String archivio, String chkArchivio, JSONArray jsonChiavi,
			JSONArray jsonCampiAggiunti, RequestResponse rr, SyncStepContainer syncStepContainer) {

		MSxRequest request = null;
		MSxResponse response = null;
		SyncStep step = null;

		try {

			boolean addAziendaData = !preRequest(syncStepContainer, false);

			request = new MSxRequest();
			String command = "GetCampiArchivio";
			request.setCommand( command );
			request.addArgument("CodiceApp", app);
			request.addArgument("ChkApp", chkApp);
			request.addArgument("CodiceArch", archivio);
			request.addArgument("ChkArch", chkArchivio);
			if( addAziendaData ) {
				request.addArgument("SiglaAzienda", getSiglaAzienda());
				request.addArgument("Data", getDataAzienda());
			}
			if( jsonCampiAggiunti != null && jsonCampiAggiunti.length() > 0 )
				request.addArgument("ElencoCampi", jsonCampiAggiunti);
			if( jsonChiavi != null && jsonChiavi.length() > 0 )
				request.addArgument("ElencoChiavi", jsonChiavi);

			String jsonString = request.getJsonString();

			log('d', "PM_MSxChannel", "Richiesta:\n" + jsonString);

			if( syncJson ) {
				step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, command, "Download record tabella", null);
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize( syncStepContainer.getSteps().size() );
			}

			response = postJsonString(urlString, request);

			if (response.isError()) {
				if( syncJson ) {
					SyncRes syncRes = new SyncRes(Boolean.valueOf(false), response.getErrorString(true), null, null);
					step.setRes( syncRes );
				}

				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
			else {
				String httpResponse = response.getHTTPResponse();
				String resultString = response.getResultString();

				if( syncJson ) {
					SyncRes syncRes = new SyncRes(Boolean.valueOf(true), "", null, null);
					step.setRes( syncRes );
				}

				if( rr.outputType == RequestResponse.OUTPUT_TYPE_FILE ) {
					log('d', "PM_MSxChannel", "Risposta a GetCampiArchivio: " + httpResponse + " " + resultString.length() + " caratteri\n" + resultString);
					String filePathJson = writeByteArrayToFileInDir(resultString.getBytes("utf-8"), rr.outputFileName, rr.outputDirPath);
					rr.outputFilePath = filePathJson;
				}
			}

		} catch (Exception e) {
			throw _handleException(e, syncStepContainer, step, false);
		}
	}


	private void passGetArchivio(String url, String siglaAzienda, boolean apriAzienda,
								 String data, String app, String archiviAppChecksum, String archivio,
								 String archivioChecksum,
								 RequestResponse reqResp, SyncStepContainer syncStepContainer)   {
		String command = "GetArchivio";
		SyncStep step = null;
		try   {
			boolean specificaAzienda = !preRequest(syncStepContainer, false);

			MSxRequest req = new MSxRequest();
			req.setCommand(command);
			if (Preferences.getInstance().isSyncOnlyNotEmptyFields())
				req.setVersione(3);
			else
				req.setVersione(2);
			req.addArgument("CodiceApp", app);
			req.addArgument("ChkApp", archiviAppChecksum);
			req.addArgument("CodiceArch", archivio);
			req.addArgument("ChkArch", archivioChecksum);
			if (specificaAzienda)   {
				req.addArgument("SiglaAzienda", getSiglaAzienda());
				req.addArgument("Data", getDataAzienda());
			}
			String body = req.getJsonString();
			log('d', "PM_MSxChannel", "----------");
			log('d', "PM_MSxChannel", "Richiesta:\n" + body);


			if (syncJson)   {
				step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, command, "Download record tabella", null);
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSteps().size());
			}

			MSxResponse response = postJsonString(url, req);
			if (!response.isError())  {
				String hr = response.getHTTPResponse();

				String resultString = response.getResultString();
				if (syncJson)   {
					SyncRes res = new SyncRes(true, "", null, null);
					step.setRes(res);
				}
				if (reqResp.outputType == RequestResponse.OUTPUT_TYPE_FILE)  {

					log('d', "PM_MSxChannel", "Risposta a " + command + ": " + hr + " "
							+ resultString.length() + " caratteri\n" + resultString);

					String fileNameJson = getFileNameForResponseJson(new String[]{command, archivio});
					String filePathJson = writeByteArrayToFileInDir(resultString.getBytes("utf-8"), fileNameJson, getPathInDirJson(new String[]{archivio}));
					reqResp.outputFilePath = filePathJson;
				}
			} else   {
				if (syncJson)   {
					SyncRes res = new SyncRes(false, response.getErrorString(true), null, null);
					step.setRes(res);
				}
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
		} catch (Exception ex)   {
			throw handleExceptionIdSessione(ex, syncStepContainer, step);
		}
    }

	private String _getFileName(String pref, String[] words, String suff) {
		StringBuffer s = new StringBuffer();
		s.append(pref);
		for (int i = 0; i < words.length; i++) {
			s.append("_" + words[i]);
		}
		s.append("." + suff);
		return s.toString().toLowerCase();
	}

	/**
	 * Costruisce il nome di un file json con prefisso "native"
	 * @param words la sequenza di parole chiave da mettere nel nome del file
	 */
	public String getFileNameForNativeJson(String[] words) {
		return _getFileName("native", words, "json");
	}

	/**
	 * Costruisce il nome di un file usato per serializzare una MSxRequest
	 * @param words la sequenza di parole chiave da mettere nel nome del file
	 */
	private String getFileNameForRequestJson(String[] words) {
		return _getFileName("request", words, "json");
	}

	/**
	 * Costruisce il nome di un file usato per serializzare una MSxResponse
	 * @param words la sequenza di parole chiave da mettere nel nome del file
	 */
	public String getFileNameForResponseJson(String[] words) {
		return _getFileName("response", words, "json");
	}

	/**
	 * Costruisce il percorso di cartella dove salvare i vari file json dell'applicazione corrente,
	 * aggiungendo alla cartella json della app le sottocartelle indicate, in minuscolo
	 */
	public String getPathInDirJson(String[] DirJsonPaths) {
		StringBuilder sPercorsoInDirJson = new StringBuilder();
		sPercorsoInDirJson.append(_currentAppJSONDirPath);
		for (int i= 0; i < DirJsonPaths.length; i++)  {
			String DirJsonPath = DirJsonPaths[i];
			sPercorsoInDirJson.append(File.separator + DirJsonPath.toLowerCase());
		}
		return sPercorsoInDirJson.toString();
	}

    private void passGetVarGenerali(String url, String siglaAzienda, boolean apriAzienda, String data)  {
    	String command = "GetVarGenerali";
    	try   {
    		boolean specificaAzienda = !preRequest(false);

    		MSxRequest req = new MSxRequest();
            req.setCommand(command);
            if (specificaAzienda)   {
	            req.addArgument("SiglaAzienda", getSiglaAzienda());
	            req.addArgument("Data", getDataAzienda());
            }

            String body = req.getJsonString();
	        log('d', "PM_MSxChannel", "----------");
	        log('d', "PM_MSxChannel", "Richiesta:\n" + body);

	        MSxResponse response = postJsonString(url, req);
            if (!response.isError())  {
                String hr = response.getHTTPResponse();
                String resultString = response.getResultString();

				log('d', "PM_MSxChannel", "Risposta a " + command + ": " + hr + " "
						+ resultString.length() + " caratteri\n" + resultString);

				String fileNameJson = getFileNameForResponseJson(new String[]{command});
				writeByteArrayToFileInDir(resultString.getBytes("utf-8"), fileNameJson, _currentAppJSONDirPath);
            } else   {
	            logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
            }
    	} catch (Exception ex)   {
			throw handleExceptionIdSessione(ex, null, null);
    	}
    }

	/**
	 * Ritorna il percorso assoluto locale dell'allegato a partire dal suo percorso assoluto
	 * sul gestionale
	 */
	public String getClientAbsolutePathFromGestAbsolutePath(String getAbsolutePath) {
		String path = _currentAppAttachmentsDirPath + File.separator + getClientRelativePathFromGestAbsolutePath(getAbsolutePath, true);
		return path;
	}

	public String getClientRelativePathFromGestAbsolutePath(String gestAbsolutePath, boolean withFileName) {
		String clientRelativePath = "";

		String dirAziendaGest = getSiglaAzienda();

		String fileSeparatorGest = "";
		if (gestAbsolutePath.indexOf("/") >= 0) {
			fileSeparatorGest = "/";
		} else {
			fileSeparatorGest = "\\";
		}
		StringTokenizer st = new StringTokenizer(gestAbsolutePath, fileSeparatorGest);
		ArrayList subPaths = new ArrayList();
		while (st.hasMoreTokens()) {
			subPaths.add(st.nextToken());
		}
		// senza nome file si salta l'ultimo elemento del percorso
		boolean canJump = false;
		if (!withFileName) {
			canJump = true;
		}
		for (int i = subPaths.size() - 1; i >= 0; i--) {
			if (canJump) {
				canJump = false;
				continue;
			} else {
				String subPath = (String) subPaths.get(i);
				if (subPath.toLowerCase().equals(dirAziendaGest.toLowerCase())) {
					break;
				} else {
					if (clientRelativePath.isEmpty()) {
						clientRelativePath = subPath;
					} else {
						clientRelativePath = subPath + File.separator + clientRelativePath;
					}
					continue;
				}

			}
		}
		return clientRelativePath;
	}

	/**
	 * Ritorna il percorso assoluto del file dato il percorso relativo a partire dalla cartella
	 * degli allegati
	 * @param relativePath
	 */
	public String getAttachmentAbsolutePathFromRelativePath(String relativePath) {
		return _currentAppAttachmentsDirPath + File.separator + relativePath;
	}

	/**
	 * Verifica che il percorso relativo indicato ricada nella cartella degli allegati
	 */
	private boolean isInAttachmentsDir(String relativePath) throws IOException {
		File base = new File(_currentAppAttachmentsDirPath + File.separator).getCanonicalFile();
		File target = new File(getAttachmentAbsolutePathFromRelativePath(relativePath)).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getPath().startsWith(basePath);
	}

	/**
	 * Scrive la stringa content su un file di testo
	 * @param content la stringa da scrivere
	 * @param textFile il file in cui scrivere
	 */
	public void writeStringToFile(String content, File textFile) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(textFile));
			writer.write(content);
			writer.flush();
			writer.close();
		} catch(Exception e) {
		}
	}

	/**
	 * Restituisce il contenuto di un file testuale come stringa
	 * @param textFile il file da leggere
	 */
	public String readFileAsString(File textFile) {
		String result = null;
		try {

			BufferedReader reader = new BufferedReader(new FileReader(textFile));
			StringBuilder sb = new StringBuilder();
			for (;;) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} catch(Exception e) {
		}
		return result;
	}

	/**
	 * Trasforma un elenco di file in un formato json, pronto per essere spedito con una GetFile
	 * al gestionale.
	 * @param files l'elenco dei file da comunicare al server
	 * @return l'elenco dei file in formato json
	 */
	private String filesToJson(ArrayList files) {
		JSONArray elencoFile = new JSONArray();
		for (int i = 0; i < files.size(); i++) {
			MxDBObject archFile = (MxDBObject) files.get(i);
			String[] propertyNames = archFile.getPropertyNames();
			for (int j = 0; j < propertyNames.length; j++) {



				JSONObject jsonEntry = new JSONObject();
				try {
					String percorso = (String) archFile.getPropertyValue(propertyNames[j]);

					String id = getClientRelativePathFromGestAbsolutePath(percorso, true);
					boolean exists = new File(getAttachmentAbsolutePathFromRelativePath(id)).exists();
					String length = "" + new File(getAttachmentAbsolutePathFromRelativePath(id)).length();

					// legge il valore del file con checksum
					File checksumFile = new File(getAttachmentAbsolutePathFromRelativePath
							(id + ".chk"));
					String checksum = "0";
					if (checksumFile.exists()) {
						checksum = readFileAsString(checksumFile);
					}
					jsonEntry.put("Id", id);
					jsonEntry.put("Percorso", percorso);
					jsonEntry.put("Esiste", exists);
					if (exists) {
						jsonEntry.put("Chk", checksum);
						jsonEntry.put("Len", length + "");
					}
				} catch (Exception ex) {
				} finally {
					elencoFile.put(jsonEntry);
				}
			}
		}
		return elencoFile.toString();
	}

	/**
	 * Scarica un array di file allegati con una getFile a blocchi
	 */
	private void passGetFileUsingBlocks(String codiceArchivio, ArrayList files, int numAllegatiPerRecord, String nomeUtenteOperazione,
										EventListener listener) {
		final int sizeBlock = 10;
		int numBlocks = files.size() / sizeBlock;
		if (files.size() % sizeBlock != 0) {
			numBlocks++;
		}
		logAlways('d', "PM_MSxChannel", "Numero file: " + files.size() + " da richiedere a blocchi di " + sizeBlock + " file"  + " => numero blocchi: " + numBlocks);
		int currentBlock = 0;
		int total = 0;
		int totalDownload = 0;
		int totalDelete = 0;
		boolean isLessThanLimit = true;
		long totalTimeBlock = 0;
		for (int b = 0; b < numBlocks && isLessThanLimit; b++) {
			long startTimeBlock = System.currentTimeMillis();
			ArrayList subSetFilePaths = new ArrayList();
			currentBlock =  b + 1;

			for (int i = 0; i < sizeBlock && (b * sizeBlock + i) < files.size(); i++) {
				subSetFilePaths.add(files.get(b * sizeBlock + i));
			}
			log('d', "PM_MSxChannel", "Blocco " + currentBlock + ": " + subSetFilePaths.size());


			total += subSetFilePaths.size() * numAllegatiPerRecord;
			String jsonElencoFile = filesToJson(subSetFilePaths);
			String sPercorsoDirJson;
			String fileNameJson;
			if (codiceArchivio == null || codiceArchivio.isEmpty()) {
				sPercorsoDirJson = _currentAppJSONAttachmentsDirPath;
				fileNameJson = getFileNameForResponseJson(new String[]{"GetFile", "" + (currentBlock)});
			}
			else {
				sPercorsoDirJson = _currentAppJSONAttachmentsDirPath;
				fileNameJson = getFileNameForResponseJson(new String[]{"GetFile", codiceArchivio, "" + (currentBlock)});
			}
			long startTimeBlockNetwork = System.currentTimeMillis();
			String filePathJson = passGetFile(jsonElencoFile, fileNameJson, sPercorsoDirJson);

			long stopTimeBlockNetwork = System.currentTimeMillis();
			long diffTimeBlockNetwork = stopTimeBlockNetwork - startTimeBlockNetwork;
			android.util.Log.e("PM_MSxChannel", "Tempo di rete blocco di (" + sizeBlock + ") file: " + diffTimeBlockNetwork + " ms");
			File fileJson = new File(filePathJson);
			FileReader fileReader = null;
			try  {
				fileReader = new FileReader(fileJson);
				BufferedReader bufReader = new BufferedReader(fileReader);
				JsonReader jsonReader = new JsonReader(bufReader);
				jsonReader.beginObject();


				String name;
				while (jsonReader.hasNext()) {
					name = jsonReader.nextName();
					if (name.equals("ElencoFile")) {
						jsonReader.beginArray();
						while(jsonReader.hasNext()) {
							jsonReader.beginObject();
							String id = "";
							boolean esiste = true;
							String chk = "";
							String contenuto = "";
							StringBuilder contenutoBuffer = new StringBuilder();
							while (jsonReader.hasNext()) {
								name = jsonReader.nextName();
								if (name.equals("Id")) {
									id = jsonReader.nextString();
								} else if (name.equals("Esiste")) {
									esiste = jsonReader.nextBoolean();
								} else if (name.equals("Chk")) {
									chk = jsonReader.nextString();
								} else if (name.equals("Len")) {
									jsonReader.nextString();
								} else if (name.equals("Contenuto")) {
									if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
										if (id.length() > 0 && isInAttachmentsDir(id)) {
											// scrive su file
											String pathFileContenuto = _currentAppAttachmentsDirPath + File.separator + id;
											BufferedOutputStream outputStreamContenuto = new BufferedOutputStream(new FileOutputStream(pathFileContenuto));
											try {
											jsonReader.beginArray();
											while(jsonReader.hasNext()) {
												String base64Chunk = jsonReader.nextString();
												outputStreamContenuto.write(
														Base64.decode(base64Chunk, Base64.DEFAULT));
											}
											jsonReader.endArray();
											outputStreamContenuto.flush();
											} finally {
											outputStreamContenuto.close();
											}

											// scrive chk su file
											if (chk.length() > 0) {
												String filePath = getAttachmentAbsolutePathFromRelativePath(id + ".chk");
												writeStringToFile(chk, new File(filePath));
												totalDownload++;
											}
										} else {
											jsonReader.beginArray();
											while(jsonReader.hasNext()) {
												String base64Chunk = jsonReader.nextString();
												contenutoBuffer.append(base64Chunk);
											}
											contenuto = contenutoBuffer.toString();
											jsonReader.endArray();
										}
									} else {
										contenuto = jsonReader.nextString();
									}
								} else {
									jsonReader.skipValue();
								}
							}
							jsonReader.endObject();

							if (id.length() > 0 && isInAttachmentsDir(id)) {
								if (contenuto.length() > 0) {
									byte[] contenutoFileAllegato = MxDBBase64.decodeToByteArray(contenuto);
									writeByteArrayToFileInDir(contenutoFileAllegato, id, _currentAppAttachmentsDirPath);
									// scrive chk su file
									if (chk.length() > 0) {
										String filePath = getAttachmentAbsolutePathFromRelativePath(id + ".chk");
										writeStringToFile(chk, new File(filePath));
										totalDownload++;
									}
								} else {
									// file non più esistente sul gestionale: cancella la copia locale
									if (!esiste) {
										String pathFileAllegato = _currentAppAttachmentsDirPath + File.separator + id;
										File fileAllegato = new File(pathFileAllegato);
										try {
											if (fileAllegato.exists()) {
												fileAllegato.delete();
												totalDelete++;
											}
											File chkFile = new File(getAttachmentAbsolutePathFromRelativePath(id + ".chk"));
											if (chkFile.exists()) {
												chkFile.delete();
											}
										} catch (Exception ex) {
											android.util.Log.e("PM_MSxChannel", "Eccezione cancellazione file allegato " + fileAllegato.getName() + ": " + ex.getMessage());
										}
									}
								}
							}
						}
						jsonReader.endArray();
					} else {
						jsonReader.skipValue();
					}
				}
				jsonReader.endObject();
				fileReader.close();
				String msg = nomeUtenteOperazione + " eseguiti: " + (total) + " di " + (files.size() * numAllegatiPerRecord)  + "";
				msg += " (Download eseguiti: " + totalDownload + ")";

				if (totalDelete > 0) {
					android.util.Log.e("PM_MSxChannel", "Cancellazioni eseguite: " + totalDelete);
				}

				long diffTimeBlock = System.currentTimeMillis() - startTimeBlock;
				android.util.Log.e("PM_MSxChannel", "Tempo di elaborazione blocco di (" + sizeBlock + ") file: " + diffTimeBlock + " ms");
				totalTimeBlock += diffTimeBlock;
				callEventListener(listener, "START_SYNC_ATTACH_ARCH_OP", msg, null);
				if (AppManager.getInstance().isSyncStoppedByUser()) {
					RuntimeException ex = new RuntimeException("Interruzione utente");
					throw new MSxNetworkException(ex);
				}
			} catch (Exception ex) {
				throw new MSxNetworkException(ex);
			} finally {
				GlobalUtils.closeQuietly(fileReader);
			}

		}
		long totalSecondsBlock = totalTimeBlock / 1000;
		android.util.Log.e("PM_MSxChannel", "Tempo di elaborazione di (" + files.size() + ") file: " + totalTimeBlock + " ms (" + totalSecondsBlock + " s)");
	}

	/**
	 * Richiede al gestionale i file indicati con il comando GetFile e salva la risposta su file
	 * @param jsonElencoFile la stringa con l'elenco dei file in formato json
	 * @param responseFileName il nome del file in cui salvare la risposta
	 * @param responseDirPath la cartella in cui salvare la risposta
	 * @return il percorso del file con la risposta
	 */
	private String passGetFile(String jsonElencoFile, String responseFileName, String responseDirPath) {

		String url = getUrl();
		getSiglaAzienda();
    	getDataAzienda();

    	String command = "GetFile";
        try   {
			MSxRequest req = new MSxRequest();
	        req.setCommand(command);
	        if (GlobalInfo.GEST_VERSION_CODE_LAST_ACCESS >= 63300) {
				req.setVersione(2);
			}
	        req.addArgument("SiglaAzienda", getSiglaAzienda());
	        req.addArgument("Data", getDataAzienda());
	        req.addArgument("ElencoFile", jsonElencoFile);


	        log('d', "PM_MSxChannel", "========== Preparazione richiesta file");
			req.getJsonString();
			logAlways('d', "PM_MSxChannel", "========== Inizio richiesta file");
	        MSxResponse response = postJsonString(url, req);
			logAlways('d', "PM_MSxChannel", "========== Fine richiesta file");
	        if (!response.isError())  {
	       	 	response.getHTTPResponse();
	       		MFileHandler.copy(response.getResultPath(), responseDirPath + File.separator + responseFileName);
				return responseDirPath + File.separator + responseFileName;
	        } else   {
	            logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
	       }
        } catch (Exception ex)   {
        	throw new MSxNetworkException(ex);
        }
    }
	
	
	private void _passAutoKeyArchivio(Sync sync, String sPercorsoFileJsonElencoChiavi,
			SyncStepContainer syncStepContainer)
	{
		final String sNomeArrayChiaviDaLeggere = "PxpAtc";
		
		String url = getUrl();
		getSiglaAzienda();
		getDataAzienda();
		String codiceApp = getCodiceApp();
		getChkApp();
		String codiceArchivio = sync.codiceArchivio;

		String command = "AutoKeyArchivio";
		SyncStep step = null;

		try {

			BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
			String jsonChiavi = readInputStreamAsString(is, "utf-8", -1);
			is.close();
			JSONObject json = new JSONObject(jsonChiavi);
			JSONArray elencoChiavi = json.getJSONArray("ElencoChiavi");

			MSxRequest req = new MSxRequest();

			req.setCommand(command);
			req.setVersione(3);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("CodiceArch", sync.codiceArchivio);
			req.addArgument("ElencoChiavi", elencoChiavi);

			// Registra lo step di sincronizzazione
			if (syncJson){
				step = new SyncStep();
				step.setName(command);
				step.setDescription("Upload record chiavi autocod");
				step.setType(SyncStep.VALUE_TYPE_REQUEST);
				step.setKeyType(SyncStep.VALUE_KEYTYPE_AUTOCOD);
				step.setRes(new SyncRes());
				step.setKeySet(sNomeArrayChiaviDaLeggere);
				step.setKeySetLen(elencoChiavi.length());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSize()+1);
			}
			// Esegui comando
			MSxResponse response = postJsonString(url, req);

			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
			// Recupero i valori da brileria
			String r = response.getResultString();
			JSONObject o = new JSONObject(r);
			JSONArray elencoChiaviConSuccesso = o.optJSONArray("ElencoChiavi");
			if(elencoChiaviConSuccesso == null) {
				elencoChiaviConSuccesso = new JSONArray();
			}
			JSONArray elencoChiaviConErrore = o.optJSONArray("ErroriChiavi");
			if(elencoChiaviConErrore == null) {
				elencoChiaviConErrore = new JSONArray();
			}

			String sPercorsoDirJson = getPathInDirJson(new String[] { codiceArchivio });
			String fileNameJson = getFileNameForResponseJson(new String[] { command, codiceArchivio, sNomeArrayChiaviDaLeggere });
			// Salva la risposta su file
			writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
				
			String sPercorsoFileJson = sPercorsoDirJson + File.separator + fileNameJson;
			if (syncJson) {
				step.getRes().setPath(sPercorsoFileJson);
				step.getRes().setNumChiaviOk(elencoChiaviConSuccesso.length());
				step.getRes().setNumChiaviConErrore(elencoChiaviConErrore.length());
			}

			// Aggiorna i dati dell'archivio su db
			MxRuntime.getRuntime().sync_putDatiArchiviApp(codiceArchivio, false, true, "ElencoChiavi", sPercorsoFileJson);

		} catch (Exception e) {
			throw _handleException(e, syncStepContainer, step, false);
		}
	}
	
	private void _passNewKeyArchivio(Sync sync, String sPercorsoFileJsonElencoChiavi,
			SyncStepContainer syncStepContainer)
	{
		final String sNomeArrayChiaviDaLeggere = "PxpNew";
		
		String url = getUrl();
		getSiglaAzienda();
		getDataAzienda();
		String codiceApp = getCodiceApp();
		getChkApp();
		String codiceArchivio = sync.codiceArchivio;
		String nomeArchivio = codiceArchivio;

		String command = "NewKeyArchivio";
		SyncStep step = null;

		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
			String jsonChiavi = readInputStreamAsString(is, "utf-8", -1);
			is.close();
			JSONObject json = new JSONObject(jsonChiavi);
			JSONArray elencoChiavi = json.getJSONArray("ElencoChiavi");

			MSxRequest req = new MSxRequest();

			req.setCommand(command);
			if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
				req.setVersione(4); // invia solo i campi non vuoti
			}
			else {
				req.setVersione(3);
			}
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("CodiceArch", sync.codiceArchivio);
			req.addArgument("Stampa", false);
			req.addArgument("ElencoChiavi", elencoChiavi);

			req.getJsonString();

			// Registra lo step di sincronizzazione
			if (syncJson) {
				step = new SyncStep();
				step.setName(command);
				step.setDescription("Upload record chiavi auto");
				step.setType(SyncStep.VALUE_TYPE_REQUEST);
				step.setKeyType(SyncStep.VALUE_KEYTYPE_AUTO);
				step.setRes(new SyncRes());
				step.setKeySet(sNomeArrayChiaviDaLeggere);
				step.setKeySetLen(elencoChiavi.length());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSize() + 1);
			}

			// Esegui comando
			MSxResponse response = postJsonString(url, req);

			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
			log('d', "PM_MSxChannel", "Comando " + command + " eseguito con successo");

			response.getHTTPResponse();
			// Recupero i valori da brileria
			String r = response.getResultString();
			JSONObject o = new JSONObject(r);
			JSONArray elencoChiaviConSuccesso = o.optJSONArray("ElencoChiavi");
			if(elencoChiaviConSuccesso == null) {
				elencoChiaviConSuccesso = new JSONArray();
			}
			JSONArray elencoChiaviConErrore = o.optJSONArray("ErroriChiavi");
			if(elencoChiaviConErrore == null) {
				elencoChiaviConErrore = new JSONArray();
			}

			String sPercorsoDirJson = getPathInDirJson(new String[] { codiceArchivio });
			String fileNameJson = getFileNameForResponseJson(new String[] { command, codiceArchivio, sNomeArrayChiaviDaLeggere });
			// Salva la risposta su file
			writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
			controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.NEW);

			String sPercorsoFileJson = sPercorsoDirJson + File.separator + fileNameJson;
			if (syncJson) {
				step.getRes().setPath(sPercorsoFileJson);
				step.getRes().setNumChiaviOk(elencoChiaviConSuccesso.length());
				step.getRes().setNumChiaviConErrore(elencoChiaviConErrore.length());
			}
            
			// Aggiorna Chiavi metadati su db
			MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(nomeArchivio, 2, "ElencoChiavi", "ErroriChiavi", sPercorsoFileJson, "");

		} catch (Exception e) {
			throw _handleException(e, syncStepContainer, step, false);
		}

	}
	
	private void _passPutKeyArchivio(Sync sync, String sPercorsoJsonChiaviDaLeggere, String sNomeArrayChiaviDaLeggere,
			SyncStepContainer syncStepContainer)
	{
		if ( (! sNomeArrayChiaviDaLeggere.equals("PxpVar")) && (! sNomeArrayChiaviDaLeggere.equals("PxpIns")) ) {
			throw new RuntimeException("Nome array non gestito: " + sNomeArrayChiaviDaLeggere);
		}
		
		String url = getUrl();
		getSiglaAzienda();
		getDataAzienda();
		String codiceApp = getCodiceApp();
		getChkApp();
		String codiceArchivio = sync.codiceArchivio;
		String nomeArchivio = codiceArchivio;

		String command = "PutKeyArchivio";
		SyncStep step = null;
		
		try {
			String sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[] { "elencochiavi", command, nomeArchivio, sNomeArrayChiaviDaLeggere });
			String sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[] { nomeArchivio, sNomeFileJsonElencoChiavi });
			 
			log('d', "PM_MSxChannel", "Prima di Recupero valori chiavi create da Brileria con valori modificati localmente: " + nomeArchivio
					+ " " + sNomeArrayChiaviDaLeggere
					+ " json input: " + sPercorsoJsonChiaviDaLeggere
					+ " json output: " + sPercorsoFileJsonElencoChiavi);

			if (syncJson) {
				step = new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "sync_getElencoDatiArchiviApp", "", null);
				step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
				step.setKeySet(sNomeArrayChiaviDaLeggere);
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSteps().size());
			}

			MxRuntime.getRuntime().sync_getElencoDatiArchiviApp(nomeArchivio, false, sNomeArrayChiaviDaLeggere, sPercorsoJsonChiaviDaLeggere,
					"ElencoChiavi", "", sPercorsoFileJsonElencoChiavi);
			if (syncJson) step.getRes().setSuccess(true);

			log('d', "PM_MSxChannel", "Dopo Recupero valori chiavi create da Brileria con valori modificati localmente: " + nomeArchivio
					+ " " + sPercorsoFileJsonElencoChiavi);

			BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
			String jsonChiavi = readInputStreamAsString(is, "utf-8", -1);
			is.close();
			JSONObject json = new JSONObject(jsonChiavi);
			JSONArray elencoChiavi = json.getJSONArray("ElencoChiavi");
			
			MSxRequest req = new MSxRequest();

			req.setCommand(command);
			if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
				req.setVersione(5); // invia solo i campi non vuoti
			}
			else {
				req.setVersione(4);
			}
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("CodiceArch", sync.codiceArchivio);
			boolean isInserimento = false;
			if (sNomeArrayChiaviDaLeggere.equals("PxpIns")) {
				isInserimento = true;
			}
			req.addArgument("Inserimento", isInserimento);
			req.addArgument("Stampa", false);
			req.addArgument("ElencoChiavi", elencoChiavi);

			req.getJsonString();
			// Registra lo step di sincronizzazione
			if (syncJson) {
				step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, command, "", null);
				step.setKeySet(sNomeArrayChiaviDaLeggere);
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSteps().size());
			}

			// Esegui comando
			MSxResponse response = postJsonString(url, req);

			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
			log('d', "PM_MSxChannel", "Comando " + command + " eseguito con successo");
			if (syncJson) step.getRes().setSuccess(true);

			// Recupero i valori da brileria
            response.getHTTPResponse();
			String r = response.getResultString();
			JSONObject o = new JSONObject(r);
			JSONArray chiaviConValore = o.optJSONArray("ElencoChiavi");
			if(chiaviConValore == null) {
				chiaviConValore = new JSONArray();
			}
			JSONArray chiaviConErrore = o.optJSONArray("ErroriChiavi");
			if(chiaviConErrore == null) {
				chiaviConErrore = new JSONArray();
			}
			int numeroChiaviConValore = chiaviConValore.length();
			int numeroChiaviConErrore = chiaviConErrore.length();
			int numeroChiaviTotali = numeroChiaviConValore + numeroChiaviConErrore;
			
			String sPercorsoDirJson = getPathInDirJson(new String[] { codiceArchivio });
			String fileNameJson = getFileNameForResponseJson(new String[] { command, codiceArchivio, sNomeArrayChiaviDaLeggere });
			writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
			// Registra le operazioni in controlloApp
            if (isInserimento) {
                controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.INS);
            } else {
                controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.VAR);
            }
			sPercorsoFileJsonElencoChiavi = sPercorsoDirJson + File.separator + fileNameJson;
			if (syncJson) {
				step.getRes().setPath(sPercorsoFileJsonElencoChiavi);
				step.getRes().setNumChiaviOk(numeroChiaviConValore);
				step.getRes().setNumChiaviConErrore(numeroChiaviConErrore);
			}
            
			// Aggiorna Chiavi metadati su db
			MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(nomeArchivio, 1, "ElencoChiavi", "ErroriChiavi", sPercorsoFileJsonElencoChiavi, "");

		} catch (Exception e) {
			throw _handleException(e, syncStepContainer, step, false);
		}
	}
	
	private void _passSincArchivioPxpIns(Sync sync, String sPercorsoJsonChiaviDaLeggere,
			SyncStepContainer syncStepContainer)
	{
		_passPutKeyArchivio(sync, sPercorsoJsonChiaviDaLeggere, "PxpIns", syncStepContainer);
	}

	private void _passSincArchivioPxpVar(Sync sync, String sPercorsoJsonChiaviDaLeggere,
			SyncStepContainer syncStepContainer)
	{
		_passPutKeyArchivio(sync, sPercorsoJsonChiaviDaLeggere, "PxpVar", syncStepContainer);
	}

	private String _sprixExecCollageServer(String nomeCollage, String nomeEtichetta,
			String codiceAppEstensione, String jsonInput, boolean returnPathFile)
	{
		String command = "EseguiEticCollageRemoto";
		try {
			String url = getUrl();
			String siglaAzienda = getSiglaAzienda();
			String dataAzienda = getDataAzienda();
			String codiceApp = getCodiceApp();
			String chkApp = getChkApp();

			MSxRequest req = new MSxRequest();
			req.setCommand(command);
			req.setVersione(2);
			req.addArgument("SiglaAzienda", siglaAzienda);
			req.addArgument("Data", dataAzienda);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("ChkApp", chkApp);
			// Il codice app estensione e' facoltativo
			if ((codiceAppEstensione != null) && (codiceAppEstensione.length() > 0)) {
				req.addArgument("CodiceAppEst", codiceAppEstensione);
			}
			req.addArgument("NomeCollage", nomeCollage);
			req.addArgument("NomeEtichetta", nomeEtichetta);
			String jsonInputText = ((jsonInput == null) || jsonInput.isEmpty()) ? "{}" : jsonInput;
			JSONObject json = new JSONObject(jsonInputText);
			req.addArgument("DatiInput", json);
			req.getJsonString();
			MSxResponse response = postJsonString(url, req);

            response.getHTTPResponse();
			Log.e("PM_MSxChannel", "Risposta a " + command);
			if (response.isError()) {
				logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}

			return returnPathFile ? response.getResultPath() : response.getResultString();

		} catch (Throwable e) {
			logAlways('e', "PM_MSxChannel", "Il comando " + command + " ha sollevato una eccezione");
			throw _handleException(e, null, null, false);
		}
	}

	private List<MxDBObject> _sprixSincArchivio(final Sync sync, final PutOrNewOrAutoKey cmd, boolean withPrint,
												final String printType, boolean isDoc, final String sJsonChiaviConDati)
	{
		List<MxDBObject> result = _sprixPutOrNewOrAutoKeyArchivio(sync, cmd, withPrint, printType, isDoc, sJsonChiaviConDati);
		return result;
	}
	
	private ArrayList jsonResponsePutKeyArchivioSprixToList(String jsonString)
	{
		ArrayList list = new ArrayList();
		try {
			JSONObject json = new JSONObject(jsonString);
			json.optJSONArray("ElencoChiavi");
			json.optJSONArray("ErroriChiavi");
			json.optJSONArray("ElencoStampe");
			json.optJSONArray("ErroriStampe");

		} catch (Exception e) {
			// Ignore
		}
		return list;
	}
	
	private void _sprixTestSincRecArchivio(Sync sync, String sJsonChiaviConDati)
	{
		try {			
			getUrl();
			String siglaAzienda = getSiglaAzienda();
			String dataAzienda = getDataAzienda();
			String codiceApp = getCodiceApp();
			String chkApp = getChkApp();
			String codiceArchivio = sync.codiceArchivio;
			String chkArchivio = sync.chkArchivio;

			String command = "TestSincRecArchivio";

			MSxRequest req = new MSxRequest();
			req.setCommand(command);
			req.setVersione(1);
			req.addArgument("SiglaAzienda", siglaAzienda); 
			req.addArgument("Data", dataAzienda);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("ChkApp", chkApp);
			req.addArgument("CodiceArch", codiceArchivio);
			req.addArgument("ChkArch", chkArchivio);
			JSONArray jsonArrayChiaviConDati = new JSONArray(sJsonChiaviConDati);
			req.addArgument("ElencoChiavi", jsonArrayChiaviConDati);
            MSxResponse response = postJsonString(getUrl(), req);
            if (response.isError()) {
            	logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
            }
            log('d', "PM_MSxChannel", "Comando " + command + " eseguito con successo");
            response.getHTTPResponse();
            // Recupero i valori da brileria
            String r = response.getResultString();
			log('d', "PM_MSxChannel", "Risposta: " + r);
           
        } catch (Exception e) {
        	throw _handleException(e, null, null, false);
        }
	}

	// Helper class to manage the PutKey, NewKey or AutoKey command
	public class PutOrNewOrAutoKey {
		
		public static final int UNDEFINED = 0;
		public static final int PUT_KEY = 1;
		public static final int NEW_KEY = 2;
		public static final int AUTO_KEY = 3;
		
		private int command = UNDEFINED;

		public PutOrNewOrAutoKey(String creatoDa) {
			if(creatoDa.equals("R") || creatoDa.equals("L"))
				command = PUT_KEY;
			else if (creatoDa.equals("A"))
				command = NEW_KEY;	
			else if (creatoDa.equals("C")) {
				command = AUTO_KEY;
			} 
		}
		
		public boolean isPutKey() {
			return command == PUT_KEY;
		}
		
		public boolean isNewKey() {
			return command == NEW_KEY;
		}
		
		public boolean isAutoKey() {
			return command == AUTO_KEY;
		}
		
	}

	
	@SuppressWarnings("unused")
	private List<MxDBObject> _sprixPutOrNewOrAutoKeyArchivio(
			Sync sync,
			PutOrNewOrAutoKey command,  
			boolean stampa, 
			String tipoStampa,
			boolean isDocumenti,
			String sJsonChiaviConDati) {
		
		try {

			// Invia al server le chiavi con i dati (NewKey, AutoKey o PutKey), salva la risposta
			// in un file json e aggiorna di conseguenza i dati locali dell'archivio.

			getUrl();
			String siglaAzienda = getSiglaAzienda();
			String data = getDataAzienda();
			String codiceApp = getCodiceApp();
			String chkApp = getChkApp();
			String codiceArchivio = sync.codiceArchivio;
			String chkArchivio = sync.chkArchivio;
			
			//-------------------------------------------------------------------------
			
			String command2 = "";

			if (command.isNewKey())
				command2 = "NewKeyArchivio";
			else
				if (command.isAutoKey())
					command2 = "AutoKeyArchivio";
				else 
					command2 = "PutKeyArchivio";
			
			//-------------------------------------------------------------------------

			// Creo il comando JSON
			MSxRequest req = new MSxRequest();
			req.setCommand(command2);

			// la versione dipende dal comando e dalla sincronizzazione dei soli campi non vuoti
			if (command.isNewKey()) {
				if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
					req.setVersione(4);
				} else {
					req.setVersione(3); 
				}
			} else if (command.isAutoKey()) {
				req.setVersione(3);
			} else {
				if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
					req.setVersione(5);
				} else {
					req.setVersione(4);
				}
			}

			req.addArgument("SiglaAzienda", siglaAzienda);
			req.addArgument("Data", data);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("ChkApp", chkApp);
			req.addArgument("CodiceArch", codiceArchivio);
			req.addArgument("ChkArch", chkArchivio);

			if (command2.equals("PutKeyArchivio")) {
			}

			if (command.isPutKey() || command.isNewKey()) {
				if (stampa) {
					req.addArgument("Stampa", true);
					req.addArgument("TipoStampa", tipoStampa);
				} else {
					req.addArgument("Stampa", false);	
				}

			}

			JSONArray jsonArrayChiaviConDati = new JSONArray(sJsonChiaviConDati);
			jsonArrayChiaviConDati.length();

			req.addArgument("ElencoChiavi", jsonArrayChiaviConDati);

			String chiaveDocOriginale = "";
			if(isDocumenti) {

				JSONObject jDocDaSincronizzare = jsonArrayChiaviConDati.getJSONObject(0);
				chiaveDocOriginale = jDocDaSincronizzare.getString("Chiave");
			}

			req.getJsonString();

			
			
			MSxResponse response = postJsonString(getUrl(), req);

			if (response.isError()) {

				logAlways('e', "PM_MSxChannel" , "Comando "+command2+" non eseguito a causa di un errore");
				throw new MSxNetworkException(response);

			} else {

				log('d', "PM_MSxChannel" ,"Comando "+command2+" eseguito con successo");

				response.getHTTPResponse();

				String r = response.getResultString();
				JSONObject jsonResponse = new JSONObject(r);

				JSONArray jaElencoChiavi = jsonResponse.optJSONArray("ElencoChiavi");
				JSONArray jaErroriChiavi = jsonResponse.optJSONArray("ErroriChiavi");

				int numeroElencoChiavi = jaElencoChiavi == null ? 0 : jaElencoChiavi.length();
				int numeroErroriChiavi = jaErroriChiavi == null ? 0 : jaErroriChiavi.length();

				// The response is written to disk before the local update, because the runtime
				// calls below read the keys from that file path and not from the string.
				// the subfolders are named after the lowercase .marc files, as in getPathInDirJson
				String sPercorsoDirJson = _currentAppSprixJSONDirPath + File.separator + codiceArchivio.toLowerCase();
				String fileNameJson = getFileNameForResponseJson(new String[] {
					command2, 
					codiceArchivio, 
					"ElencoChiavi"
				});
				String sPercorsoFileJsonElencoChiavi = writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);

				if(command.isNewKey()) {

					controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.NEW);
					MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(codiceArchivio, 2, "ElencoChiavi", "ErroriChiavi", sPercorsoFileJsonElencoChiavi, "");
				} else {
					if(command.isAutoKey()) {
						controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.NEW);
						MxRuntime.getRuntime().sync_putDatiArchiviApp(codiceArchivio, false, true, "ElencoChiavi", sPercorsoFileJsonElencoChiavi);
					} else {
						// PutKey
						controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.VAR);
						MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(codiceArchivio, 1, "ElencoChiavi", "ErroriChiavi", sPercorsoFileJsonElencoChiavi, "");	
					}
				}

				controlloApp.getInstance().eseguiEventoPostSync();

				ArrayList<MxDBObject> list = new ArrayList<MxDBObject>();
				MxDBObject o = new MxDBObject();
				if (numeroElencoChiavi + numeroErroriChiavi == 1 && numeroElencoChiavi == 1 ||
						numeroElencoChiavi == 0 && numeroErroriChiavi == 0) {

					o.setPropertyValue("ErroreChiave", "");
					
					if(isDocumenti) {

						String chiaveDocFinale = "";
						if (numeroElencoChiavi == 1) {
							JSONObject jDocSincronizzato = jaElencoChiavi.getJSONObject(0);

							chiaveDocFinale = jDocSincronizzato.optString("ChiaveNuova");
						}

						String cCHiaveFinaleDaUtilizzare = chiaveDocFinale.isEmpty() ? chiaveDocOriginale : chiaveDocFinale;
						int numDoc = MxRuntime.getRuntime().getNumDocPerSRVSYNCDOC(codiceArchivio, cCHiaveFinaleDaUtilizzare);
						o.setPropertyValue("NumDoc", numDoc);

					}

					if(stampa) {

						JSONArray jaElencoStampe = jsonResponse.optJSONArray("ElencoStampe");
						JSONArray jaErroriStampe = jsonResponse.optJSONArray("ErroriStampe");

						int numeroElencoStampe = jaElencoStampe == null ? 0 : jaElencoStampe.length();
						int numeroErroriStampe = jaErroriStampe == null ? 0 : jaErroriStampe.length();

						if (numeroElencoStampe + numeroErroriStampe == 1 && numeroElencoStampe == 1) {

							// preparo la stampa
							String timeStampWithOnlyNumbers = GlobalUtils.getTimeStampWithOnlyNumbers();
							int index = 0;
							String pathFileStampa = _currentAppTempDirPath + File.separator + "stp" + (index + 1) + "_" + timeStampWithOnlyNumbers + ".pdf";

							o.setPropertyValue("ErroreStampa", "");
							
							JSONObject jStampa = jaElencoStampe.getJSONObject(index); // c'e' una sola stampa
							Object fileContentInBase64 = jStampa.opt("FileStampaPdf");
							// il pdf arriva in piu' chunk base64
							boolean isFileStampaPdfPresente = false;

							if (fileContentInBase64 instanceof JSONArray) {
								
								BufferedOutputStream outputStreamContenuto = new BufferedOutputStream(new FileOutputStream(pathFileStampa));
								JSONArray base64chunks = (JSONArray) fileContentInBase64;

								for(int i = 0; i < base64chunks.length(); i++) {
									outputStreamContenuto.write(Base64.decode(base64chunks.getString(i), Base64.DEFAULT));
								}
								outputStreamContenuto.flush();
								outputStreamContenuto.close();
								isFileStampaPdfPresente = true;
							}

							if(isFileStampaPdfPresente) {
								o.setPropertyValue("PathFileStampa", pathFileStampa);
							} else {
								o.setPropertyValue("PathFileStampa", "");
							}
						} else {
							if (numeroElencoStampe + numeroErroriStampe == 1 && numeroErroriStampe == 1) {
								o.setPropertyValue("ErroreStampa", jaErroriStampe.getJSONObject(0).optString("Errore"));
							}
						}
					}

				} else {
					if (numeroElencoChiavi + numeroErroriChiavi == 1 && numeroErroriChiavi == 1) {
						String errore = jaErroriChiavi.getJSONObject(0).optString("Errore");
						errore += " (" + codiceArchivio + " " + jaErroriChiavi.getJSONObject(0).optString("Chiave") + ")";
						o.setPropertyValue("ErroreChiave", errore);
					} 
				}
				list.add(o);
				
				return list;
			}

		} catch (Exception e) {
			throw _handleException(e, null, null, false);
		}

	}


	private void _passSincArchivioPxpDel(
			Sync sync,
			String sPercorsoJsonChiaviDaCancellare
			) {

		getUrl();
		getSiglaAzienda();
		getDataAzienda();
		String codiceApp = getCodiceApp();
		getChkApp();
		String codiceArchivio = sync.codiceArchivio;
		String nomeArchivio = codiceArchivio;

		try {

			String command = "DelKeyArchivio";

			BufferedInputStream is = new BufferedInputStream(new FileInputStream(
					new File(sPercorsoJsonChiaviDaCancellare)));
			String jsonChiaviDaCancellare = 
					readInputStreamAsString(is, "utf-8", -1);
			is.close();

			JSONObject json = new JSONObject(jsonChiaviDaCancellare);
			JSONArray elencoChiavi = json.getJSONArray("PxpDel");

			MSxRequest req = new MSxRequest();
			req.setCommand(command);
			req.addArgument("CodiceApp", codiceApp);
			req.addArgument("CodiceArch", sync.codiceArchivio);
			req.addArgument("ElencoChiavi", elencoChiavi);

			String body = req.getJsonString();

			// scrivo il body
			String sPercorsoDirJson = getPathInDirJson(new String[] {
				codiceArchivio	
			});
			String fileNameJson = getFileNameForRequestJson(new String[] {
				command, 
				codiceArchivio
			});
			writeByteArrayToFileInDir(body.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);


			MSxResponse response = postJsonString(getUrl(), req);
			if (response.isError()) {
				logAlways('e', "PM_MSxChannel" , "Comando " + command + " non eseguito a causa di un errore");
				throw new MSxNetworkException(response);

			} else {

				log('d', "PM_MSxChannel" ,"Comando "+command+" eseguito con successo");
				response.getHTTPResponse();
				String r = response.getResultString();

				// scrivo la response (json delle chiavi da cancellare localmente)
				fileNameJson = getFileNameForResponseJson(new String[] {
					command, 
					codiceArchivio,
					"PxpDel"
				});
				String sPercorsoJsonChiaviDaCancellareLocalmente = writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
				controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.DEL);
				MxRuntime.getRuntime().sync_delDatiArchiviApp(nomeArchivio, false, "ElencoChiavi", "ErroriChiavi", sPercorsoJsonChiaviDaCancellareLocalmente);

			}

		} catch (Exception e) {
			throw _handleException(e, null, null, false);
		}

	}


	private void _passSincArchivioAppDel(
			Sync sync,
			String sPercorsoJsonChiaviDaCancellare,
			String sNomeArrayChiaviDaCancellare,
			SyncStepContainer syncStepContainer
		) {

		if (!(sNomeArrayChiaviDaCancellare.equals("AppDel") || sNomeArrayChiaviDaCancellare.equals("AppDelAnno"))) {
			throw new RuntimeException("Nome array non gestito: " + sNomeArrayChiaviDaCancellare);
		}

		String codiceArchivio = sync.codiceArchivio;
		String nomeArchivio = codiceArchivio;

		SyncStep step = null;

		try {

			if (syncJson) {
				step = new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "sync_delDatiArchiviApp", "", null);
				step.setKeySet("AppDel");
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSteps().size());
			}

			MxRuntime.getRuntime().sync_delDatiArchiviApp(nomeArchivio, true, sNomeArrayChiaviDaCancellare, "", sPercorsoJsonChiaviDaCancellare);

			if(syncJson) {
				step.getRes().setSuccess(true);
			}

		} catch (Exception e) {

			throw _handleException(e, syncStepContainer, step, false);

		}

	}

	private void _passSincArchivioAppVar(
			Sync sync,
			JSONArray appVar, int appVarLen,
			SyncStepContainer syncStepContainer,
			EventListener listener
			) {

		_passGetKeyOrCampiArchivio(
			appVar, 
			appVarLen, 
			"AppVar", 
			sync.codiceArchivio, 
			sync.chkArchivio,
			true,
			null,
			syncStepContainer,
			listener
		);

	}


	private void _passSincArchivioAppIns(
			Sync sync,
			JSONArray appIns, int appInsLen,
			SyncStepContainer syncStepContainer,
			EventListener listener
			) {

		_passGetKeyOrCampiArchivio(
			appIns,
			appInsLen,
			"AppIns",
			sync.codiceArchivio,
			sync.chkArchivio,
			true,
			null,
			syncStepContainer,
			listener
		);

	}


	private void _passSincArchivioAppVarCampi(
			JSONArray appVarCampi, int appVarCampiLen,
			JSONArray campi,
			String codiceArchivio, String chkArchivio,
			SyncStepContainer syncStepContainer,
			EventListener listener
			) {

		_passGetKeyOrCampiArchivio(
				appVarCampi, 
				appVarCampiLen, 
				"AppVar", 
				codiceArchivio, 
				chkArchivio, 
				false, // da campi
				campi, 
				syncStepContainer, 
				listener
		);

	}

    /**
     * Richiede al server, a blocchi di chiavi, le chiavi o i campi dell'archivio e li inserisce nel database.
     */
    private void _passGetKeyOrCampiArchivio(JSONArray appIns, int appInsLen, String type, String codiceArchivio, String chkArchivio, boolean isCampiCompleti, JSONArray campiAggiunti, SyncStepContainer syncStepContainer, EventListener listener) {
        String codiceApp;
        String chkApp;
        String command;
        boolean sendChecks;
        boolean bCampiCompleti;
        boolean bSostituzioneDati;
        getUrl();
        getSiglaAzienda();
        getDataAzienda();
        codiceApp = getCodiceApp();
        chkApp = getChkApp();
        if (isCampiCompleti) {
            command = "GetKeyArchivio";
            sendChecks = false;
            bSostituzioneDati = false;
            bCampiCompleti = true;
        } else {
            command = "GetCampiArchivio";
            sendChecks = true;
            bSostituzioneDati = false;
            bCampiCompleti = false;
        }
        SyncStep step = null;
        int total = 0;
        double totalTimeProcess = 0.0;
        double totalTimeRequest = 0.0;
        double totalTimeResponse = 0.0;
        double totalTimeReadJSON = 0.0;
        double totalTimeWriteFile = 0.0;
        double totalTimeInsert = 0.0;
        long startTimeBlockMillis;
        long stopTimeBlockMillis;
        int numBlocks;
        int sizeBlock;

        if (appInsLen > 0) {
            sizeBlock = 100;

            try {

                numBlocks = appInsLen / sizeBlock;
                if (appInsLen % 100 != 0) numBlocks++;
                log('d', "PM_MSxChannel", "Numero chiavi: " + appInsLen + " da richiedere a blocchi di " + sizeBlock + " chiavi => numero blocchi: " + numBlocks);

                boolean enableBlockExec = true;

                if (!enableBlockExec) {
                    sizeBlock = appInsLen;
                    numBlocks = 1;
                }

                for (int b = 0; (b < numBlocks) && (b * 100 < 200000); b++) {

                    startTimeBlockMillis = System.currentTimeMillis();

                    long startTimeRequestMillis = System.currentTimeMillis();

                    JSONArray subSetAppIns = new JSONArray();

                    int currentBlock = b + 1;

                    for (int i = 0; (i < sizeBlock) && ((b * sizeBlock + i) < appIns.length()); i++) {
                        subSetAppIns.put(appIns.get(b * sizeBlock + i));
                    }

                    MSxRequest req;
                    req = new MSxRequest();
                    req.setCommand(command);

                    if (Preferences.getInstance().isSyncOnlyNotEmptyFields()) {
                        req.setVersione(3);
                    } else {
                        req.setVersione(2);
                    }

                    req.addArgument("CodiceApp", codiceApp);

                    req.addArgument("CodiceArch", codiceArchivio);

                    if (sendChecks) {
                        req.addArgument("ChkApp", chkApp);
                        req.addArgument("ChkArch", chkArchivio);
                    }

                    if (! isCampiCompleti) {
                        if (campiAggiunti != null) {
                            if (campiAggiunti.length() > 0) {
                                req.addArgument("ElencoCampi", campiAggiunti);
                            }
                        }
                    }

                    if (! _apriAzienda) {
                        req.addArgument("SiglaAzienda", getSiglaAzienda());
                        req.addArgument("Data", getDataAzienda());
                    }

                    if (syncJson) {
                        step = new SyncStep(SyncStep.VALUE_TYPE_REQUEST, command, "", null);

                        step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
                        step.setKeySet(type);
                        step.setKeySetLen(subSetAppIns.length());

                        SyncRes res = new SyncRes();

                        step.setRes(res);

                        syncStepContainer.getSteps().add(step);
                        syncStepContainer.setSize(syncStepContainer.getSteps().size());
                    }

                    log('d', "PM_MSxChannel", "Richiesta blocco: " + (currentBlock) + ", numero chiavi: " + subSetAppIns.length());
                    req.addArgument("ElencoChiavi", subSetAppIns);

                    // Esegue la richiesta
                    String body = req.getJsonString();

                    long stopTimeRequestMillis = System.currentTimeMillis();

                    totalTimeRequest += diffSeconds(startTimeRequestMillis, stopTimeRequestMillis);

                    log('d', "PM_MSxChannel", "Invio " + command + " con body JSON: " + body.length() + " caratteri\n" + body);

                    long startTimeResponseMillis = System.currentTimeMillis();

                    MSxResponse response = postJsonString(getUrl(), req);

                    long stopResponseFileMillis = System.currentTimeMillis();

                    totalTimeResponse += diffSeconds(startTimeResponseMillis, stopResponseFileMillis);

                    log('d', "PM_MSxChannel", "Risposta blocco: " + (currentBlock) );

                    if (response.isError()) {
                        logAlways('e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore");
                        throw new MSxNetworkException(response);
                    }

                    if (syncJson) {
                        step.getRes().setSuccess(true);
                    }

                    String hr = response.getHTTPResponse();
                    String r = response.getResultString();

                    long startTimeReadJSONMillis = System.currentTimeMillis();

                    log('d', "PM_MSxChannel", "Risposta JSON a " + command + ": " + hr + " " + r.length() + " caratteri\n" + r);

                    long startTimeWriteFileMillis = System.currentTimeMillis();

                    String sPercorsoDirJson = getPathInDirJson( new String[]{ codiceArchivio, type } );
                    String fileNameJson = getFileNameForResponseJson(new String[]{ command, codiceArchivio, "" + (currentBlock) } );

                    writeStringToFileInDir( r, fileNameJson, sPercorsoDirJson );

                    long stopTimeWriteFileMillis = System.currentTimeMillis();

                    totalTimeWriteFile += diffSeconds(startTimeWriteFileMillis, stopTimeWriteFileMillis);

                    controlloApp.getInstance().addPostSyncApp(r, codiceArchivio, controlloAppTipoOperazione.INS);

                    JSONObject o = new JSONObject(r);

                    JSONArray chiaviConValore = o.optJSONArray("ElencoChiavi");
                    if (chiaviConValore == null) {
                        chiaviConValore = new JSONArray();
                    }

                    JSONArray chiaviConErrore = o.optJSONArray("ErroriChiavi");
                    if (chiaviConErrore == null) {
                        chiaviConErrore = new JSONArray();
                    }

                    int numeroChiaviConValore = chiaviConValore.length();
                    int numeroChiaviConErrore = chiaviConErrore.length();
                    int numeroChiavi = numeroChiaviConValore + numeroChiaviConErrore;

                    long stopTimeReadJSONMillis = System.currentTimeMillis();

                    totalTimeReadJSON += diffSeconds(startTimeReadJSONMillis, stopTimeReadJSONMillis);

                    log('d', "PM_MSxChannel", "Dettaglio. Chiavi con valore: " + numeroChiaviConValore + " + Chiavi con errore: " + numeroChiaviConErrore + " = " + numeroChiavi);

                    if (syncJson) {
                        step.getRes().setPath(sPercorsoDirJson + File.separator + fileNameJson);
                        step.getRes().setNumChiaviOk(numeroChiaviConValore);
                        step.getRes().setNumChiaviConErrore(numeroChiaviConErrore);
                    }

                    boolean useNativeSync = true;

                    if (useNativeSync) {

                        if (syncJson) {
                            step = new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "sync_putDatiArchiviApp", "", null);
                            step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
                            step.setKeySet(type);

                            SyncRes res = new SyncRes();

                            step.setRes(res);

                            syncStepContainer.getSteps().add(step);
                            syncStepContainer.setSize(syncStepContainer.getSteps().size());
                        }

                        String sPercorsoFileJson = sPercorsoDirJson + File.separator + fileNameJson;

                        Date start = new Date();

                        MxRuntime.getRuntime().sync_putDatiArchiviApp(codiceArchivio, bSostituzioneDati, bCampiCompleti, "ElencoChiavi", sPercorsoFileJson);

                        double timeInsertBlock = (new Date().getTime() - start.getTime()) / 1000.0;
                        logAlways('d', "PM_MSxChannel", "Inseriti " + subSetAppIns.length() + " record " + codiceArchivio + " nel database in " + timeInsertBlock + " secondi");
                        totalTimeInsert += timeInsertBlock;

                        if (syncJson) {
                            step.getRes().setSuccess(true);
                        }

                        total += subSetAppIns.length();

                        stopTimeBlockMillis = System.currentTimeMillis();

                        double timeProcessBlock = (stopTimeBlockMillis - startTimeBlockMillis) / 1000.0;
                        logAlways('d', "PM_MSxChannel", "Inseriti " + subSetAppIns.length() + " record " + codiceArchivio  + " in " + timeProcessBlock + " secondi");
                        totalTimeProcess += timeProcessBlock;

                        callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP", "Inserimenti mobile eseguiti: " + total + " di " + appInsLen, null);
                    }

                    String logInfo = "Inseriti " + total + " record " + codiceArchivio + " in " + totalTimeProcess + " secondi";
                    logInfo += " (";
                    logInfo += "tempo costruzione richiesta " + totalTimeRequest + " secondi";
                    logInfo += ", tempo lettura risposta rete " + totalTimeResponse + " secondi";
                    logInfo += ", tempo lettura JSON " + totalTimeReadJSON + " secondi";
                    logInfo += ", tempo scrittura file " + totalTimeWriteFile + " secondi";
                    logInfo += ", tempo inserimento db " + totalTimeInsert + " secondi";
                    logInfo += ")";
                    logAlways('d', "PM_MSxChannel", logInfo);
                }
            } catch (Exception e) {
                throw handleExceptionIdSessione(e, syncStepContainer, step);
            }
        }
    }

    private MSxNetworkException handleExceptionIdSessione(Exception e, SyncStepContainer syncStepContainer, SyncStep step) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        return _handleException(e, syncStepContainer, step, MSxChannel.getInstance().isIdSessioneVariato());
    }

    private double diffSeconds(long startMillis, long stopMillis) {
        double diffSeconds = (stopMillis - startMillis) / 1000.0;
        return diffSeconds;
    }

    /**
     * Gestisce la sincronizzazione dell'archivio in sola lettura.
     * Simile a passSincArchivioLetturaScritturaUnidirect
     */
    private void passSincArchivioSolaLettura(String urlString, String siglaAzienda, boolean apriAzienda, String dataAzienda, String app, String chkApp, String archivio, String chkArchivio, String dataUltimaSinc, SyncStepContainer syncStepContainer) {
        String url;
        String codiceApp;
        String nomeArchivio;
        SyncStep step = null;
        try {
            log('d', "PM_MSxChannel", archivio + " archivio da sincronizzare con comando GetArchivio() in quanto in sola lettura");
            url = urlString;
            codiceApp = app;
            nomeArchivio = archivio;
            RequestResponse rr = new RequestResponse();
            rr.outputType = RequestResponse.OUTPUT_TYPE_FILE;
            rr.outputDirPath = getPathInDirJson( new String[]{ archivio } );
            rr.outputFileName = getFileNameForResponseJson( new String[]{ "GetArchivio", archivio } );
            passGetArchivio(url, siglaAzienda, apriAzienda, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, rr, syncStepContainer);

            if (new File(rr.outputFilePath).exists()) {
                log('d', "PM_MSxChannel", "Inserimento dati nell'archivio a sola lettura " + nomeArchivio);
                if (syncJson) {
                    step = new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "sync_putDatiArchiviApp", "", null);
                    step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
                    step.setKeySet("");

                    SyncRes res = new SyncRes();

                    step.setRes(res);

                    syncStepContainer.getSteps().add(step);
                    syncStepContainer.setSize(syncStepContainer.getSteps().size());
                }

                boolean bSostituzioneDati = true;
                boolean bCampiCompleti = true;
                MxRuntime.getRuntime().sync_putDatiArchiviApp(archivio, bSostituzioneDati, bCampiCompleti, "ElencoRecord", rr.outputFilePath);
                if (syncJson) {
                    step.getRes().setSuccess(true);
                }
            } else {
                log('d', "PM_MSxChannel", "Nessun inserimento dati nell'archivio a sola lettura " + nomeArchivio);
            }
        } catch (Exception e) {
            throw _handleException(e, syncStepContainer, step, false);
        }
    }

    /**
     * Gestisce la sincronizzazione unidirezionale lettura-scrittura dell'archivio.
     */
    private void passSincArchivioLetturaScritturaUnidirect(String urlString, String siglaAzienda, boolean apriAzienda, String dataAzienda, String app, String chkApp, String archivio, String chkArchivio, String dataUltimaSinc, int syncType, ArrayList campiAggiunti, SyncStepContainer syncStepContainer, EventListener listener) {
        String url;
        String codiceApp;
        String nomeArchivio;
        String command;
        final int SYNCTYPETDISC = 1;
        final int SYNCTYPEBIDIR = 3;
        boolean isArchivioAggiunto = false;
        boolean isArchivioConCampiAggiunti = false;
        if (campiAggiunti.size() >0 ) {
            isArchivioConCampiAggiunti = true;
        } else {
            isArchivioAggiunto = true;
        }
        if ((syncType == SYNCTYPETDISC) || ((syncType == SYNCTYPEBIDIR) && (isArchivioAggiunto))) {
            try {
                log('d', "PM_MSxChannel", archivio + " archivio da sincronizzare con comando GetArchivio()");
                url = urlString;
                codiceApp = app;
                nomeArchivio = archivio;
                RequestResponse rr = new RequestResponse();
                rr.outputType = RequestResponse.OUTPUT_TYPE_FILE;
                rr.outputDirPath = getPathInDirJson( new String[]{ archivio } );
                rr.outputFileName = getFileNameForResponseJson( new String[]{ "GetArchivio", archivio } );
                passGetArchivio(url, siglaAzienda, apriAzienda, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, rr, syncStepContainer);

                if (new File(rr.outputFilePath).exists()) {
                    log('d', "PM_MSxChannel", "Inserimento dati nell'archivio " + nomeArchivio);
                    boolean bSostituzioneDati = true;
                    boolean bCampiCompleti = true;
                    MxRuntime.getRuntime().sync_putDatiArchiviApp(archivio, bSostituzioneDati, bCampiCompleti, "ElencoRecord", rr.outputFilePath);
                }else {
                    log('d', "PM_MSxChannel", "Nessun inserimento dati nell'archivio " + nomeArchivio);
                }
            } catch(Exception e) {
                logAlways('e', "PM_MSxChannel", Log.getStackTraceString(e));
                throw new MSxNetworkException(e);
            }
        } else if ((syncType == SYNCTYPETDISC) ||
                ((syncType == SYNCTYPEBIDIR) && (isArchivioConCampiAggiunti))) {
            String sPercorsoFileJsonElencoChiavi;
            String sNomeFileJsonElencoChiavi;
            try {
                nomeArchivio = archivio;
                command = "GetCampiArchivio";

                sNomeFileJsonElencoChiavi = getFileNameForNativeJson( new String[]{ "elencochiavi", command, nomeArchivio } );
                sPercorsoFileJsonElencoChiavi = getPathInDirJson( new String[]{ nomeArchivio, sNomeFileJsonElencoChiavi } );

                log('d', "PM_MSxChannel", "Recupero chiavi create da Brileria: " + nomeArchivio + " " + sPercorsoFileJsonElencoChiavi);

                MxRuntime.getRuntime().sync_getElencoChiaviArchiviApp(nomeArchivio, true, "R", "ElencoChiavi", "", sPercorsoFileJsonElencoChiavi);

                BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
                String jsonChiaviNativo = readInputStreamAsString(is, "utf-8", -1);
                is.close();

                RequestResponse rr = new RequestResponse();
                rr.outputType = RequestResponse.OUTPUT_TYPE_FILE;
                rr.outputDirPath = getPathInDirJson( new String[]{ archivio } );
                rr.outputFileName = getFileNameForResponseJson( new String[]{ "GetCampiArchivio", archivio } );

                JSONObject json = new JSONObject(jsonChiaviNativo);

                JSONArray jsonChiavi = json.getJSONArray("ElencoChiavi");

                JSONArray jsonCampiAggiunti = new JSONArray();
                for(Object campoAggiunto : campiAggiunti)
                    jsonCampiAggiunti.put(campoAggiunto);
                _passSincArchivioAppVarCampi(jsonChiavi, jsonChiavi.length(), jsonCampiAggiunti, archivio, chkArchivio, syncStepContainer, listener);
            } catch(Exception e) {
                logAlways('e', "PM_MSxChannel", Log.getStackTraceString(e));
                throw new MSxNetworkException(e);
            }
        } else {
            throw new RuntimeException("Tipo di sincronizzazione unidirezionale non gestito: " + syncType) ;
        }
    }

    /**
     * Scrive nel log i permessi e l'esito delle prove di scrittura sul percorso indicato.
     */
    private void testFileWriteExternalStorage(final String sPercorsoFileJsonElencoChiavi) {
        Runnable testRunnable = new Runnable() {
            @Override
            public void run() {
                boolean canRead = AppManager.getInstance().checkReadExternalStorage("sdcard", false);
                boolean canWrite = AppManager.getInstance().checkWriteExternalStorage("sdcard", false);
                boolean canWriteWithFos = true;
                Exception canWriteWithFosException = null;
                try {
                    FileOutputStream fos = new FileOutputStream(new File(
                    sPercorsoFileJsonElencoChiavi));
                    fos.close();
                } catch (IOException e) {
                    canWriteWithFos = false;
                    canWriteWithFosException = e;
                }
                Exception canWriteWithCreateNewFileException = null;
                boolean canWriteWithCreateNewFile = false;
                try {
                    File newFile = new File(sPercorsoFileJsonElencoChiavi);
                    if (newFile.exists()) {
                        newFile.delete();
                    }
                    canWriteWithCreateNewFile = newFile.createNewFile();
                } catch (IOException e) {
                    canWriteWithCreateNewFileException = e;
                }
                int oldMask = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    oldMask = Os.umask(0);
                    Os.umask(oldMask);
                }
                Log.e("PM_MSxChannel", "READ_EXTERNAL_STORAGE: " + canRead + " WRITE_EXTERNAL_STORAGE: " + canWrite);
                Log.e("PM_MSxChannel", sPercorsoFileJsonElencoChiavi);
                Log.e("PM_MSxChannel", "FileOutputStream: " + canWriteWithFos + " Exception: " + canWriteWithFosException);
                Log.e("PM_MSxChannel", "File.createNewFile: " + canWriteWithCreateNewFile + " Exception: " + canWriteWithCreateNewFileException);
                Log.e("PM_MSxChannel", Thread.currentThread() + " umask: " + oldMask + " (" + Integer.toString(oldMask,8) + ")");
            }
        };
        testRunnable.run();
    }

    private void setIdSessioneInizioSinc() {
        AppManager.getInstance().getCurrentLogin().setIdSessInizioSinc();
    }

    /**
     * Indica se l'id di sessione corrente differisce da quello registrato all'inizio della sincronizzazione.
     */
    private boolean isIdSessioneVariato() {
        String idsessInizioSinc = AppManager.getInstance().getCurrentLogin().getIdSessInizioSinc();
        String idsess = AppManager.getInstance().getCurrentLogin().getIdSess();
        return idsessInizioSinc.compareTo("") != 0 && !"".equals(idsess) && idsessInizioSinc.compareTo(idsess) != 0;
    }

	private void passSincArchivioLetturaScritturaBidirect(String urlString,
			String siglaAzienda, boolean apriAzienda, String dataAzienda, String app, String chkApp, String archivio, String chkArchivio, String dataUltimaSinc, SyncStepContainer syncStepContainer, EventListener listener) {
		SyncStep step = null;
		String keyType = SyncStep.VALUE_KEYTYPE_MANUAL;
		try
		{
			boolean addAzienda=false;
			if(!preRequest(syncStepContainer, false))
				addAzienda = true; 

			MSxRequest req = new MSxRequest();
			String command = "InizioSincArchivio";
			req.setCommand(command);
			req.setVersione(2);
			req.addArgument("CodiceApp",app);
			req.addArgument("ChkApp", chkApp);
			req.addArgument("CodiceArch", archivio);
			String nomeArchivio = archivio;
			req.addArgument("ChkArch", chkArchivio);

			if(addAzienda)
			{
				// Passaggio SiglaAzienda e Data
				req.addArgument("SiglaAzienda",getSiglaAzienda());
				req.addArgument("Data",getDataAzienda());
			}

            String dataDaUsarePerSinc = dataUltimaSinc;
            req.addArgument("DataUltSinc", dataDaUsarePerSinc);
            if(syncJson)
            {
                syncStepContainer.setDataUltimaSyncServer(dataDaUsarePerSinc);
            }
            MFileHandler.deleteFilesInDirectory(new File(getPathInDirJson(new String[]{nomeArchivio})),false);
            String sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi",command,nomeArchivio});
            String sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
            Log.e("PM_MSxChannel","Percorso file json elenco chiavi: "+ sPercorsoFileJsonElencoChiavi);
            log('d',"PM_MSxChannel", "Recupero chiavi create da Brileria: "+nomeArchivio+" "+sPercorsoFileJsonElencoChiavi);

            if (syncJson) {
                step = new SyncStep();
                step.setName("sync_getElencoChiaviArchiviApp");
                step.setType(SyncStep.VALUE_TYPE_NATIVE);
                step.setKeyType(keyType);
                step.setRes(new SyncRes());
                syncStepContainer.getSteps().add(step);
                syncStepContainer.setSize(syncStepContainer.getSize() + 1);
            }

            if (syncJson)
                step.getRes().setSuccess(true);

            boolean eseguiGenChiavi = true;
            if (GlobalSettings.isEseguiGenerazioneChiavi)
            {
                managerCreazioneChiaviSync instMgSync = managerCreazioneChiaviSync.getInstance();
                if (!instMgSync.isGenerazioneInErrore(nomeArchivio)) {
                    if (!instMgSync.isGenerazioneTerminata(nomeArchivio)) {
                        // Attende la fine della generazione chiavi in corso
                        while (!instMgSync.isGenerazioneTerminata(nomeArchivio)) {
                            Thread.sleep(200);
                            if (instMgSync.isGenerazioneInErrore(nomeArchivio))
                                break;
                        }
                        if (!instMgSync.isGenerazioneInErrore(nomeArchivio))
                        {
                            eseguiGenChiavi = false;
                            req = instMgSync.getRequest(nomeArchivio,dataUltimaSinc, chkArchivio);
                        }
                    } else
                    {
                        eseguiGenChiavi = false;
                        req = instMgSync.getRequest(nomeArchivio,dataUltimaSinc, chkArchivio);
                    }
                }
                instMgSync.creaProssimoArchivio(nomeArchivio);
            }
            if (eseguiGenChiavi)
            {
                MxRuntime.getRuntime().sync_getElencoChiaviArchiviApp(nomeArchivio, false, "RL","ElencoChiavi","", sPercorsoFileJsonElencoChiavi);
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
                String jsonChiavi = readInputStreamAsString(is, "utf-8", -1);
                is.close();
                // Iterazione chiavi
                JSONObject json = new JSONObject(jsonChiavi);
                JSONArray elencoChiavi = json.getJSONArray("ElencoChiavi");
                req.addArgument("ElencoChiavi", elencoChiavi);
            }

			Calendar dataRichiestaInizioSincLatoClient = new GregorianCalendar();
			String logRichiestaInizioSinc = "RichiestaInizioSinc time: "+MLogger.getCurrentTime();
			
			// Invio
			if(syncJson)
			{
				step = new SyncStep();
				step.setName(command);
				step.setDescription("Inizio sincronizzazione");
				step.setType(SyncStep.VALUE_TYPE_REQUEST);
				step.setKeyType(keyType);
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSize()+1);
			}
			MSxResponse response = postJsonString(urlString,req);
			
			Calendar dataRispostaInizioSincLatoClient = new GregorianCalendar();
			
			// Verifica
			log('d',"PM_MSxChannel", logRichiestaInizioSinc);
			log('d',"PM_MSxChannel", "RispostaInizioSinc time: "+MLogger.getCurrentTime());
			log('d',"PM_MSxChannel", "Risposta:\n"+response);
			log('d',"PM_MSxChannel", "----------");
			if(response.isError())
			{
				logAlways('e',"PM_MSxChannel", "Comando "+command+" non eseguito a causa di un errore");
				throw new MSxNetworkException(response);
			}
		    String hr = response.getHTTPResponse();
		    String r = response.getResultString();

			if(syncJson)
				step.getRes().setSuccess(true);

			log('d',"PM_MSxChannel", "Risposta JSON a InizioSincArchivio: "+hr+" "+r.length()+" caratteri\n"+r);

			String sPercorsoDirJson = getPathInDirJson(new String[]{archivio});
			String fileNameJson = getFileNameForResponseJson(new String[]{command,archivio}); // command = "InizioSincArchivio"
			writeByteArrayToFileInDir(r.getBytes("utf-8"), fileNameJson, sPercorsoDirJson);
			String sPercorsoJson = sPercorsoDirJson + File.separator + fileNameJson;

			JSONObject json = new JSONObject(r);

			// DataInizioSinc
			String dataInizioSinc = json.optString("DataInizioSinc");
			if(syncJson)
			{
				syncStepContainer.setDataInizioSyncServer(dataInizioSinc);
			}
			int year = new Integer(dataInizioSinc.substring(0,4));
			int month = new Integer(dataInizioSinc.substring(4,6));
			int day = new Integer(dataInizioSinc.substring(6,8));
			int hour = new Integer(dataInizioSinc.substring(8,10));
			int minute = new Integer(dataInizioSinc.substring(10,12));
			int second = new Integer(dataInizioSinc.substring(12,14));
			Calendar dataInizioSincLatoServer = new GregorianCalendar();
			dataInizioSincLatoServer.set(Calendar.DATE, day);
			dataInizioSincLatoServer.set(Calendar.MONTH, month - 1);
			dataInizioSincLatoServer.set(Calendar.YEAR, year);
			dataInizioSincLatoServer.set(Calendar.HOUR_OF_DAY, hour);
			dataInizioSincLatoServer.set(Calendar.MINUTE, minute);
			dataInizioSincLatoServer.set(Calendar.SECOND, second);

			// Diff fra i clock di client/server in ms
			long millisInizioSincLatoClient = dataRichiestaInizioSincLatoClient.getTimeInMillis();
			long millisInizioSincLatoServer = dataInizioSincLatoServer.getTimeInMillis();
			long diffMillis = millisInizioSincLatoClient - millisInizioSincLatoServer;
			double diffSeconds = (diffMillis/1000.0);
			logAlways('d',"PM_MSxChannel", "timeClient - timeServer = "+diffMillis+" ms ("+diffSeconds+" s)");

			// Tempo in secondi impiegato per il giro di rete
			double networkDiffSeconds = (dataRispostaInizioSincLatoClient.getTimeInMillis() - dataRichiestaInizioSincLatoClient.getTimeInMillis())/1000.0;
			logAlways('d',"PM_MSxChannel", "timeRisposta -  timeRichiesta = "+networkDiffSeconds+" secondi");

// Chiavi PxpIns
			JSONArray pxpIns = json.optJSONArray("PxpIns");

// Chiavi PxpVar
			JSONArray pxpVar = json.optJSONArray("PxpVar");

// Chiavi PxpDel
			JSONArray pxpDel = json.optJSONArray("PxpDel");

// Chiavi AppIns
			JSONArray appIns = json.optJSONArray("AppIns");

// Chiavi AppVar
			JSONArray appVar = json.optJSONArray("AppVar");

// Chiavi AppDel
			JSONArray appDel = json.optJSONArray("AppDel");

// Chiavi AppVarChiave
			JSONArray appVarChiave = json.optJSONArray("AppVarChiave");

// Chiavi AppDelAnno
			JSONArray appDelAnno = json.optJSONArray("AppDelAnno");

// Chiavi PxpInsNoAbil
			JSONArray pxpInsNoAbil = json.optJSONArray("PxpInsNoAbil");

// Chiavi PxpVarNoAbil
			JSONArray pxpVarNoAbil = json.optJSONArray("PxpVarNoAbil");

// Chiavi PxpDelNoAbil
			JSONArray pxpDelNoAbil = json.optJSONArray("PxpDelNoAbil");

			int pxpInsLen = (pxpIns==null) ? 0 : pxpIns.length();
			int pxpVarLen = (pxpVar==null) ? 0 : pxpVar.length();
			int pxpDelLen = (pxpDel==null) ? 0 : pxpDel.length();

			int appInsLen = (appIns==null) ? 0 : appIns.length();
			int appVarLen = (appVar==null) ? 0 : appVar.length();
			int appDelLen = (appDel==null) ? 0 : appDel.length();
			int appVarChiaveLen = (appVarChiave==null) ? 0 : appVarChiave.length();
			int appDelAnnoLen = (appDelAnno==null) ? 0 : appDelAnno.length();

			int pxpInsNoAbilLen = (pxpInsNoAbil==null) ? 0 : pxpInsNoAbil.length();
			int pxpVarNoAbilLen = (pxpVarNoAbil==null) ? 0 : pxpVarNoAbil.length();
			int pxpDelNoAbilLen = (pxpDelNoAbil==null) ? 0 : pxpDelNoAbil.length();

			log('d',"PM_MSxChannel", "Numero chiavi PxpIns: "+pxpInsLen);
			log('d',"PM_MSxChannel", "Numero chiavi PxpVar: "+pxpVarLen);
			log('d',"PM_MSxChannel", "Numero chiavi PxpDel: "+pxpDelLen);

			log('d',"PM_MSxChannel", "Numero chiavi AppIns: "+appInsLen);
			log('d',"PM_MSxChannel", "Numero chiavi AppVar: "+appVarLen);
			log('d',"PM_MSxChannel", "Numero chiavi AppDel: "+appDelLen);
			log('d',"PM_MSxChannel", "Numero chiavi AppVarChiave: "+appVarChiaveLen);
			log('d',"PM_MSxChannel", "Numero chiavi AppDelAnno: "+appDelAnnoLen);

			log('d',"PM_MSxChannel", "Numero chiavi PxpInsNoAbil: "+pxpInsNoAbilLen);
			log('d',"PM_MSxChannel", "Numero chiavi PxpVarNoAbil: "+pxpVarNoAbilLen);
			log('d',"PM_MSxChannel", "Numero chiavi PxpDelNoAbil: "+pxpDelNoAbilLen);

			Sync sync = new Sync();
			sync.codiceArchivio = archivio;
            sync.dataUltimaSinc = dataDaUsarePerSinc;

            if(appInsLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Inserimenti mobile: "+appInsLen,null);
				Date start = new Date();
				sync.currentSet = "AppIns";
				_passSincArchivioAppIns(sync, appIns, appInsLen, syncStepContainer, listener); //livello 1
				double seconds = (new Date().getTime()-start.getTime())/1000.0;
				logAlways('d',"PM_MSxChannel", "Scaricati e inseriti "+appInsLen+" record "+archivio+" in "+seconds+" secondi");
			}

			if(appVarLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Modifiche mobile: "+appVarLen,null);
				sync.currentSet = "AppVar";
				_passSincArchivioAppVar(sync, appVar, appVarLen, syncStepContainer, listener); //livello 1a
			}

			if(appVarChiaveLen>0)
			{
				// Leggo chiavi
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Modifiche mobile gestione annuale: "+appVarChiaveLen,null);

				sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi",command,nomeArchivio,"AppVarChiave"});
				sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
				MxRuntime.getRuntime().sync_UpdateChiaviMetadatiApp(nomeArchivio, 3,"AppVarChiave","",sPercorsoJson,sPercorsoFileJsonElencoChiavi);
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
				String jsonAppVarChiaviNativo = readInputStreamAsString(is,"utf-8",-1);
				is.close();
				JSONObject jsonAppVarChiaveNativo = new JSONObject(jsonAppVarChiaviNativo);
				JSONArray appVarChiaveNativo = jsonAppVarChiaveNativo.optJSONArray("AppVarChiave");
				int appVarChiaveNativoLen = (appVarChiaveNativo==null) ? 0 : appVarChiaveNativo.length();
				if(appVarChiaveNativoLen>0)
				{
					sync.currentSet = "AppVarChiave";
					_passSincArchivioAppVar(sync, appVarChiaveNativo, appVarChiaveNativoLen, syncStepContainer, listener); //livello 1a
				}
			}

			if(appDelLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Cancellazioni mobile: "+appDelLen,null);
				controlloApp.getInstance().addPostSyncApp(appDel,sync.codiceArchivio,controlloAppTipoOperazione.DEL);
				sync.currentSet = "AppDel";
				_passSincArchivioAppDel(sync, sPercorsoJson, sync.currentSet, syncStepContainer);
			}

			if(appDelAnnoLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Cancellazioni mobile gestione annuale: "+appDelAnnoLen,null);
				sync.currentSet = "AppDelAnno";
				_passSincArchivioAppDel(sync, sPercorsoJson, sync.currentSet, syncStepContainer);
			}

			if(pxpInsLen>0)
			{                    
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Inserimenti server: "+pxpInsLen,null);
				sync.currentSet = "PxpIns";
				_passSincArchivioPxpIns(sync, sPercorsoJson, syncStepContainer);                     
			}
			if(pxpVarLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Modifiche server: "+pxpVarLen,null);
				sync.currentSet = "PxpVar";
				_passSincArchivioPxpVar(sync, sPercorsoJson, syncStepContainer);
			}
			if(pxpDelLen>0)
			{
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Cancellazioni server: "+pxpDelLen,null);
				sync.currentSet = "PxpDel";
				_passSincArchivioPxpDel(sync, sPercorsoJson);
			}

			sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi",command+"_auto",nomeArchivio});
			sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
			log('d',"PM_MSxChannel", "Recupero chiavi create in automatico: "+nomeArchivio+" "+sPercorsoFileJsonElencoChiavi);
			MxRuntime.getRuntime().sync_getElencoChiaviArchiviApp(nomeArchivio, true, "A","ElencoChiavi","", sPercorsoFileJsonElencoChiavi);
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
			String jsonChiavi = readInputStreamAsString(is,"utf-8",-1);
			is.close();
			// Iterazione chiavi
			JSONObject json1 = new JSONObject(jsonChiavi);
			JSONArray elencoChiavi = json1.optJSONArray("ElencoChiavi");
			if (elencoChiavi == null)
				elencoChiavi = new JSONArray();

			log('d',"PM_MSxChannel", "Numero chiavi create localmente con AUTO: "+elencoChiavi.length());
			if(elencoChiavi.length()>0)
			{
				int pxpNewLen = elencoChiavi.length();
				callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Inserimenti auto server: "+pxpNewLen,null);
				String sPercorsoJsonChiaviDaLeggere = sPercorsoFileJsonElencoChiavi;
				sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi","newkeyarchivio",nomeArchivio,"PxpNew"});
				sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
				log('d',"PM_MSxChannel", "File delle chiavi auto: "+sPercorsoJsonChiaviDaLeggere+" file dei dati auto: "+sPercorsoFileJsonElencoChiavi);
				MxRuntime.getRuntime().sync_getElencoDatiArchiviApp(nomeArchivio,true, "ElencoChiavi", sPercorsoJsonChiaviDaLeggere,"ElencoChiavi", "", sPercorsoFileJsonElencoChiavi);

				_passNewKeyArchivio(sync,sPercorsoFileJsonElencoChiavi,syncStepContainer);
			}

			if (nomeArchivio.equals("ARTI") &&
							(AppManager.getInstance().getCurrentInstallation().pxpver >= GlobalInfo.GEST_VERSION_CODE_MIN_PER_ARTISTRU))
			{
				sNomeFileJsonElencoChiavi = getFileNameForNativeJson(new String[]{"elencochiavi",command+"_autocod",nomeArchivio});
				sPercorsoFileJsonElencoChiavi = getPathInDirJson(new String[]{nomeArchivio,sNomeFileJsonElencoChiavi});
				log('d',"PM_MSxChannel", "Recupero chiavi create con autocodifica: "+nomeArchivio+" "+sPercorsoFileJsonElencoChiavi);
				MxRuntime.getRuntime().sync_getElencoChiaviAutocodArchiviApp(nomeArchivio, "ElencoChiavi", sPercorsoFileJsonElencoChiavi);

				is = new BufferedInputStream(new FileInputStream(new File(sPercorsoFileJsonElencoChiavi)));
				jsonChiavi = readInputStreamAsString(is,"utf-8",-1);
				is.close();
				// Iterazione chiavi
				JSONObject json2 = new JSONObject(jsonChiavi);
				elencoChiavi = json2.optJSONArray("ElencoChiavi");
				if (elencoChiavi == null)
					elencoChiavi = new JSONArray();

				log('d',"PM_MSxChannel", "Numero chiavi create con autocodifica: "+elencoChiavi.length());
				if (elencoChiavi.length() > 0)
				{
					int pxpAtcLen = elencoChiavi.length();
					callEventListener(listener, "START_SYNC_SINGLE_ARCH_OP","Inserimenti autocod server: "+pxpAtcLen,null);
					_passAutoKeyArchivio(sync,sPercorsoFileJsonElencoChiavi,syncStepContainer);
				}
			}
			else if (nomeArchivio.equals("PREZ") &&
                (AppManager.getInstance().getCurrentInstallation().pxpver >= GlobalInfo.GEST_VERSION_CODE_MIN_PER_ARTISTRU))
			{
				MxRuntime.getRuntime().sync_controllaCancellaChiaviAutocodPREZ();
			}

			MSxRequest req1 = new MSxRequest();
			command = "FineSincArchivio";
			req1.setCommand(command);
			req1.addArgument("CodiceApp",app);
			req1.addArgument("CodiceArch", archivio);
			if(!_apriAzienda)
			{
				// Passaggio SiglaAzienda e Data
				req1.addArgument("SiglaAzienda",getSiglaAzienda());
				req1.addArgument("Data",getDataAzienda());
			}
			if(syncJson)
			{
				step = new SyncStep();
				step.setName(command);
				step.setDescription("Fine sincronizzazione");
				step.setType(SyncStep.VALUE_TYPE_REQUEST);
				step.setKeyType(SyncStep.VALUE_KEYTYPE_MANUAL);
				step.setRes(new SyncRes());
				syncStepContainer.getSteps().add(step);
				syncStepContainer.setSize(syncStepContainer.getSteps().size());

			}
			// Invio
			response = postJsonString(urlString,req1);

	       	// Verifica
	   		log('d',"PM_MSxChannel", "Risposta:\n"+response);
	   		log('d',"PM_MSxChannel", "----------");
	   		if(response.isError())
	   			throw new MSxNetworkException(response);

			if(syncJson)
				step.getRes().setSuccess(true);

			postRequest();
		}
		catch(Exception e)
		{
			throw handleExceptionIdSessione(e, syncStepContainer, step);
		}              
	}

	private ArrayList execQueryOnDbForARTI(String documentiDbFilePath, String sql) {

		ArrayList allMxDBObject = new ArrayList();

		_db = GlobalUtils.openDatabase(documentiDbFilePath);
		try {
			_cursor = (SQLiteCursor) _db.rawQuery(sql, null);
			int rowsLength = 0;

			while (_cursor.moveToNext()) {

				rowsLength++;
				MxDBObject row = new MxDBObject();

				int columnsLength = _cursor.getColumnCount();
				for (int c = 0; c < columnsLength; c++) {
					String value = _cursor.getString(c);
					// escludo i valori nulli o vuoti
					if (value == null || value.equals(""))
						continue;

					row.setPropertyValue(_cursor.getColumnName(c), value);
				}

				if (!row.isEmpty())
					allMxDBObject.add(row);
			}
		} finally {
			if (_cursor != null)
				_cursor.close();
			_db.close();
		}

		return (allMxDBObject);
	}

	public void closeDb() {
		if (_cursor != null) {
			_cursor.close();
			_db.close();
		}
	}

	public void sincronizzaArchivio(int syncType, ArrayList archivi, ArrayList archiviAggiuntiOConCampiAggiunti,
			boolean enableDownloadAttachments, EventListener listener, SyncPhases syncPhases) {

		final String url = getUrl();
		final String siglaAzienda = getSiglaAzienda();
		final String dataAzienda = getDataAzienda();
		final String codiceApp = getCodiceApp();
		final String chkApp = getChkApp();

		if(GlobalSettings.isEseguiGenerazioneChiavi) {
			managerCreazioneChiaviSync.getInstance().creaGenerazioneChiavi(archivi, syncType);
		}

		Thread t = new Thread() {
			public void run() {

				callEventListener(listener, "START_SYNC_MULTI_ARCH", null, null);

				// inizio fase 1: sincronizzazione variabili generali
				SyncStepContainer syncPhase1VarGenerali= null;
				ArrayList<SyncStep> syncPhase1StepsVarGenerali= null;
				if(syncJson) {
					Calendar calInizioSincPhase1= Calendar.getInstance();
					String calInizioSincDDMMYYYYPhase1= GlobalUtils.getStringFromCalendar(calInizioSincPhase1, true, false);
					String calInizioSincYYYYMMDDPhase1= GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(calInizioSincDDMMYYYYPhase1);
					syncPhase1VarGenerali= new SyncStepContainer("VarGenerali", "Variabili generali", "", calInizioSincYYYYMMDDPhase1, "", "", "", 0, null);
					syncPhase1StepsVarGenerali= new ArrayList<SyncStep>();
					syncPhase1VarGenerali.setSteps(syncPhase1StepsVarGenerali);
					syncPhases.getPreArchSyncPhase().add(syncPhase1VarGenerali);
				}

				boolean isPhase1Ok= false;
				boolean isPhase1Step1Ok= false;
				boolean isPhase1Step2Ok= false;

				try {
					SyncStep stepGetVarGenerali= null;
					SyncStep stepSetVarGeneraliAzienda= null;
					try {
						callEventListener(listener, "START_SYNC_PRE_ARCH", "Variabili generali", null);
						if(syncJson) {
							stepGetVarGenerali= new SyncStep(SyncStep.VALUE_TYPE_REQUEST, "GetVarGenerali", "", null);
							stepGetVarGenerali.setDescription("Download variabili generali");
							syncPhase1StepsVarGenerali.add(stepGetVarGenerali);
							syncPhase1VarGenerali.setSize(syncPhase1VarGenerali.getSize() + 1);
						}
						passGetVarGenerali(url, siglaAzienda, true, dataAzienda);
						isPhase1Step1Ok= true;
						if(syncJson) {
							stepGetVarGenerali.setRes(new SyncRes(Boolean.valueOf(true), null, null, null));
						}

						String fileNameJson= getFileNameForResponseJson(new String[]{"GetVarGenerali"});
						String filePathJson= getInstance().getPathInDirJson(new String[]{fileNameJson});
						String dataArchFormat= GlobalUtils.getDataYYYYMMDDFromDDMMYYYY(getInstance().getDataAzienda());
						if(syncJson) {
							stepSetVarGeneraliAzienda= new SyncStep(SyncStep.VALUE_TYPE_NATIVE, "setVarGeneraliAzienda", "", null);
							syncPhase1StepsVarGenerali.add(stepSetVarGeneraliAzienda);
							syncPhase1VarGenerali.setSize(syncPhase1VarGenerali.getSize() + 1);
						}
						MxRuntime.getRuntime().setVarGeneraliAzienda(dataArchFormat, filePathJson);
						MxRuntime.getRuntime().setGestioneSoloCampiNonVuoti(Preferences.getInstance().isSyncOnlyNotEmptyFields());
						isPhase1Step2Ok= true;
						if(syncJson) {
							stepSetVarGeneraliAzienda.setRes(new SyncRes(Boolean.valueOf(true), null, null, null));
						}
						callEventListener(listener, "END_SYNC_PRE_ARCH", "VarGenerali", null);
						isPhase1Ok= true;
					} catch (Exception e) {
						callEventListener(listener, "ERROR_SYNC_PRE_ARCH", "VarGenerali", e);
						if(!isPhase1Step1Ok) {
							if (e instanceof MSxNetworkException) {
								stepGetVarGenerali.setRes(new SyncRes(Boolean.valueOf(false), ((MSxNetworkException)e).getErrorMessage(), null, null));
							} else {
								String errMsg;
								if(e.getMessage() != null && e.getMessage().contains("json load")) {
									errMsg= "Errore: comunicazione con il server interrotta. Ripetere la sincronizzazione";
									errMsg+= "\n (" + e.getMessage() + ")";
								} else {
									errMsg= e.getMessage();
								}
								stepGetVarGenerali.setRes(new SyncRes(Boolean.valueOf(false), errMsg, null, null));
							}
						} else if(!isPhase1Step2Ok) {
							if (e instanceof MSxNetworkException) {
								stepSetVarGeneraliAzienda.setRes(new SyncRes(Boolean.valueOf(false), ((MSxNetworkException)e).getErrorMessage(), null, null));
							} else {
								String errMsg;
								if(e.getMessage() != null && e.getMessage().contains("json load")) {
									errMsg= "Errore: comunicazione con il server interrotta. Ripetere la sincronizzazione";
									errMsg+= "\n (" + e.getMessage() + ")";
								} else {
									errMsg= e.getMessage();
								}
								stepSetVarGeneraliAzienda.setRes(new SyncRes(Boolean.valueOf(false), errMsg, null, null));
							}
						}
					}
				}
				finally {
					if(syncJson) {
						Calendar calFinePhase1= Calendar.getInstance();
						String calInizioYYYYMMDDPhase1= GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(GlobalUtils.getStringFromCalendar(calFinePhase1, true, false));
						syncPhase1VarGenerali.setDataFine(calInizioYYYYMMDDPhase1);
					}
				}

				if(syncJson) {
					syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
				}

				boolean isPhase2Interrupted= false;

				// se la fase 1 e' andata a buon fine sincronizzo i singoli archivi
				if(isPhase1Ok) {
					String nomeArchivio;
					String chkArchivio;
					String dataUltSinc;
					String tipo;
					String nomeUtenteArchivio;
					String dataAppoSystemOldFormat;
					for (int a = 0; a < archivi.size(); a++) {
						String[] archivio = (String[]) archivi.get(a);
						nomeArchivio = archivio[0];
						chkArchivio = archivio[1];
						dataUltSinc = archivio[2];
						dataAppoSystemOldFormat= archivio[3];
						tipo = archivio[4];
						nomeUtenteArchivio = archivio[5];

						callEventListener(listener, "START_SYNC_SINGLE_ARCH", archivio, null);

						SyncStepContainer syncPhase2Arch= null;
						if(syncJson) {
							Calendar calInizioSincSingleArch= Calendar.getInstance();
							String calInizioSincYYYYMMDDSingleArch= GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(GlobalUtils.getStringFromCalendar(calInizioSincSingleArch, true, false));
							syncPhase2Arch= new SyncStepContainer(nomeArchivio, nomeUtenteArchivio, tipo, calInizioSincYYYYMMDDSingleArch, "", "", "", 0, null);
							ArrayList<SyncStep> stepsSingleArch= new ArrayList<SyncStep>();
							syncPhases.getArchSyncPhase().add(syncPhase2Arch);
						}

						try {
							boolean hasWarning= false;
							try {
								log('d', "PM_MSxChannel", "Sincronizzazione archivio: " + nomeArchivio + " tipo: " + tipo);
								if (tipo.equals("A")) {
									if (syncType == 2) {
										passSincArchivioLetturaScritturaBidirect(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncPhase2Arch, listener);
										// verifico se ho dei warning per l'archivio
										for (SyncReport sr : syncPhase2Arch.getSyncReportList()) {
											int kel = sr.getKeyErrorLen();
											if (kel > 0) {
												callEventListener(listener, "WARNING_SYNC_SINGLE_ARCH", archivio, null);
												hasWarning = true;
												break;
											}
										}
									}
									else if (syncType == 1) {
										passSincArchivioLetturaScritturaBidirect(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncPhase2Arch, listener);
										// verifico se ho dei warning per l'archivio
										for (SyncReport sr : syncPhase2Arch.getSyncReportList()) {
											int kel = sr.getKeyErrorLen();
											if (kel > 0) {
												callEventListener(listener, "WARNING_SYNC_SINGLE_ARCH", archivio, null);
												hasWarning = true;
												break;
											}
										}
									}
									else if (syncType == 3) {
										boolean isArchivioAggiunto = false;
										boolean isArchivioConCampiAggiunti = false;
										ArrayList campiAggiunti = new ArrayList();

										Object[] aca;
										String nomeArchivioAggiunto;
										ArrayList arrCampiAggiunti;
										for (int i = 0; i < archiviAggiuntiOConCampiAggiunti.size(); i++) {
											aca = (Object[]) archiviAggiuntiOConCampiAggiunti.get(i);
											nomeArchivioAggiunto = (String) aca[0];
											if (nomeArchivioAggiunto.equals(nomeArchivio)) {
												arrCampiAggiunti = (ArrayList) aca[1];
												if (arrCampiAggiunti.size() == 0) {
													isArchivioAggiunto = true;
												} else {
													isArchivioConCampiAggiunti = true;
													campiAggiunti = arrCampiAggiunti;
												}
											}
										}
										if (isArchivioAggiunto || isArchivioConCampiAggiunti) {
											if (isArchivioAggiunto) {
												passSincArchivioLetturaScritturaBidirect(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncPhase2Arch, listener);
											} else {
												passSincArchivioLetturaScritturaUnidirect(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncType, campiAggiunti, syncPhase2Arch, listener);
											}
											// verifico se ho dei warning per l'archivio
											for (SyncReport sr : syncPhase2Arch.getSyncReportList()) {
												int kel = sr.getKeyErrorLen();
												if (kel > 0) {
													callEventListener(listener, "WARNING_SYNC_SINGLE_ARCH", archivio, null);
													hasWarning = true;
													break;
												}
											}
										}
									} else
										throw new RuntimeException("Tipo sincronizzazione non gestito: " + syncType);
								} else if (tipo.equals("T")) {
									if ((syncType == 1) || (syncType == 2) || (syncType == 3)) {
										passSincArchivioSolaLettura(url, siglaAzienda, true, dataAzienda, codiceApp, chkApp, nomeArchivio, chkArchivio, dataUltSinc, syncPhase2Arch);
									} else
										throw new RuntimeException("Tipo sincronizzazione non gestito: " + syncType);
								} else
									throw new RuntimeException("Tipo archivio non gestito: " + tipo);

								if (!hasWarning)
									callEventListener(listener, "END_SYNC_SINGLE_ARCH", archivio, null);
							}
							catch (MSxNetworkException e) {
								Event event = callEventListener(listener, "ERROR_SYNC_SINGLE_ARCH", archivio, e);
								if (event.isConsumed) {
									isPhase2Interrupted= true;
									break;
								}
							}
						}
						finally {
							if(syncJson) {
								Calendar calFineSincSingleArch= Calendar.getInstance();
								String calInizioSincYYYYMMDDSincArch= GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss(GlobalUtils.getStringFromCalendar(calFineSincSingleArch, true, false));
								syncPhase2Arch.setDataFine(calInizioSincYYYYMMDDSincArch);
								syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
							}
						}
					}
				}

				// inizio fase 2.5 - invio file di firme
				if(isPhase1Ok && !isPhase2Interrupted &&
						 (syncType != 3)) {
					List<String> listFilesDocumentiFirma= getFilesDocumentiFirma();
					if ((listFilesDocumentiFirma != null) && (listFilesDocumentiFirma.size() > 0)) {
						SyncStepContainer syncPhase25= null;
						ArrayList<SyncStep> syncPhase25Steps= null;
						if(syncJson) {
							String dataInizioPhase25= getCurrentDateNowForSyncJson();
							syncPhase25= new SyncStepContainer("Documenti firma", "Documenti firma ", "", dataInizioPhase25, "", "", "", 0, null);
							syncPhase25Steps= new ArrayList<SyncStep>();
							syncPhase25.setSteps(syncPhase25Steps);
							syncPhases.getPostArchSyncPhase().add(syncPhase25);
						}

						try {
							try {
								callEventListener(listener, "START_SYNC_DOCUMENTI_FIRMA", "Documenti firma ", null);
								callEventListener(listener, "START_SYNC_DOCUMENTI_FIRMA_OP", "Trasferimento documenti firma: " + listFilesDocumentiFirma.size(), null);
								String error = "";
								for (int i = 0; i < listFilesDocumentiFirma.size(); i++) {
									try {
										sendFileSign(listFilesDocumentiFirma.get(i), listener);
										deleteFileSign( listFilesDocumentiFirma.get(i));
									} catch (Throwable e) {
										if (error.compareTo("") != 0)
											error += "\n";
										String errore;
										if (e instanceof MSxNetworkException)
											errore= ((MSxNetworkException)e).getErrorMessage();
										else
											errore= e.getMessage();
										String pathLocale= listFilesDocumentiFirma.get(i);
										String nomeFileLocale= pathLocale.substring(pathLocale.lastIndexOf(File.separator) + 1);
										controlloApp.getInstance().addPostSyncAppErrorSign(nomeFileLocale, errore, "SIGN", controlloAppTipoOperazione.INS);
										error += errore;
									}
								}
								// gli errori dei singoli invii vengono segnalati alla fine
								if (error.compareTo("") != 0)
									throw new RuntimeException(error);
								callEventListener(listener, "END_SYNC_DOCUMENTI_FIRMA", "Documenti firma ", null);
							}
							catch (Throwable e) {
								callEventListener(listener, "ERROR_SYNC_DOCUMENTI_FIRMA",	"Documenti firma ", e);
								if(syncJson) {
									if(syncPhase25Steps.size() == 0) {
										SyncStep stepGeneric= new SyncStep(SyncStep.VALUE_TYPE_GENERIC, "Documenti firma", "Documenti firma ", null);
										syncPhase25Steps.add(stepGeneric);
										syncPhase25.setSize(syncPhase25.getSize() + 1);
									}
									if(syncPhase25Steps.size() > 0) {
										String errorMessage;
										if (e instanceof MSxNetworkException) {
											errorMessage= ((MSxNetworkException)e).getErrorMessage();
										} else {
											errorMessage= e.getMessage();
										}
										syncPhase25Steps.get(syncPhase25Steps.size() - 1).setRes(new SyncRes(Boolean.valueOf(false), errorMessage, null, null));
									}
								}
							}
						}
						finally {
							if(syncJson) {
								String dataFinePhase25= getCurrentDateNowForSyncJson();
								syncPhase25.setDataFine(dataFinePhase25);
							}
						}
					}
				}

				// inizio fase 3 - download immagini
				String nomeArchivio;
				if(isPhase1Ok && !isPhase2Interrupted &&
						enableDownloadAttachments) {

					try {
						String[] archivio;
						for (int a = 0; a < archivi.size(); a++) {
							archivio = (String[]) archivi.get(a);
							nomeArchivio = archivio[0];
							String nomeUtenteArchivio = archivio[5];

							SyncStepContainer syncPhase3= null;
							ArrayList<SyncStep> syncPhase3Steps= null;
							SyncStep stepGetFile= null;
							String nomePasso= null;
							String nomeUtentePasso= null;
							// allegati
							if (nomeArchivio.equals("ARTI")) {
								nomePasso= "Immagini" + nomeArchivio;
								nomeUtentePasso= "Immagini " + nomeUtenteArchivio;
								if(syncJson) {
									String dataInizioPhase3= getCurrentDateNowForSyncJson();
									syncPhase3= new SyncStepContainer(nomePasso, nomeUtentePasso, "", dataInizioPhase3, "", "", "", 0, null);
									syncPhase3Steps= new ArrayList<SyncStep>();
									syncPhase3.setSteps(syncPhase3Steps);
									syncPhases.getPostArchSyncPhase().add(syncPhase3);
								}
								try {
									callEventListener(listener, "START_SYNC_ATTACH_ARCH", nomeUtentePasso, null);
									MxDBObject campiPathFile = AppManager.getInstance().getCampiPathFile(nomeArchivio);
									if (campiPathFile != null) {
										if (campiPathFile.getPropertyNames().length == 1) {
											String nomeTabella = campiPathFile.getPropertyNames()[0];
											ArrayList nomiColonne = (ArrayList) campiPathFile.getPropertyValue(nomeTabella);
											if (nomiColonne.size() > 0) {
												nomiColonne= filterARTIColumnNames(nomiColonne);
												String sql = "SELECT";
												for (int c = 0; c < nomiColonne.size(); c++) {
													if (c > 0)
														sql += ",";
													sql += " ";
													sql += nomiColonne.get(c);
												}
												sql += " FROM " + nomeTabella;
												String documentiDbFilePath = getInstance()._currentDatabaseDirPath + File.separator + codiceApp.toLowerCase() + ".db";
												ArrayList list = execQueryOnDbForARTI(documentiDbFilePath, sql);
												// creo le sottocartelle locali degli allegati
												HashMap<String, String> mapSubDirRelativePaths = new HashMap<String, String>();
												String filePath, subDirRelativePath;
												String key;
												MxDBObject doc;
												String[] keys;
												for (int i = 0; i < list.size(); i++) {
													doc = (MxDBObject) list.get(i);
													keys = doc.getPropertyNames();
													for (int j = 0; j < keys.length; j++) {
														key = keys[j];
														filePath = (String) doc.getPropertyValue(key);
														subDirRelativePath = getClientRelativePathFromGestAbsolutePath(filePath, false);
														if (!mapSubDirRelativePaths.containsKey(subDirRelativePath))
															mapSubDirRelativePaths.put(subDirRelativePath, subDirRelativePath);
													}
												}
												keys = mapSubDirRelativePaths.keySet().toArray(new String[0]);
												for (int k = 0; k < keys.length; k++) {
													key = keys[k];
													subDirRelativePath = mapSubDirRelativePaths.get(key);
													createAppAttachmentsSubDirs(subDirRelativePath);
												}
												/*
												 * publish del result per specificare a priori quanti
												 * allegati sono da sincronizzare
												 */
												int numAllegati = list.size() * nomiColonne.size();
												callEventListener(listener, "START_SYNC_ATTACH_ARCH_OP", "Controlli immagini: " + numAllegati, null);
												// sync blocchi
												if(syncJson) {
													stepGetFile= new SyncStep(SyncStep.VALUE_TYPE_REQUEST, "GetFile", "", null);
													stepGetFile.setDescription("Download file");
													syncPhase3Steps.add(stepGetFile);
													syncPhase3.setSize(syncPhase3.getSize() + 1);
												}
												passGetFileUsingBlocks(nomeArchivio, list, nomiColonne.size(), "Controlli immagini", listener);
												if(syncJson) {
													stepGetFile.setRes(new SyncRes(Boolean.valueOf(true), null, null, null));
												}
											}
										} // campiPathFile.getPropertyNames().length == 1
									}
									callEventListener(listener, "END_SYNC_ATTACH_ARCH", nomeUtentePasso, null);
								}
								catch (Throwable e) {
									callEventListener(listener, "ERROR_SYNC_ATTACH_ARCH", nomeUtentePasso, e);
									if(syncJson) {
										if(syncPhase3Steps.size() == 0) {
											SyncStep stepGeneric= new SyncStep(SyncStep.VALUE_TYPE_GENERIC, nomePasso, nomeUtentePasso, null);
											syncPhase3Steps.add(stepGeneric);
											syncPhase3.setSize(syncPhase3.getSize() + 1);
										}
										if(syncPhase3Steps.size() > 0) {
											String errorMessage;
											if (e instanceof MSxNetworkException) {
												errorMessage= ((MSxNetworkException) e).getErrorMessage();
											} else {
												errorMessage= e.getMessage();
											}
											syncPhase3Steps.get(syncPhase3Steps.size() - 1).setRes(new SyncRes(Boolean.valueOf(false), errorMessage, null, null));
										}
									}
								}
								finally {
									if(syncJson) {
										String dataFinePhase3= getCurrentDateNowForSyncJson();
										syncPhase3.setDataFine(dataFinePhase3);
									}
								}
							}
						}
					}
					finally {
						if(syncJson) {
							syncPhases.toJSON(GlobalSettings.SYNC_JSON_PATH);
						}
					}
				}

				callEventListener(listener, "END_SYNC_MULTI_ARCH", null, null);
			}
		};

		t.start();
	}
	
	private ArrayList filterARTIColumnNames( ArrayList<String> columnNames ){

		HashMap columns = new HashMap();

		// mappa dei nomi di colonna (elimina i duplicati)
		for( int i = 0; i < columnNames.size(); i++ ){
			String columnName = columnNames.get(i);
			columns.put( columnName, columnName );
		}

		// se esiste la variante _SD la colonna originale viene scartata
		if( columns.containsKey( "CDS_IMG_ART" ) && columns.containsKey( "CDS_IMG_ART_SD" ) ){
			columns.remove( "CDS_IMG_ART" );
		}

		if( columns.containsKey( "CDS_IMG_CAT" ) && columns.containsKey( "CDS_IMG_CAT_SD" ) ){
			columns.remove( "CDS_IMG_CAT" );
		}

		if( columns.containsKey( "CDS_IMG_ICO" ) && columns.containsKey( "CDS_IMG_ICO_SD" ) ){
			columns.remove( "CDS_IMG_ICO" );
		}
		
		ArrayList columnNamesFiltered = new ArrayList( columns.keySet() );
		return columnNamesFiltered;
	}
	
	private String getCurrentDateNowForSyncJson(){
		// data e ora correnti nel formato YYYYMMDDhhmmss
		String calNowDDMMYYYYhhmmss = GlobalUtils.getStringFromCalendar( Calendar.getInstance(), true, false );
		String calNowYYYYMMDDhhmmss = GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss( calNowDDMMYYYYhhmmss );
		return calNowYYYYMMDDhhmmss;
	}

    public void openWebSocket( String cookie, EventListener eventListener ) {

        String urlWebDesk = "ws://server.example:8080/online/apol";
        
        // passa la urlWebDesk in http(s)://
        urlWebDesk = urlWebDesk.replace( "wss://", "https://" ).replace( "ws://", "http://" );
        
        getInstance().getWebDeskSSLSocketFactory();
    }
	
	private String passGetAppSprixMobile(String codiceApp, String localFileName, boolean isOnline) 
	{
		try
		{
			String localFilePath = "";
	
			// se preRequest restituisce false vanno passate sigla e data azienda
			boolean primaRichiestaPassuite = !preRequest( false );
			MSxRequest req = new MSxRequest();
			String command = "GetAppSprixMobile";
			
			int version = 2;
			req.setCommand( command );
			req.setVersione( version );
			req.addArgument( "CodiceApp", codiceApp );
	
			if( primaRichiestaPassuite ){
				req.addArgument( "SiglaAzienda", getSiglaAzienda() );
				req.addArgument( "Data", getDataAzienda() );
			}
	
			String body = req.getJsonString();
	
			log( 'd', "PM_MSxChannel", "----------" );
			log( 'd', "PM_MSxChannel", "Richiesta:\n" + body );
	
			MSxResponse response = postJsonString( getUrl(), req );

			log( 'd', "PM_MSxChannel", "Risposta:\n" + response );
			log( 'd', "PM_MSxChannel", "----------" );		
	
			if( response.isError() ){
				logAlways( 'e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore" );		
				throw new MSxNetworkException( response );
			}
			
			String filePathJson = "";
			FileReader fileReader = null;
			
		    localFilePath = _appDownloadDirPath + File.separator + localFileName;
		    response.getHTTPResponse();
			
			try
			{
				filePathJson = response.getResultPath();
				File fileJson = new File( filePathJson ); 
	
				fileReader = new FileReader( fileJson );
				BufferedReader bufReader = new BufferedReader( fileReader );
				JsonReader jsonReader = new JsonReader( bufReader );
		
				jsonReader.beginObject();
			
				while( jsonReader.hasNext() )
				{
					String name = jsonReader.nextName();
					if(name.equals("NomeFile"))
					{
						jsonReader.nextString();
					}
					else if(name.equals("Contenuto"))
					{
	                JsonToken nextTokenType = jsonReader.peek();
	                if (nextTokenType != JsonToken.BEGIN_ARRAY)
	                {
	                  throw new RuntimeException("La proprietà 'Contenuto' nel JSON non è un array");
	                }
	                String pathFileContenuto = localFilePath;
	                BufferedOutputStream outputStreamContenuto = new BufferedOutputStream(new FileOutputStream(pathFileContenuto));
	                try {
	
	                // il contenuto arriva come array di parti in Base64
	                jsonReader.beginArray();
	                
	                while (jsonReader.hasNext()) 
	                {
	                  String base64Part = jsonReader.nextString();
	                  outputStreamContenuto.write(Base64.decode(base64Part, Base64.DEFAULT));
	                }
	                
	                jsonReader.endArray();
	                  
	                outputStreamContenuto.flush();
	                } finally {
	                outputStreamContenuto.close();
	                }
	              }
	              else{
	                jsonReader.skipValue();
	              }
				}
				jsonReader.endObject();
	      } 
	      catch (Exception e){
	        throw e;
	      }
	      finally {
	        GlobalUtils.closeQuietly(fileReader);
	      }
			
			File directory;
	      directory = MFileHandler.unzip( new File( localFilePath ), new File( _appDownloadDirPath ) );	
	      if(!directory.exists())
	        throw new RuntimeException("Directory unzip non creata: " + directory);

	      String appUnzippedDirPath = directory.getAbsolutePath();

	      if( !isOnline ){
	    	  // caso mobile: crea le directory dell'app
		      updateAppDirs( directory, true );
	      }else{
	    	  // caso online: azzera le directory tranne quella dell'app unzippata
	    	  updateAppOnlineDirs( directory );
	      }
			
			postRequest();
			return appUnzippedDirPath;
		}
		catch(Exception e)
		{
			throw handleExceptionIdSessione(e, null, null);
		}
	}
	
	private String _saveAndUnzipApp(String jsonStringWithAppInBase64, String localFileName) {
		try {
			JSONObject appFile = new JSONObject( jsonStringWithAppInBase64 );
			String fileName = appFile.getString( "NomeFile" );
            
            Log.e( "PM_MSxChannel", "Nome file PassApp remota: " + fileName + ", locale: " + localFileName );
            
			String fileContentInBase64 = appFile.getString( "Contenuto" );
			
			byte[] fileContent = MxDBBase64.decodeToByteArray( fileContentInBase64 );
			String localFilePath = writeByteArrayToFileInAppDir( fileContent, localFileName );
			
			File directory;
			
			directory = MFileHandler.unzip( new File( localFilePath  ), new File( _appDownloadDirPath ) );
				
			if( ! directory.exists() )
	    		throw new RuntimeException( "Directory unzip non creata: " + directory );
			
			return directory.getAbsolutePath();		
		} 
		catch (Exception e) {		
			throw _handleException( e, null, null, false );
		}
	}	

	private void updateAppSubDirWithMarcSubDirs(File appDir, String appName)
	{
	}
	
	private void updateCurrentAppTempDirPath( File dir ){
		
    	File f = new File( dir.getAbsolutePath() + File.separator + "temp" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file temporanei: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    		
    	_currentAppTempDirPath = f.getAbsolutePath();		
	}
	
	private void updateCurrentAppDocumentiFirmaDirPath( File dir ){
		
    	File f = new File( dir.getAbsolutePath() + File.separator + GlobalSettings.FOLDER_DOCUMENTI_FIRMA );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file documenti firma: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    		
    	_currentAppDocumentiFirmaDirPath = f.getAbsolutePath();		
	}
	
	public String getCurrentAppDocumentiFirmaDirPath(){
		return _currentAppDocumentiFirmaDirPath;
	}

	private void updateCurrentAppSprixDirPath( File dir ){
		
    	File f = new File( dir.getAbsolutePath() + File.separator + "sprix" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file creati da Sprix: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    		
    	_currentAppSprixDirPath = f.getAbsolutePath();		
	}
	
	private void updateCurrentAppLogDirPath( File dir ){
		// Creo la cartella per i File Log
    	File f = new File( dir.getAbsolutePath() + File.separator + "log" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file di Log: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	_currentAppLOGDirPath = f.getAbsolutePath();		
	}

	private void updateCurrentAppSprixJSONDirPath( File dir, List subDirNames ){
		
    	File f = new File( dir.getAbsolutePath() + File.separator + "json" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per le risposte json Sprix: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	
    	_currentAppSprixJSONDirPath = f.getAbsolutePath();
    	
    	for( int i = 0; i < subDirNames.size(); i++ ){
    		String subDirName = (String)subDirNames.get( i );
    		f = new File( _currentAppSprixJSONDirPath + File.separator + subDirName );
    		log( 'd', "PM_MSxChannel", "Creazione sottodirectory per le risposte json Sprix: " + f );
    		f.mkdir();
    		if( ! f.exists() ){
    			throw new RuntimeException( "Directory non creata: " + f );
    		}    		
    	}    	
	}
	
	private void updateCurrentAppSprixTempDirPath( File dir ){

    	File f = new File( dir.getAbsolutePath() + File.separator + "temp" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file temporanei creati da Sprix: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    		
    	_currentAppSprixTempDirPath = f.getAbsolutePath();		
	}
	
	private void updateCurrentAppStoragePersistentDirPath( File dir ){
		// Creo la cartella per i File dello storage persistent

    	File f = new File( dir.getAbsolutePath() + File.separator + "storage" + File.separator + "persistent" );
    	log( 'd', "PM_MSxChannel", "Creazione directory storage persistent da Sprix: " + f );
    	f.mkdirs();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	_currentAppStoragePersistentDirPath = f.getAbsolutePath();		
	}	
	
	private void updateCurrentAppStorageTemporaryDirPath( File dir ){
		// Creo la cartella per i File dello storage temporary

    	File f = new File( dir.getAbsolutePath() + File.separator + "storage" + File.separator + "temporary" );
    	log( 'd', "PM_MSxChannel", "Creazione directory storage temporary da Sprix: " + f );
    	f.mkdirs();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	_currentAppStorageTemporaryDirPath = f.getAbsolutePath();		
	}
	
	public void updateAppOnlineDirs( File appDirLuminance ) {
			
		// Setto tutte le dir a "" tranne la _currentAppDirPath
				
		_currentAppDirPath = appDirLuminance.getAbsolutePath();
		
        _currentAppJSONDirPath = "";
        
        _currentDatabaseDirPath = "";
        _currentDatabaseTempDirPath = "";
        _currentDatabaseLogDirPath = "";                

        _currentAppJSONAttachmentsDirPath = "";
		_currentAppAttachmentsDirPath = "";
		_currentAppTempDirPath = "";
		_currentAppSprixDirPath = "";
        _currentAppLOGDirPath = "";
		_currentAppSprixJSONDirPath = "";
		_currentAppSprixTempDirPath = "";

	}

	public void updateAppDirs( File appDirLuminance, boolean dataBaseCanBeUpdated ){
    	
    	// raccolgo i nomi (senza estensione) dei file .marc dell'app
    	File f;
    	int i;
    	ArrayList marcFileNames = new ArrayList();
    	String[] fileNamesInsideApp = appDirLuminance.list();
    	for( i = 0; i < fileNamesInsideApp.length; i++ ){
    			
    		String fileNameInsideApp = fileNamesInsideApp[i];
    			
    		if( fileNameInsideApp.endsWith( ".marc" ) ){

    			marcFileNames.add( fileNameInsideApp.substring(0, fileNameInsideApp.length() - ".marc".length() ) );
    		}
    	}   
    	
		_currentAppDirPath = appDirLuminance.getAbsolutePath();

    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "json" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per le risposte json: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}

    	_currentAppJSONDirPath = f.getAbsolutePath();
    	
    	ArrayList marcFiles = MSxInstallation.App.getMarcFilesFromPath( _currentAppDirPath );

    	for( i = 0; i < marcFileNames.size(); i++ ){
    		
    		File fi = new File( getPathInDirJson( new String[] { (String)marcFileNames.get(i) } ) );
        	log( 'd', "PM_MSxChannel", "Creazione sottodirectory json: " + fi );
        	fi.mkdir();
        	if( ! fi.exists() ){
        		throw new RuntimeException( "Directory non creata: " + fi );
        	}
        	
        	MxDBObject marcFile = (MxDBObject)marcFiles.get(i);
        	String tipo = (String)marcFile.getPropertyValue("Tipo");
        	
    		String[] appOperazioniVarie = new String[] {
    				"AppIns",
    				"AppVar",
    				"AppDel",
    				"PxpIns",
    				"PxpVar",
					"PxpDel",
					"PxpNew",
					"PxpAtc", 
			};

        	for( int j = 0; j < appOperazioniVarie.length; j++ ){
        		
        		File fi1 = new File( getPathInDirJson( new String[] { (String)marcFileNames.get(i), appOperazioniVarie[j] } ) );
            	log( 'd', "PM_MSxChannel", "Creazione sottodirectory json: " + fi1 );
            	fi1.mkdir();
            	if( ! fi1.exists() ){
            		throw new RuntimeException( "Directory non creata: " + fi1 );
            	}
        		
        	}
    	}
    	    	
    	
    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "database" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per il database: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}

    	_currentDatabaseDirPath = f.getAbsolutePath();
    	
    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "database" + File.separator + "temp" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file temporanei del database: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}

    	_currentDatabaseTempDirPath = f.getAbsolutePath();
    	
    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "database" + File.separator + "log" );
    	log(  'd', "PM_MSxChannel", "Creazione directory per i file di log del database: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	    	
    	_currentDatabaseLogDirPath = f.getAbsolutePath();

    	if( dataBaseCanBeUpdated && !MxRuntime.getRuntime().isArcInitialized() ){
		}
    	
    	_currentAppJSONAttachmentsDirPath = _currentAppJSONDirPath;
    	
    	
    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "database" + File.separator + "attachments" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file allegati: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	
    	_currentAppAttachmentsDirPath = f.getAbsolutePath();
    	
    	updateCurrentAppTempDirPath( appDirLuminance );
    	updateCurrentAppDocumentiFirmaDirPath( appDirLuminance );
    	
    	updateCurrentAppSprixDirPath( appDirLuminance );

    	updateCurrentAppLogDirPath( appDirLuminance );
    	
    	updateCurrentAppSprixJSONDirPath( new File( _currentAppSprixDirPath ), marcFileNames );
    	updateCurrentAppSprixTempDirPath( new File( _currentAppSprixDirPath ) );    	
    	
    	updateCurrentAppStoragePersistentDirPath( appDirLuminance );
    	updateCurrentAppStorageTemporaryDirPath( appDirLuminance );
	}
 	
	public void createAppAttachmentsSubDirs( String subDir ){
		
  		String pathAppAttachmentsSubDir = _currentAppAttachmentsDirPath + File.separator + subDir;
  		
  		File dirAppAttachmentsSubDir = new File( pathAppAttachmentsSubDir );
  		
  		dirAppAttachmentsSubDir.mkdirs();
  		
  		if( ! dirAppAttachmentsSubDir.exists() ){
  			
  			throw new RuntimeException( "Directory non creata: " + dirAppAttachmentsSubDir );
  		}
  				
	}

    //*************************** Eventi ************************

    public void getApp(final String codiceApp, final boolean isOnline, final List<EventListener> listeners) {
        final String destLocalFile=(isOnline?codiceApp.toLowerCase() + "%2fonline.zip":codiceApp.toLowerCase() + ".zip");
        final String destLocalFileFinal=destLocalFile;
        Thread t = new Thread() {
            public void run() {
                for (MSxChannel.EventListener listener : listeners) {
                    callEventListener(listener, "START_GET_APP", null, null);
                }
                try {
                    if(!isOnline) {
                        passGetAppSprixMobile(codiceApp, destLocalFileFinal, isOnline);
                        for (MSxChannel.EventListener listener : listeners) {
                            callEventListener(listener, "END_GET_APP", null, null);
                        }
                    } else {
                        MSxChannel.EventListener webSocketConnectListener=new MSxChannel.EventListener() {

                            private StringBuilder _message=new StringBuilder();

                            @Override
                            public void onEvent(String eventName, Event event) {
                                if(eventName.equals("WEBSOCKET_CONNECT_OK")) {
                                    MSxRequest req=new MSxRequest();
                                    req.setCommand("GetAppSprixMobile");
                                    req.setVersione(2);
                                    req.addArgument("SiglaAzienda", getSiglaAzienda());
                                    req.addArgument("Data", getDataAzienda());
                                    req.addArgument("CodiceApp", codiceApp);
                                    req.getJsonString();
                                } else if(eventName.equals("WEBSOCKET_CONNECT_ERROR")
                                        || eventName.equals("WEBSOCKET_MESSAGE_ERROR")
                                        || eventName.equals("WEBSOCKET_SEND_ERROR")) {
                                    for (EventListener listener : listeners) {
                                        callEventListener(listener, "ERROR_GET_APP", null, new MSxNetworkException((Exception) event.object));
                                    }
                                } else if(eventName.equals("WEBSOCKET_MESSAGE")) {
                                    Log.e("PM_MSxChannel", "Messaggio: " + event.result);
                                    _message.append((String)event.result);
                                    if(((String) event.result).endsWith("}")) {
                                        String message = _message.toString();
                                        MSxResponse response = new MSxResponse();
                                        response.setContentString(message, "application/json", "uft-8");
                                        if (!response.isError()) {
                                            String jsonStringWithAppInBase64 = message;
                                            MSxChannel.getInstance().setServerMx("");
                                            MSxChannel.getInstance().setCommandMx("");
                                            String unzipDirectoryPath = _saveAndUnzipApp(jsonStringWithAppInBase64, destLocalFileFinal);
                                            updateAppOnlineDirs(new File(unzipDirectoryPath));
                                            for (EventListener listener : listeners) {
                                                callEventListener(listener, "END_GET_APP", null, null);
                                            }
                                        } else {
                                            for (EventListener listener : listeners) {
                                                callEventListener(listener, "ERROR_GET_APP", null, new MSxNetworkException(response));
                                            }
                                        }
                                    }
                                }
                            }

                        };
                        String httpUrlString="ws://appserver.example:8080/passonline/apol".replace("wss://", "https://").replace("ws://", "http://");
                        MSxChannel.getInstance().getWebDeskSSLSocketFactory();
                        MSxResponse initialResponse= MSxChannel.getInstance().postUrlOnline(httpUrlString);
                        Log.e("PM_MSxChannel", "Risposta dal server PassMobile Online: " + initialResponse.toString());
                        String cookie=initialResponse.getHTTPCookie();
                        if(cookie!=null && cookie.length()>0) {
                            MSxChannel.getInstance().openWebSocket(cookie, webSocketConnectListener);
                        } else {
                            // Se la richiesta al server contiene l'header cookie lo utilizziamo per aprire la connessione
                            // web socket.
                            String requestCookie=initialResponse.getHttpRequestHeaderCookie();
                            if(requestCookie!=null && requestCookie.length()>0) {
                                MSxChannel.getInstance().openWebSocket(requestCookie, webSocketConnectListener);
                            }
                        }
                    }
                } catch (MSxNetworkException e) {
                    for (MSxChannel.EventListener listener : listeners) {
                        callEventListener(listener, "ERROR_GET_APP", null, e);
                    }
                }
            }
        };
        t.start();
    }

    public void decodeJSONWithBase64(String srcFilePath, String destFilePath){
        Date start=new Date();
        try {
            JsonReader reader=new JsonReader(new BufferedReader(new FileReader(srcFilePath)));
            BufferedWriter writer=new BufferedWriter(new FileWriter(destFilePath));
            JsonWriter jsonWriter=new JsonWriter(writer);
            reader.beginObject();
            jsonWriter.beginObject();
            while (reader.hasNext()) {
                String name=reader.nextName();
                Log.e("PM_MSxChannel", "JSON property name 1: "+name);
                jsonWriter.name(name);
                if(name.equals("DatiOutput")){
                    reader.beginObject();
                    jsonWriter.beginObject();
                    int counter=0;
                    while (reader.hasNext()) {
                        String nameDatiOutput=reader.nextName();
                        Log.e("PM_MSxChannel", "JSON property name 2: "+nameDatiOutput);
                        jsonWriter.name(nameDatiOutput);
                        reader.beginObject();
                        jsonWriter.beginObject();
                        while(reader.hasNext()){
                            String name2=reader.nextName();
                            Log.e("PM_MSxChannel", "JSON property name 3: "+name2);
                            boolean writePropertyName=true;
                            if(name2.equals("Contenuto")){
                                counter++;
                                writePropertyName=false;
                                writer.write(",\"Contenuto.PercorsoFile\":\"");
                                reader.beginArray();
                                int i=0;
                                String pathFileContenuto=destFilePath+"."+counter;
                                Log.e("PM_MSxChannel", "Decodifica contenuto base64 e creazione file binario: "+pathFileContenuto);
                                BufferedOutputStream outputStreamContenuto=new BufferedOutputStream(new FileOutputStream(pathFileContenuto));
                                StringBuffer stringBufferContenuto=new StringBuffer();
                                while(reader.hasNext()){
                                    String s=reader.nextString();
                                    outputStreamContenuto.write(Base64.decode(s, Base64.DEFAULT));
                                    i++;
                                }
                                reader.endArray();
                                writer.write(new File(pathFileContenuto).getName());
                                writer.write("\"");
                                outputStreamContenuto.flush();
                                outputStreamContenuto.close();
                                Log.e("PM_MSxChannel", "Fine scrittura property value Contenuto");
                            } else {
                                if(reader.peek()==JsonToken.BEGIN_ARRAY){
                                    Log.e("PM_MSxChannel", "SkipValue BEGIN_ARRAY "+name2);
                                    reader.skipValue();
                                } else if (reader.peek()==JsonToken.STRING) {
                                    jsonWriter.name(name2);
                                    String s=reader.nextString();
                                    jsonWriter.value(s);
                                } else if(reader.peek()==JsonToken.NUMBER){
                                    jsonWriter.name(name2);
                                    long l=reader.nextLong();
                                    jsonWriter.value(l);
                                } else {
                                    Log.e("PM_MSxChannel", "SkipValue "+name2);
                                    reader.skipValue();
                                }
                            }
                        }
                        reader.endObject();
                        jsonWriter.endObject();
                    }
                    reader.endObject();
                    jsonWriter.endObject();
                } else {
                    if(reader.peek()==JsonToken.STRING) {
                        String s=reader.nextString();
                        jsonWriter.value(s);
                    } else if (reader.peek()==JsonToken.NUMBER){
                        long l=reader.nextLong();
                        jsonWriter.value(l);
                    } else {
                        Log.e("PM_MSxChannel", "SkipValue "+name);
                        reader.skipValue();
                        jsonWriter.nullValue();
                    }
                }
            }
            reader.endObject();
            jsonWriter.endObject();
            jsonWriter.flush();
            reader.close();
            jsonWriter.close();
        } catch (Exception e){
            Log.e("PM_MSxChannel", "Eccezione: " + e.getMessage());
            Log.e("PM_MSxChannel", "Eccezione: "+Log.getStackTraceString(e));
            throw new RuntimeException(e);
        }
        Date stop=new Date();
        Log.e("PM_MSxChannel", "Esecuzione lettura JSON con eventuale estrazione contenuto binario: "+(stop.getTime()-start.getTime())+" ms");

        Date startLoadJSON=new Date();
        MxRuntime.getRuntime().setJsonDatiOutputSRVCALL(destFilePath, true);
        Date stopLoadJSON=new Date();
        double timeLoadJSON=stopLoadJSON.getTime() - startLoadJSON.getTime();
        Log.e("PM_MSxChannel", "Esecuzione lettura in memoria del JSON parte nativa: " + timeLoadJSON + " ms");
    }

    public void sprixExecCollageServer(final String nomeCollage, final String nomeEtichetta, final String codiceAppEstensione, final String jsonInput, final List<MSxChannel.EventListener> listeners) {
        Thread t = new Thread() {
            public void run() {
                callEventListeners(listeners, "START_EXEC_SPRIX_SERVER", null, null);
                try {
                    String r=_sprixExecCollageServer(nomeCollage, nomeEtichetta, codiceAppEstensione, jsonInput, true);
                    String dest=r+".decoded.json";

                    Date startLoadJSON=new Date();
                    MxRuntime.getRuntime().processJsonWithFiles(r, dest, "Contenuto", "Contenuto.PercorsoFile");
                    String error=MxRuntime.getRuntime().setJsonDatiOutputSRVCALL(dest, false);
                    if(error.compareTo("")!=0) {
                        callEventListeners(listeners, "ERROR_EXEC_SPRIX_SERVER", null, new Exception(error));
                    } else {
                        Date stopLoadJSON=new Date();
                        double timeLoadJSON=stopLoadJSON.getTime() - startLoadJSON.getTime();
                        Log.e("PM_MSxChannel", "Esecuzione estrazione file dal JSON parte nativa: " + timeLoadJSON + " ms");
                        callEventListeners(listeners, "END_EXEC_SPRIX_SERVER", null, dest);
                    }
                } catch (MSxNetworkException e) {
                    callEventListeners(listeners, "ERROR_EXEC_SPRIX_SERVER", null, e);
                }
            }
        };
        t.start();
    }

    public void sprixSincArchivi(final long lpm, final String chiaveDoc, final String codiceConto, final boolean withPrintDoc, final String printType, final List<MSxChannel.EventListener> listeners) {
        Thread t = new Thread() {
            public void run() {
                try {
                    callEventListeners(listeners, "START_SPRIX_SYNC_DOC", null, null);
                    List<MxDBObject> archivi=AppManager.getInstance().getArchiviInOrdine();
                    final int count=archivi.size();
                    boolean[] flags=new boolean[] {false, true};
                    int livelloMax=Integer.MAX_VALUE;
                    boolean isBreakCycle=false;
                    // Ciclo sui livelli da 0 al livello massimo.
                    for(int livello=0; livello<=livelloMax && !isBreakCycle; livello++) {
                        boolean isLivelloDocumento=false;
                        // Cicliamo per recuperare prima i dati non modificati localmente e poi quelli creati/modificati localmente.
                        for (int f = 0; f < flags.length && !isBreakCycle; f++) {
                            final boolean localCreatedOrModified=flags[f];
                            String tipo;
                            if (localCreatedOrModified) {
                                tipo = "loc";
                            } else {
                                tipo = "rem";
                            }
                            String pathFileRec = MSxChannel.getInstance()._currentAppTempDirPath + File.separator + "srvsyncdoc_" + tipo + "_" + livello + ".json";
                            // Costruisco il JSON dei record del livello corrente.
                            MxRuntime.getRuntime().createJsonSuRecordMMPerSRVSYNCDOC(lpm, chiaveDoc, codiceConto, livello, localCreatedOrModified, pathFileRec);
                            BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(pathFileRec)));
                            String jsonChiaviConDati = MSxChannel.getInstance().readInputStreamAsString(is, "utf-8", -1);
                            is.close();
                            JSONObject jsonObject = new JSONObject(jsonChiaviConDati);
                            int livelloRestituito = jsonObject.getInt("Livello");
                            boolean isLivelloDoc = jsonObject.getBoolean("IsLivelloDoc");
                            isLivelloDocumento = isLivelloDoc;
                            JSONArray elencoRecord = jsonObject.getJSONArray("ElencoRecord");
                            int numeroRecord = elencoRecord.length();
                            // Sincronizzo i record in caso di livello documento e creati remotamente oppure creati localmente.
                            if ((!localCreatedOrModified && isLivelloDoc) || localCreatedOrModified) {
                                for (int j = 0; j < numeroRecord; j++) {
                                    JSONObject archivio = elencoRecord.getJSONObject(j);
                                    String codiceArchivio = archivio.getString("NomeArchivio");
                                    String creatoDa = archivio.getString("CreatoDa");
                                    MSxChannel.PutOrNewOrAutoKey cmd = new MSxChannel.PutOrNewOrAutoKey(creatoDa);
                                    JSONObject record = archivio.getJSONObject("Record");
                                    boolean sincRec = false;
                                    if (cmd.isAutoKey() && !(codiceArchivio.equals("ARTI") && AppManager.getInstance().getCurrentInstallation().pxpver >= GlobalInfo.GEST_VERSION_CODE_MIN_PER_ARTISTRU)) {
                                        sincRec = false;
                                    } else {
                                        sincRec = true;
                                    }
                                    if (sincRec) {
                                        if (record.length() > 0) {
                                            String chiave = record.getString("Chiave");
                                            String chkArchivio = "";
                                            // Serve per ottenere il checksum dell'archivio.
                                            for (int i = 0; i < count; i++) {
                                                MxDBObject currentArchivio = archivi.get(i);
                                                String currentNomeFile = (String) currentArchivio.getPropertyValue("NomeFile");
                                                String currentCodiceArchivio = currentNomeFile.substring(0, currentNomeFile.length() - ".marc".length()).toUpperCase();
                                                if (codiceArchivio.equals(currentCodiceArchivio)) {
                                                    chkArchivio = (String) currentArchivio.getPropertyValue("ChkFile");
                                                    break;
                                                }
                                            }
                                            final int jFinal = j;
                                            // Segnala l'interruzione del ciclo in caso di errore.
                                            final Boolean[] breakCycle = new Boolean[]{false};
                                            EventListener listener = new EventListener() {

                                                @Override
                                                public void onEvent(String eventName, Event event) {
                                                    if (eventName.equals("START_SPRIX_SYNC_ARCH")) {

                                                    } else if (eventName.equals("END_SPRIX_SYNC_ARCH")) {
                                                        // All'ultimo record del livello documento viene notificata la fine della sincronizzazione.
                                                        if (jFinal == numeroRecord - 1 && isLivelloDoc) {
                                                            callEventListeners(listeners, "END_SPRIX_SYNC_DOC", null, event.result);
                                                        } else {
                                                            List<MxDBObject> result = (List<MxDBObject>) event.result;
                                                            if (result.size() == 1) {
                                                                String erroreChiave = (String) result.get(0).getPropertyValue("ErroreChiave");
                                                                if (!erroreChiave.isEmpty()) {
                                                                    callEventListeners(listeners, "END_SPRIX_SYNC_DOC", null, event.result);
                                                                    breakCycle[0] = true;
                                                                }
                                                            }
                                                        }
                                                    } else if (eventName.equals("ERROR_SPRIX_SYNC_ARCH")) {
                                                        callEventListeners(listeners, "ERROR_SPRIX_SYNC_DOC", null, event.result);
                                                        breakCycle[0] = true;
                                                    }
                                                }
                                            };
                                            ArrayList<MSxChannel.EventListener> archListeners = new ArrayList<MSxChannel.EventListener>();
                                            archListeners.add(listener);
                                            boolean withPrintFinal = false;
                                            if (withPrintDoc && isLivelloDoc) {
                                                // La stampa riguarda solo il livello documento.
                                                withPrintFinal = withPrintDoc;
                                            }
                                            if (isLivelloDoc) {
                                                Log.e("PM_MSxChannel", "Sincronizzazione/stampa documento " + codiceArchivio + " " + chiave + ". Creato/Modificato localmente: " + localCreatedOrModified + " (livello: " + livelloRestituito + ", livelloDoc: " + isLivelloDoc + ")");
                                            } else {
                                                Log.e("PM_MSxChannel", "Sincronizzazione record " + codiceArchivio + " " + chiave + ". Creato/Modificato localmente: " + localCreatedOrModified + " (livello: " + livelloRestituito + ", livelloDoc: " + isLivelloDoc + ")");
                                            }

                                            String jsonChiaveConDati = "[" + record.toString() + "]";
                                            sprixSincArchivioNoThread(codiceArchivio, chkArchivio, cmd, withPrintFinal, printType, isLivelloDoc, jsonChiaveConDati, archListeners);
                                            if (breakCycle[0]) {
                                                isBreakCycle = true;
                                                break;
                                            }
                                        } else {
                                            if (isLivelloDoc) {
                                                throw new RuntimeException("Documento con record vuoto");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Raggiunto il livello documento, questo diventa il livello massimo.
                        if(isLivelloDocumento) {
                            livelloMax = livello;
                        }
                    }
                } catch (Exception e) {
                    callEventListeners(listeners, "ERROR_SPRIX_SYNC_DOC", null, e);
                }
            }
        };
        t.start();
    }

    public void sprixSincArchivio(final String codiceArchivio,final String chkArchivio, final PutOrNewOrAutoKey cmd, final boolean withPrint, final String printType, final boolean isDoc, final String jsonChiaveConDati, final List<EventListener> listeners) {
        Thread t = new Thread() {
            public void run() {
                sprixSincArchivioNoThread(codiceArchivio, chkArchivio, cmd, withPrint, printType, isDoc, jsonChiaveConDati, listeners);
            }
        };
        t.start();
    }

    public void sprixSincArchivioNoThread(final String codiceArchivio, final String chkArchivio, final PutOrNewOrAutoKey cmd, final boolean withPrint, final String printType, final boolean isDoc, final String jsonChiaveConDati, final List<EventListener> listeners) {
        callEventListeners(listeners, "START_SPRIX_SYNC_ARCH", null, null);
        try {
            Sync sync = new Sync();
            sync.codiceArchivio = codiceArchivio;
            sync.chkArchivio = chkArchivio;
            List<MxDBObject> result = _sprixSincArchivio(sync, cmd, withPrint, printType, isDoc, jsonChiaveConDati);
            callEventListeners(listeners, "END_SPRIX_SYNC_ARCH", null, result);
        } catch (MSxNetworkException e) {
            callEventListeners(listeners, "ERROR_SPRIX_SYNC_ARCH", null, e);
        }
    }

    /*region PUBLIC CLASS*/

    public class Event
    {
        public static final String START_GET_APP = "START_GET_APP";
        public static final String END_GET_APP = "END_GET_APP";
        public static final String ERROR_GET_APP = "ERROR_GET_APP";

        public static final String START_EXEC_SPRIX_SERVER = "START_EXEC_SPRIX_SERVER";
        public static final String END_EXEC_SPRIX_SERVER = "END_EXEC_SPRIX_SERVER";
        public static final String ERROR_EXEC_SPRIX_SERVER = "ERROR_EXEC_SPRIX_SERVER";

        public static final String START_SPRIX_SYNC_ARCH = "START_SPRIX_SYNC_ARCH";
        public static final String END_SPRIX_SYNC_ARCH = "END_SPRIX_SYNC_ARCH";
        public static final String WARNING_SPRIX_SYNC_ARCH = "WARNING_SPRIX_SYNC_ARCH";
        public static final String ERROR_SPRIX_SYNC_ARCH = "ERROR_SPRIX_SYNC_ARCH";

        public static final String START_SPRIX_SYNC_DOC = "START_SPRIX_SYNC_DOC";
        public static final String END_SPRIX_SYNC_DOC = "END_SPRIX_SYNC_DOC";
        public static final String ERROR_SPRIX_SYNC_DOC = "ERROR_SPRIX_SYNC_DOC";

        public static final String END_SYNC_PRE_ARCH = "END_SYNC_PRE_ARCH";
        public static final String START_SYNC_PRE_ARCH = "START_SYNC_PRE_ARCH";
        public static final String ERROR_SYNC_PRE_ARCH = "ERROR_SYNC_PRE_ARCH";

        public static final String END_SYNC_SINGLE_ARCH_OP = "END_SYNC_SINGLE_ARCH_OP";
        public static final String START_SYNC_SINGLE_ARCH_OP = "START_SYNC_SINGLE_ARCH_OP";
        public static final String ERROR_SYNC_SINGLE_ARCH_OP = "ERROR_SYNC_SINGLE_ARCH_OP";

        public static final String END_SYNC_SINGLE_ARCH = "END_SYNC_SINGLE_ARCH";
        public static final String START_SYNC_SINGLE_ARCH = "START_SYNC_SINGLE_ARCH";
        public static final String WARNING_SYNC_SINGLE_ARCH = "WARNING_SYNC_SINGLE_ARCH";
        public static final String ERROR_SYNC_SINGLE_ARCH = "ERROR_SYNC_SINGLE_ARCH";

        public static final String END_SYNC_MULTI_ARCH = "END_SYNC_MULTI_ARCH";
        public static final String START_SYNC_MULTI_ARCH = "START_SYNC_MULTI_ARCH";

        public static final String END_SYNC_ATTACH_ARCH = "END_SYNC_ATTACH_ARCH";
        public static final String START_SYNC_ATTACH_ARCH = "START_SYNC_ATTACH_ARCH";
        public static final String ERROR_SYNC_ATTACH_ARCH = "ERROR_SYNC_ATTACH_ARCH";
        public static final String START_SYNC_ATTACH_ARCH_OP = "START_SYNC_ATTACH_ARCH_OP";
        public static final String STOP_SYNC_ATTACH_ARCH = "STOP_SYNC_ATTACH_ARCH";

        public static final String END_SYNC_DOCUMENTI_FIRMA = "END_SYNC_DOCUMENTI_FIRMA";
        public static final String START_SYNC_DOCUMENTI_FIRMA = "START_SYNC_DOCUMENTI_FIRMA";
        public static final String START_SYNC_DOCUMENTI_FIRMA_OP = "START_SYNC_DOCUMENTI_FIRMA_OP";
        public static final String ERROR_SYNC_DOCUMENTI_FIRMA = "ERROR_SYNC_DOCUMENTI_FIRMA";

        public static final String WEBSOCKET_OPEN = "WEBSOCKET_OPEN";
        public static final String WEBSOCKET_CLOSE = "WEBSOCKET_CLOSE";
        public static final String WEBSOCKET_CONNECT_OK = "WEBSOCKET_CONNECT_OK";
        public static final String WEBSOCKET_CONNECT_ERROR = "WEBSOCKET_CONNECT_ERROR";
        public static final String WEBSOCKET_MESSAGE_ERROR = "WEBSOCKET_MESSAGE_ERROR";
        public static final String WEBSOCKET_MESSAGE = "WEBSOCKET_MESSAGE";
        public static final String WEBSOCKET_SEND_ERROR = "WEBSOCKET_SEND_ERROR";

        public String eventName;
        public Object object;
        public Object result;
        public boolean isConsumed;

        public Event()
        {
            this.eventName = null;
            this.object = null;
            this.result = null;
            this.isConsumed = false;
        }
    }

    /*endregion*/


    public static class AppChangeEvent
    {
        public AppChangeEvent()
        {
            livelloLicenza = -1;
        }

        public int livelloLicenza;
        public boolean bloccata;
        public String motivoBlocco;
        public String dataScadenza;
    }

    public static class SrvChangeEvent
    {
        public SrvChangeEvent()
        {
            pxpver = -1;
            idinst = -1;
        }

        public int pxpver;
        public int idinst;
        public String idsess;
        public boolean bloccata;
        public String motivoBlocco;
        public String scadsap;
    }

    public static class s
    {
        public static class p
        {
            // DER-encoded (PKCS#8) private key; filled from the assets (sign/private.der) on first use
            public static byte[] d = {};
        }
    }

    private class MSSLSocketFactory extends SSLSocketFactory
    {
        private SSLSocketFactory _delegate;
        private HandshakeCompletedListener _handshakeListener;

        public MSSLSocketFactory(SSLSocketFactory delegate, HandshakeCompletedListener handshakeListener)
        {
            this._delegate = delegate;
            this._handshakeListener = handshakeListener;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return _delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket() throws IOException
        {
            return _delegate.createSocket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException
        {
            return _delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
        {
            return _delegate.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
        {
            return _delegate.createSocket(address, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
        {
            SSLSocket socket = (SSLSocket)_delegate.createSocket(s, host, port, autoClose);

            String[] enabledProtocols = socket.getEnabledProtocols();
            for (String enabledProtocol : enabledProtocols)
            {
                MSxChannel.log('d', "PM_MSxChannel", "Enabled Protocol: " + enabledProtocol);
            }

            _addHandshakeCompletedListener(socket);

            return socket;
        }

        private void _addHandshakeCompletedListener(SSLSocket socket)
        {
            if (_handshakeListener != null)
                socket.addHandshakeCompletedListener(_handshakeListener);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return _delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return _delegate.getSupportedCipherSuites();
        }
    }

    /*region PRIVATE CLASS*/
    /**
     * outputType chooses between keeping the result as a string or writing it to outputFileName
     * inside outputDirPath.
     *
     * Describes where a command's output goes. With OUTPUT_TYPE_FILE the caller sets outputDirPath
     * and outputFileName, and after passGetArchivio it reads outputFilePath to see whether a file
     * was written.
     */
    private class RequestResponse
    {
        public static final int OUTPUT_TYPE_STRING = 1;
        public static final int OUTPUT_TYPE_FILE = 2;

        public RequestResponse()
        {
            this.request = null;
            this.response = null;
            this.outputFileName = null;
            this.outputFilePath = null;
            this.outputDirPath = null;
            this.outputString = null;
        }

        public MSxRequest request;
        public MSxResponse response;
        public String outputFileName;
        public String outputFilePath;
        public String outputDirPath;
        public int outputType;
        public String outputString;
    }


    private class Sync
    {
        public String currentSet = "";

        //Sync Pxp
        public int numKeyPxpOp;
        public int numKeyPxpOpOk;
        public int numKeyPxpOpError;

        //Sync Op
        public static final String AppIns = "AppIns";
        public static final String AppVar = "AppVar";
        public static final String AppVarChiave = "AppVarChiave";
        public static final String AppDel = "AppDel";
        public static final String AppDelAnno = "AppDelAnno";
        public static final String PxpIns = "PxpIns";
        public static final String PxpInsNoAbil = "PxpInsNoAbil";
        public static final String PxpVar = "PxpVar";
        public static final String PxpVarNoAbil = "PxpVarNoAbil";
        public static final String PxpDel = "PxpDel";
        public static final String PxpDelNoAbil = "PxpDelNoAbil";
        public static final String PxpNew = "PxpNew";
        public static final String PxpAtc = "PxpAtc";

        public static final int NUM_KEYS_PER_BLOCK = 100;
        public static final int MAX_KEYS_PER_ARCH = 200000;
        public static final int NUM_FILES_PER_BLOCK = 10;

        //Sync Arch
        String codiceArchivio;
        String chkArchivio;
        String dataInizioSinc;
        String dataUltimaSinc;
        String pathJsonRemoteKeys = null;
        String pathJsonLocalKeys = null;

        ArrayList appIns = new ArrayList();
        int _appInsLength = -1;
        int _currentAppInsIndex = -1;
        ArrayList appVar = new ArrayList();
        int _appVarLength = -1;
        int _currentAppVarIndex = -1;
        ArrayList appDel = new ArrayList();
        int _appDelLength = -1;
        int _currentAppDelIndex = -1;
        ArrayList pxpIns = new ArrayList();
        int _pxpInsLength = -1;
        int _currentPxpInsIndex = -1;
        ArrayList pxpVar = new ArrayList();
        int _pxpVarLength = -1;
        int _currentPxpVarIndex = -1;
        ArrayList pxpDel = new ArrayList();
        int _pxpDelLength = -1;
        int _currentPxpDelIndex = -1;
        ArrayList pxpNew = new ArrayList();
        int _pxpNewLength = -1;
        int _currentPxpNewIndex = -1;
    }
    /*endregion*/
}
