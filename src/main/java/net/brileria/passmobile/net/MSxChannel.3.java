package net.brileria.passmobile.net;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import net.brileria.passmobile.Preferences;

public class MSxChannel {

    static private Hashtable _cookies = new Hashtable(); // chiave: host + "/" + Authorization
    //valore cookie

    static private Hashtable _cookiesMetadata = new Hashtable(); // Object[] per chiave
    // Array = isNewSession, _creationDateCookie, _lastUseDateCookie

    static private MxDBHttp _proxy=null;

    /**
     * Valore dell'header proprietario X-Debug-Host.
     * Se non vuoto, viene aggiunta tale header alla richiesta con il valore
     * specificato.
     */
    private String _hostMxServer;

    /**
     * Valore dell'header proprietario X-Debug-Command.
     * Se non vuoto, viene aggiunta tale header alla richiesta con il valore
     * specificato.
     */
    private String _commandMxServer;

    private String _dominio;

    /**
     * Numero da associare alla prossima richiesta.
     */
    public int _numRequest = 0;

    /**
     * Numero associato all'ultima richiesta.
     */
    public int _numResponse = 0;

    /**
     * Indica se le richieste devono essere salvate su file per
     * successive analisi.
     */
    public boolean _saveRequest = false;

    /**
     * Indica se le risposte devono essere salvate su file per
     * successive analisi.
     */
    public boolean _saveResponse = false;

    private boolean _isLive = false;

    public class CookieChangeEvent {
        public String host;
        public String authorization;
        public String idForCookie;
        public String oldCookie;
        public String newCookie;
    }

    private CookieChangeListener _cookieChangeListener;

    private SrvChangeListener _srvChangeListener;

    private AppChangeListener _appChangeListener;

    public class MTrustManager implements X509TrustManager {
        private final static String LOG_TAG = "PM_MTrustManager";

        private void log(String msg) {
            if (Preferences.getInstance().getLogEnabled())
                MSxChannel.log('d', LOG_TAG, msg);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {

            log("AuthType: " + authType);

            for (int i = 0; i < chain.length; i++) {
                X509Certificate cert = chain[i];
                log("Certificate: " + (i + 1));
                log(chain[i].toString());

                String issuerDN = cert.getSubjectX500Principal().getName();
                log("Subject Name: " + issuerDN);
            }
            return;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

    }

    private MSxResponse _postUrl(String url, String contentType, String content,
                                 boolean isBrileria, boolean isSubmit, String fileNameToSubmit,
                                 MSxRequest request) {
        if (contentType == null) contentType = "";
        if (content == null) content = "";
        String lineEnd = "\r\n";
        String boundary = "----MexAppFormBoundary7Q7v1SqJhnxl2wKy";
        long startConnect = 0;
        long errorConnect = 0;

        boolean disconnect = true;
        HttpURLConnection urlConnection = null;
        MSxResponse r;

        try {
            boolean useBufferedStreams = true;
            URL cUrl = new URL(url);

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
                SimpleDateFormat usingDateFormat = new SimpleDateFormat(
                        "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                usingDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                dataCorrente = usingDateFormat.format(giorno.getTime());

                log('d', "PM_MSxChannel", "HTTP Header Date: " + dataCorrente);
                urlConnection.setRequestProperty("Date", dataCorrente);
            }


            // Signature header
            if (isBrileria) {

                ArrayList<String> signList = new ArrayList<String>();
                signList.add(auth);
                signList.add(dataCorrente);
                signList.add(host);
                signList.add(userAgent);

                String[] signStrings = (String[]) signList.toArray(new String[0]);
                byte[] signBytes = doRSASignature_SHA256withRSA(signStrings);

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

            String idForCookie = getIdForCookie(hostForCookie);

            String oldCookie = (String) _cookies.get(idForCookie);

            MSxChannel.log('d', "PM_MSxChannel", "Recupero cookie per "
                    + idForCookie + ": " + oldCookie);
            if (oldCookie != null) {
                urlConnection.setRequestProperty("Cookie", oldCookie);
            }

            if (content.length() > 0) {
                urlConnection.setRequestMethod("POST");
            }

            Map<String, List<String>> listR = urlConnection
                    .getRequestProperties();
            String[] keysR = (String[]) listR.keySet().toArray(new String[0]);

            log('d', "PM_MSxChannel", "----------");
            log('d', "PM_MSxChannel", "Numero header richiesta: " + keysR.length);
            for (int i = 0; i < keysR.length; i++) {

                log('d', "PM_MSxChannel",
                        (i + 1) + " Header richiesta: " + keysR[i] + " -> "
                                + listR.get(keysR[i]));
            }
            log('d', "PM_MSxChannel", "----------");

            byte[] bytesToSend = content.getBytes();
            int contentLength = bytesToSend.length;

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
                String[] keysL = (String[]) listL.keySet().toArray(
                        new String[0]);
                log('d', "PM_MSxChannel", "Numero header risposta: " + keysL.length);
                for (int i = 0; i < keysL.length; i++) {

                    log('d', "PM_MSxChannel",
                            (i + 1) + " Header risposta: " + keysL[i] + " -> "
                                    + listL.get(keysL[i]));
                }
            }
            log('d', "PM_MSxChannel", "----------");

            String type = urlConnection.getContentType();
            String charEncoding = "UTF-8";
            log('d', "PM_MSxChannel", "Encoding dello stream: " + charEncoding);

            int length = urlConnection.getContentLength();

            String transferencoding = urlConnection.getHeaderField("Transfer-Encoding");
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

            if (cookie != null) {
                MSxChannel.log('d', "PM_MSxChannel", "Set-Cookie: " + cookie);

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
}
