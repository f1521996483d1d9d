package net.brileria.passmobile.global;

import java.util.HashMap;

//classe delle impostazioni globali
public class GlobalSettings {

    //path delle tabelle di mantenimento delle informazioni relative
    //alle varie istallazioni presenti
    public static String
            INST_AZIENDA_JSON_PATH;
    /**
     * Path fields in this class start as null and must be assigned before use.
     */
    public static String INST_JSON_PATH;


    public static String DB_PATH;

    //percorso dei documenti/dati applicativi presenti
    public static String APPINFO_PATH;

    //percorso interno dell'applicazione
    public static String APP_PATH;

    public static String ASSET_PATH;

    public static String INNERAPP_PREFERENCES_PATH;


    //percorso della cartella spx
    public static String SPRIX_PATH;


    public static String SYSERR_JSON_PATH;

    public static String SYNC_JSON_PATH;



    //errori da inviare ai gestionali in modo cumulativo
    public final static String SYSERR_JSON_FILENAME = "syserr.json";

    //dati della sincronizzazione appena eseguita
    public final static String SYNC_JSON_FILENAME = "sync.json";

    //nome file json di update app
    public final static String UPDATE_JSON_FILENAME = "update.json";

    //nome file json con vargenerali
    public final static String VARGENERALI_JSON_FILENAME = "response_getvargenerali.json";

    //nome file json con sign nomesprix
    public final static String SIGN_NOMESPRIX_JSON_FILENAME = "signnomesprix.json";

    //va attivato solo in caso di versioni di Debug
    public static boolean isDebug = false;

    /* color debug gui mode per il progetto in versione debug */
    public static boolean colorDebugGuiMode = false;
    /* abilitazione del dev mode, mostra voci di menu aggiuntive utili nelle release di sviluppo */
    public static boolean devModeDebugMode = true;


    /* abilitazione gestione sync di soli campi con dati */
    public static boolean isGestioneSyncSoloCampiNonVuotiAbilitata = true;

    /* abilitazione la gestione articolo strutturato */
    public static boolean isGestioneInputArticoloStrutturatoAbilitata = true;

    /* abilita la possibilità di autocodifica di un articolo con campi di input strutturati */
    public static boolean isGestioneInputArticoloStrutturatoAutocodificaAbilitata = true;

    /* abilita gestione online */
    public static boolean isGestioneAppOnlineAbilitata = false;



    /* abilita la gestione dell'immagine nella lista */
    public static boolean isCampoImmagineInLista = true;


    //variabile per abilitare l'ordinamento nella lista degli input
    public static boolean isOrdinaCampiLista = false;

    //abilito la creazione dei file di chiavi
    public static boolean isEseguiGenerazioneChiavi = false;

    //variabile per abilitare la personalizzazione delle icone
    public static boolean isPersonalizzazioneIconeMenuManuale = false;


    public static Boolean HEADER_FOOTER_LIST_ON = true;

    /**
     * Stays false until set at runtime.
     */
    public static Boolean INNER_APP_ACTIVITY_INITIALIZED = false;


    public static String _HTTP_SERVER_INDIRIZZO_LIVE_OLD = "legacy-server.example";

    public static String HTTP_SERVER_INDIRIZZO_LIVE = "live-server.example";
    /**
     * 443 is the standard HTTPS port.
     */
    public static int HTTP_SERVER_PORTA_LIVE = 443;
    public static String HTTP_SERVER_CONTEXT = "/passmobile/spx";


    //variabili per la cifratura delle info contenute nel file INST_JSON_PATH
    public static boolean INST_JSON_CIPHER = true;
    public static int INST_JSON_CIPHER_MIN_VERSION = 2000;

    //valore minimo del versionCode dell'installazione
    public static int INST_AWS_MIN_VERSION = 2200;


    //cartella con i documenti inviati per la firma
    public static String FOLDER_DOCUMENTI_FIRMA = "documentifirma";

    /**
     * Same value as GlobalInfo.PREF_LABELFORM_POSITION_TOP.
     */
    public static String LABEL_POSITION_LIST               = "TOP";


    //modalità di sincronizzazione
    public static String SYNCH_MODE                         = "Manuale";

    //porta non impostata
    public static int PORT_UNDEFINED = -1;


    //dimensione minima di un input
    public static int LAYOUT_INPUT_MIN_WIDTH = 100;

    //numero massimo di linee in una text area
    public static int MAXLINESTEXTAREA = 5;

    //numero massimo di caratteri nella textarea
    public static int MAXCHARACTERTEXTAREA = 250;

    //passo, massimo e minimo della dimensione del carattere
    public static int stepDimensioneCarattere = 10;
    /**
     * With step 10 from 50 to 300 there are 26 sizes: (300 - 50) / 10 + 1. Keep max minus min a
     * multiple of the step, or stepping will never land exactly on the limit.
     */
    public static int maxDimensioneCarattere = 300;
    public static int minDimensioneCarattere = 50;


    public static boolean savePassword = false;
    public static boolean isCartInput = false;


    //path delle cartelle
    public static HashMap<String, String> MARC_PATH;



    /**
     * Show type codes. They must stay distinct, and 0 is the default.
     */
    public static final int SHOWTYPE_DEFAULT = 0;
    public static final int SHOWTYPE_ELENCO = 1;
    public static final int SHOWTYPE_FLUSSO = 2;
    public static final int SHOWTYPE_GRIGLIA = 3;

}
