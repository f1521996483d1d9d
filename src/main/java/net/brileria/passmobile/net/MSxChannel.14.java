package net.brileria.passmobile.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;
import net.brileria.passmobile.Preferences;

public class MSxChannel {


    /*region PUBLIC INTERFACE*/
    public interface CookieChangeListener
    {
        void onCookieChange(CookieChangeEvent event);
    }

    public interface EventListener
    {
        void onEvent(String eventName, Event event);
    }
    /*endregion*/


    /*region PUBLIC CLASS*/
    public class CookieChangeEvent
    {
        public String host;
        public String idForCookie;
        public String authorization;
        public String oldCookie;
        public String newCookie;
    }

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
            // DER-encoded (PKCS#8) private key; placeholder
            public static byte[] d = {};
        }
    }

    public class PutOrNewOrAutoKey
    {
        public static final int UNDEFINED = 0;
        public static final int PUT_KEY = 1;
        public static final int NEW_KEY = 2;
        public static final int AUTO_KEY = 3;

        private int command = UNDEFINED;

        public PutOrNewOrAutoKey(String creatoDa)
        {
            if (creatoDa.equals("R") || creatoDa.equals("L"))
            {
                command = PUT_KEY;
            }
            else if (creatoDa.equals("A")) {
                command = NEW_KEY;
            }
            else if (creatoDa.equals("C")) {
                command = AUTO_KEY;
            }
        }

        public boolean isPutKey()
        {
            return command == PUT_KEY;
        }
        public boolean isNewKey()
        {
            return command == NEW_KEY;
        }
        public boolean isAutoKey()
        {
            return command == AUTO_KEY;
        }
    }




    public class SSLSocketCustomization
    {
        public SSLSocketFactory sslSocketFactory;
        public SSLContext sslContext;
        public X509TrustManager x509TrustManager;
        public HostnameVerifier hostnameVerifier;
        public HostnameVerifier defaultHostnameVerifier;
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









    public class MTrustManager implements X509TrustManager
    {
        private static final String LOG_TAG = "PM_MTrustManager";

        private void log(String message)
        {
            if (Preferences.getInstance().getLogEnabled()) {
                MSxChannel.log('d', LOG_TAG, message);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            log("AuthType: " + authType);

            for(int i = 0; i < chain.length; i++)
            {
                X509Certificate __certificate = chain[i];
                log("Certificate: " + (i + 1));
                log(chain[i].toString());
                log("Subject Name: " + __certificate.getSubjectX500Principal().getName());
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return null;
        }
    }

    /*region PRIVATE CLASS*/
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
