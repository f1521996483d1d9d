package net.brileria.passmobile.net;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.GuiHandler;

public class MSxChannel {
	
	// costanti per logging
	private static final String			LOG_TAG = "PM_MSxChannel";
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
	
	public String									_rootDirPath = ""; 					// path base di lavoro di Brileria App
	public String									_hostDirPath = ""; 					// path base di lavoro per i dati (host + _utentePass)
	public String									_appDownloadDirPath = ""; 			// path base di lavoro per i download ds file dell'app
	public String									_currentAppDirPath = ""; 			// path di lavoro per l'app corrente
	public String									_currentAppJSONDirPath = ""; 		// path di lavoro per i json dei dati per l'app corrente
	public String									_currentAppJSONAttachmentsDirPath = "";	// path di lavoro per i dati dei json per gli allegati per l'app corrente
	public String									_currentDatabaseDirPath = ""; 		// path di lavoro per il database per l'app corrente
	public String									_currentDatabaseTempDirPath = "";	// path per i file temporanei del database per l'app corrente
	public String									_currentDatabaseLogDirPath = "";	// path per i file di log relativi al database per l'app corrente
	public String									_currentAppAttachmentsDirPath = "";	// path di lavoro per gli allegati per l'app corrente
	public String									_currentAppTempDirPath = "";	// path per i file temporanei dell'app corrente
	public String									_currentAppDocumentiFirmaDirPath = "";	// path per i documenti da firmare per l'app corrente
	public String									_currentAppSprixDirPath = ""; 		// path di lavoro per i dati di Sprix per l'app corrente
	public String									_currentAppSprixJSONDirPath = "";	// path di lavoro per i json di Sprix per l'app corrente
	public String									_currentAppSprixTempDirPath = "";	// path per i file temporanei di Sprix
	public String									_currentAppLOGDirPath = "";			// path di lavoro per i dati di LOG di Brileria App
	public String		                            _currentAppStoragePersistentDirPath = "";	// path dei file da utilizzare per la cartella Persistent_Storage
	public String		                            _currentAppStorageTemporaryDirPath = "";	// path dei file da utilizzare per la cartella Temporary_Storage

	// numero di richieste verso il server inviate durante l'esecuzione
	public int									_numRequest = 0; 			
	
	// numero di risposte dal server ricevuta durante l'esecuzione
	public int									_numResponse = 0;
	
	// path per i database per l'applicazione
	public String									_databaseDirPath = ""; 				
	
	// path per i file temporanei per l'applicazione
	public String									_tempDirPath = ""; 								
	
	// path log di informazioni riguardanti l'applicazione
	public String									_logFilePath = "";	
	
	public boolean									_saveRequest = false;
	public boolean									_saveResponse = false;
	
	public boolean									_logRequest = false;
	public boolean									_logResponse = false;

	// unica istanza di dati
	public static MSxChannel 						_instance = null; 
	
	// database per salvare i cookies e i metadata sugli stessi
	private SQLiteDatabase							_db;
	
	private SQLiteCursor							_cursor;
	
	private boolean								_isLive = false;
	
	// dati di connessione
	private String									_url;
	private String									_dominio;
	private String									_utentePass;
	private String									_passwordPass;
	private String									_utenteSO;
	private String									_passwordSO;
	private String									_hostMxServer;
	private String									_commandMxServer;
	private String									_siglaAzienda;
	private String									_dataAzienda;
	
	private boolean								_apriAzienda = true;
	private boolean								_chiudiAzienda = false;
	private String									_codiceApp = "";
	private String									_chkApp = "";
	private boolean								syncJson = true;
	
	WebView										_webView = null;
	String											_baseUrl = null;
	String											_newDocument = null;
	
	private static Hashtable 					_cookies = new Hashtable();
	private static Hashtable 					_cookiesMetadata = new Hashtable();
	
	// proxy da utilizzare per collegarsi ad internet
	private static MxDBHttp						_proxy = null; 
		
	// Evento per il cambiamento dei cookies
	public interface CookieChangeListener
	{
		void onCookieChange(CookieChangeEvent cookieChangeEvent);
	}
	
	private CookieChangeListener 				_cookieChangeListener = null;

	// Evento per il cambiamento del server
	public interface SrvChangeListener
	{
		void onSrvChange(SrvChangeEvent srvChangeEvent);
	}
	
	private SrvChangeListener 					_srvChangeListener = null;

	// Evento per il cambiamento dell'app
	public interface AppChangeListener
	{
		void onAppChange(AppChangeEvent appChangeEvent);
	}
	
	private AppChangeListener 					_appChangeListener = null;
		
	// singleton
	private MSxChannel() {
	}
	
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
	
	public void setServerMx(String serverMx) {
		if (serverMx != null && !serverMx.equals("") && !serverMx.equals(":")) {
			_hostMxServer = serverMx;
		} else {
			_hostMxServer = "";
		}
	}
	
	public void setCommandMx(String commandMx) {
		if (commandMx != null && !commandMx.equals("")) {
			_commandMxServer = commandMx;
		} else {
			_commandMxServer = "";
		}
	}
		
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
	
	public void deleteFilesDocumentiFirma() {
		File Dir = new File(_currentAppDocumentiFirmaDirPath);
		
		if (Dir.exists()) 
			MFileHandler.deleteFilesInDirectory(Dir, true);
	}
	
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
	
	public String writeStringToFileInTempDir(String fileContent, String charset, String fileName) throws IOException {
		byte[] fileContentByteArray = fileContent.getBytes(charset);
		
		return writeByteArrayToFileInTempDir(fileContentByteArray, fileName);
	}
	
	public String writeByteArrayToFileInTempDir(byte[] fileContent, String fileName) throws IOException {
		return writeByteArrayToFileInDir(fileContent, fileName, _tempDirPath);			
	}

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
		logDir.mkdirs(); // in caso non esista lo crea
		
		if (!logDir.exists() || !logDir.isDirectory()) {
			throw new RuntimeException("Impossibile creare percorso: " + logDir);
		}
		
		if(deleteFilesInDirectory) MFileHandler.deleteFilesInDirectory(logDir, true);
		
		return _appDownloadDirPath;
	}
	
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
		abstract void onEvent(final String eventName, final Event event);
	}	
	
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
	
	public Event callEventListener(EventListener listener, String eventName, Object object, Object result)
	{		
		if(Thread.currentThread() != Looper.getMainLooper().getThread())
			return callEventListenerNotUiThread(listener, eventName, object, result);
		else
			return callEventListenerUiThread(listener, eventName, object, result);
	}
	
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
				
				event.wait();
			}			
			
			return event;
		} 
		catch (Exception ex) 
		{
			throw new RuntimeException(ex);
		}
	}
	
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
		
	        urlWebDesk = protocol + "://" + url.getHost() + ":" + url.getPort() + "/webdesk/wd";    	
	      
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
	
}
