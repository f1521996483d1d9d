package net.brileria.passmobile.net;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.gui.GuiHandler;
import org.json.JSONObject;

public class MSxChannel {

	//
	// Auth
	//
	private static Hashtable _cookies = new Hashtable();
	private static Hashtable _cookiesMetadata = new Hashtable();
	
	//
	// Files
	//
	public String _hostDirPath = "";
	
	//
	// Listeners
	//
	public interface SrvChangeListener {
		public void onSrvChange(SrvChangeEvent srvChangeEvent);
	}
	
	public interface AppChangeListener {
		public void onAppChange(AppChangeEvent appChangeEvent);
	}
	
	//
	// Cookies
	//
	public interface CookieChangeListener {
		public void onCookieChange(CookieChangeEvent cookieChangeEvent);
	}
	
	/**
	 * Inner, non-static class: it can only be created through an MSxChannel instance. In stop, an
	 * empty newCookie means the session was closed.
	 */
	public class CookieChangeEvent {
		public String host;
		public String idForCookie;
		public String oldCookie;
		public String newCookie;
		public String authorization;
	}

	private CookieChangeListener _cookieChangeListener = null;
	private SrvChangeListener _srvChangeListener = null;
	private AppChangeListener _appChangeListener = null;
	
	/**
	 * SHA-256 over the default-charset bytes of getPassAuth, Base64 without line breaks. The
	 * 32-byte digest always gives a 44-character string. loadCookie compares against this when
	 * useHash is true.
	 */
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
	
	/**
	 * Writes the key as a Java byte-array initializer with 16 bytes per line. For example, 32
	 * bytes give "{ // 32 bytes" followed by two full lines. Failures are logged, not thrown.
	 */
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
		// The array is sized from available(), so the asset stream must report the whole key as
		// available before anything is read.
		byte[] keyBytes = new byte[dis.available()];
		dis.readFully(keyBytes);
		dis.close();
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePrivate(spec);
	}

	/**
	 * The strings are joined with single spaces and encoded as UTF-8 before signing, so {"a","b"}
	 * signs "a b". An empty array signs an empty string. The result is Base64 text bytes, not the
	 * raw signature.
	 */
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
		
		byte[] d = SigningKeys.keys.privateKey;
		try {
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
		
		// Compile-time switch. It only adds logging and never changes the returned bytes.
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
		// With b64, a 2048-bit key's 256-byte signature becomes 344 ASCII bytes (86 groups of 4).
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
		// These methods are called from page script through the "MxNativeAndroid" bridge, on the
		// WebView's bridge thread rather than the UI thread.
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
	
	WebView _webView = null;
	String _baseUrl = null;
	String _newDocument = null;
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
						// The wrapper keeps the script's top-level names out of the page's global
						// scope. Clearing _newDocument afterwards stops a later page finish, such
						// as a redirect, from running it again.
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
			
			// Assigned after loadUrl. When this runs on the UI thread, onPageFinished cannot fire
			// before the method returns, so it only ever sees the trimmed script.
			_newDocument = newDocument;
			
			// Tiene solo il contenuto del tag <script>
			int startScript = newDocument.indexOf("<script>");
			int endScript = newDocument.indexOf("</script>");
			// If either tag is missing, indexOf gives -1 and substring throws. That surfaces as
			// the RuntimeException below.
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

			// Reading the status first keeps the headers loggable. For error statuses,
			// getInputStream then throws, and the exception is rethrown wrapped.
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
			// The name is everything after the last separator, so ".../dir/a.pdf" gives "a.pdf".
			// Any query string stays part of the name.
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
		// Runs off the calling thread. The outcome is only logged and never reported back to the
		// caller.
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
				// The raw result is saved under a name derived from the command, inside
				// _hostDirPath.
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
		// An auth that does not match the current value, or its hash when useHash is set, is
		// silently ignored. A blank or null host falls back to the host currently in use.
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

		// Returns "" when there is no session. Otherwise it returns the cookie value, optionally
		// followed by the metadata.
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
						// Element 0 is shown as new or !new, and later elements as their toString,
						// joined with "; ". For example, [true, "x", 3] gives "value (new; x; 3)".
						// Any exception here leaves just the value.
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
			// Uses the activity that is current at the time of the call, not at registration.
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

		// The server is only told to stop when a non-empty cookie exists. If _stop throws, the
		// listener is not notified and the passwords and redirect are left as they were.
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

		// Runs even when there was no session, so stop always clears the local credentials when it
		// returns normally.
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
				// A missing or non-boolean "Aggiornamento" field counts as no update.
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
			
			// Errors are rethrown through _handleException, so callers of stop see the failure.
			if (response.isError()) {
				throw new MSxNetworkException(response);
			}
		} catch (Exception e) {
			throw _handleException(e, null, null, false);
		}
	}
	
}
