package net.brileria.passmobile.icone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Maps each Sprix icon code to the name of its static drawable file.
 */
public class ManagerIcone {
	
	public static ManagerIcone instance = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static ManagerIcone getInstance() {
		if(instance == null){
			instance = new ManagerIcone();
		}
		return instance;
	}
	
	private ArrayList<Icona> mListIcone= new ArrayList<Icona>();
	
	/**
	 * Costruttore.
	 */
	ManagerIcone(){
		mListIcone.add(new Icona("user_036", "PALLINO_VERDE"));
		mListIcone.add(new Icona("user_034", "PALLINO_GIALLO"));
		mListIcone.add(new Icona("user_035", "PALLINO_ROSSO"));
		mListIcone.add(new Icona("user_057", "PALLINO_BLU"));
		mListIcone.add(new Icona("user_058", "PALLINO_CIANO"));
		mListIcone.add(new Icona("user_059", "PALLINO_MAGENTA"));
		mListIcone.add(new Icona("user_060", "PALLINO_GRIGIO"));
		mListIcone.add(new Icona("user_062", "PALLINO_BIANCO"));
		mListIcone.add(new Icona("user_061", "PALLINO_NERO"));
		mListIcone.add(new Icona("user_087", "PALLINO_VERDE_ESCLAMATIVO"));
		mListIcone.add(new Icona("user_043", "PALLINO_GIALLO_ESCLAMATIVO"));
		mListIcone.add(new Icona("user_044", "PALLINO_ROSSO_ESCLAMATIVO"));
		mListIcone.add(new Icona("user_045", "PALLINO_ROSSO_X"));
		mListIcone.add(new Icona("user_039", "PALLINO_BLU_I"));
		mListIcone.add(new Icona("user_041", "TRIANGOLO_ESCLAMATIVO"));
		mListIcone.add(new Icona("user_066", "LAVORI_IN_CORSO"));
		mListIcone.add(new Icona("user_042", "DIVIETO"));
		mListIcone.add(new Icona("user_037", "SIMBOLO_PIU"));
		mListIcone.add(new Icona("user_038", "SIMBOLO_MENO"));
		mListIcone.add(new Icona("user_079", "SIMBOLO_X"));
		mListIcone.add(new Icona("user_077", "SIMBOLO_DI_SPUNTA"));
		mListIcone.add(new Icona("user_078", "LUCCHETTO_CHIUSO"));
		mListIcone.add(new Icona("user_080", "LUCCHETTO_APERTO"));
		mListIcone.add(new Icona("user_083", "ASTERISCO"));
		mListIcone.add(new Icona("user_070", "FRECCIA_DESTRA"));
		mListIcone.add(new Icona("user_071", "FRECCIA_SINISTRA"));
		mListIcone.add(new Icona("user_075", "CALENDARIO"));
		mListIcone.add(new Icona("user_092", "AGENDA"));
		mListIcone.add(new Icona("user_096", "PAGATO"));
		mListIcone.add(new Icona("user_091", "TASTIERA"));
		mListIcone.add(new Icona("user_101", "STAMPANTE"));
		mListIcone.add(new Icona("user_104", "CALCOLATRICE"));
		mListIcone.add(new Icona("user_118", "PULSANTE_PREFERITI"));
		mListIcone.add(new Icona("user_102", "PULSANTE_AIUTO_CAMPO"));
		mListIcone.add(new Icona("user_218", "PULSANTE_TAGLIA"));
		mListIcone.add(new Icona("user_219", "PULSANTE_COPIA"));
		mListIcone.add(new Icona("user_220", "PULSANTE_INCOLLA"));
		mListIcone.add(new Icona("user_221", "PULSANTE_UNDO"));
		mListIcone.add(new Icona("user_222", "PULSANTE_REDO"));
		mListIcone.add(new Icona("user_068", "PULSANTE_CERCA"));
		mListIcone.add(new Icona("user_081", "PULSANTE_FILTRO"));
		mListIcone.add(new Icona("user_082", "PULSANTE_IMPOSTAZIONI"));
		mListIcone.add(new Icona("user_201", "PULSANTE_INVIO"));
		mListIcone.add(new Icona("user_202", "PULSANTE_OK"));
		mListIcone.add(new Icona("user_203", "PULSANTE_ANNULLA"));
		mListIcone.add(new Icona("user_093", "PULSANTE_AGGIORNA"));
		mListIcone.add(new Icona("user_072", "PULSANTE_MODIFICA"));
		mListIcone.add(new Icona("user_074", "PULSANTE_DUPLICA"));
		mListIcone.add(new Icona("user_069", "PULSANTE_ELIMINA"));
		mListIcone.add(new Icona("user_094", "PULSANTE_SALVA"));
		mListIcone.add(new Icona("user_076", "PULSANTE_INTERNET"));
		mListIcone.add(new Icona("user_114", "PULSANTE_EMAIL"));
		mListIcone.add(new Icona("user_040", "PULSANTE_GRAFICI_CRM"));
		mListIcone.add(new Icona("user_100", "PULSANTE_GENERICO"));
	}
	
	/**
	 * 
	 * @param codiceSprix Codice dell'icona in Sprix. 
	 * @return Se esiste ritorna il nome del file statico, altrimenti stringa vuota.
	 */
	public String getNomeFile(String codiceSprix){
		// Linear search that returns "" when no code matches. codiceSprix must not be null, since
		// compareTo throws NullPointerException on it.
		String nomeFile = "";
		for(int i = 0; i < mListIcone.size(); i++){
			// compareTo returning 0 means exact, case-sensitive equality.
			if((mListIcone.get(i).getCodiceSprix().compareTo(codiceSprix)) == 0){
				nomeFile = mListIcone.get(i).getNomeFile();
				return nomeFile;
			}
		}
		return nomeFile;
	}
	
	/**
	 * 
	 * @param name Nome del file.
	 * @param context
	 * @return L'id del drawable, 0 se non esiste.
	 */
	public int getDrawableId(String name, Context context){
		// Looks up the drawable named like "user_036" in the app's own package. getIdentifier
		// returns 0 when no such resource exists.
		int imageResource = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return imageResource;
	}
	
	/**
	 * 
	 * @param name Nome del file.
	 * @param context
	 * @param outputObject L'oggetto in cui si vuole settare il drawable.
	 * @return True se il caricamento dell'icona va a buon fine.
	 */
	public boolean setDrawable(String name, Context context, ImageView outputObject) {
		boolean messaggioFatto = false;
		// Ids are positive only when the resource was found. On 0 the view keeps its current image
		// and false is returned.
		int imageResource = getDrawableId(name, context); 
		if(imageResource > 0) {
			Drawable image = context.getResources().getDrawable(imageResource); 
			outputObject.setImageDrawable(image);
			messaggioFatto = true;
		}
		return messaggioFatto;
	}
	
	/**
	 * Questo metodo crea la lista di icone per ogni campo della riga.
	 * @param campiRiga Lista con codice sprix delle icone.
	 * @return Lista con il nome del drawable dell'icona per ogni colonna. Se l'icona non c'è lascia stringa vuota.
	 */
	public ArrayList<String> creaListaPathIcone(ArrayList<String> campiRiga){
		// The result has one entry per input field, in the same order, so columns stay aligned.
		// Unknown codes become "". For example, ["PALLINO_VERDE", "X"] gives ["user_036", ""].
		ArrayList<String> valoriImmaginiRiga = new ArrayList<String>();
		for(int i = 0; i < campiRiga.size(); i++){
			valoriImmaginiRiga.add(getNomeFile(campiRiga.get(i)));
		}
		return valoriImmaginiRiga;
	}
	
	
}
