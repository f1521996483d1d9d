package net.brileria.passmobile;

import java.util.ArrayList;

/** Classe rappresentante un Handle. */
public class Handle {
    /** Categoria handle grafica. */
    public static final int CATEGORY_GRAPHICS = 1;

    /** Categoria handle Frame. */
    public static final int CATEGORY_FRAME = 2;

    /** Tipo oggetto form. */
    public static final int TYPE_FORM = 1;

    /** Tipo oggetto input. */
    public static final int TYPE_INPUT = 2;

    /** Tipo oggetto lista. */
    public static final int TYPE_LIST = 3;

    /** Tipo oggetto dialog. */
    public static final int TYPE_DIALOG = 4;

    /** Tipo oggetto iterarc. */
    public static final int TYPE_ITERARC = 5;

    /** Tipo oggetto grafici. */
    public static final int TYPE_GRAPHS = 6;

    /** Tipo oggetto frame menu. */
    public static final int TYPE_FRAME_MENU = 1;

    /** Tipo oggetto frame info. */
    public static final int TYPE_FRAME_INFO = 2;

    /** Identificatore sconosciuto/invalido. */
    public static final int ID_INVALID = -1;

    /** Valore offset categorie. */
    public static final int CATEGORY_OFFSET = 65536;

    /** Valore offset tipi. */
    public static final int TYPE_OFFSET = 4096;

    /** Valore per armadio archivio. */
    public static final int SUBTYPE_LIST_ARCHIVE = 1;

    /** Valore per armadio generico. */
    public static final int SUBTYPE_LIST_GENERIC = 2;

    /** Userid oggetto form. */
    public static final String TYPE_FORM_USER = "FORM";

    /** Userid oggetto input. */
    public static final String TYPE_INPUT_USER = "INPUT";

    /** Userid oggetto lista. */
    public static final String TYPE_LIST_USER = "LIST";

    /** Userid oggetto dialog. */
    public static final String TYPE_DIALOG_USER = "DIALOG";

    /** Userid oggetto iterarc. */
    public static final String TYPE_ITERARC_USER = "ITERARC";

    /** Userid oggetto grafici. */
    public static final String TYPE_GRAPH_USER = "GRAPH";

    /** Userid reservato per il tipo di oggetto frame "menu". */
    public static final String USERID_RESERVED_MENU = "PMMENU";

    /** Userid reservato per il tipo di oggetto frame "info". */
    public static final String USERID_RESERVED_INFO = "PMINFO";

    /** Categoria */
    public int _category;

    /** Identificatore. */
    public int _id;

    /** Tipo handle. */
    public int _type;

    /** Tipo handle (da utilizzare solo ad uso interno) */
    public int _subType;

    /** Oggetto associato all'handle. */
    public Object _object;

    /** Userid handle. */
    public String _userId;

    /** Handle Long impiegato internamente. */
    public long _hModule;

    /** Elenco handle figli. */
    public ArrayList _children;

    /** Handle padre. */
    public Handle _parent;

    /** Costruttore. */
    public Handle() {
        _children = new ArrayList();
    }

    /** Legge tipo per esposizione utente. */
    public String getTypeForUser() {
        String tipoStr = "" + _type;
        switch(_type) {
            case TYPE_FORM: tipoStr = TYPE_FORM_USER; break;
            case TYPE_INPUT: tipoStr = TYPE_INPUT_USER; break;
            case TYPE_LIST: tipoStr = TYPE_LIST_USER; break;
            case TYPE_DIALOG: tipoStr = TYPE_DIALOG_USER; break;
            case TYPE_ITERARC: tipoStr = TYPE_ITERARC_USER; break;
            case TYPE_GRAPHS: tipoStr = TYPE_GRAPH_USER; break;
            default: break;
        }
        return tipoStr;
    }

    /** Legge testo errore creazione oggetto */
    public String getCreateObjectErrorByType(String type) {
        return "Impossibile creare oggetto di tipo " + type;
    }

    /** Legge testo errore creazione handle */
    public String getCreateHandleErrorByType(String type) {
        return "Impossibile creare handle di tipo " + type;
    }

    /** Numero massimo di tipi distinti (numero massimo di valori indicabili nella parte alta di una chiave handle). */
    public static final int MAX_NUMBER_TYPES = 0xF;

    /** Numero massimo di oggetti (numero massimo di valori indicabili nella parte bassa di un handle/chiave). */
    public static final int MAX_NUMBER_OBJECTS = 0xFFF;
}
