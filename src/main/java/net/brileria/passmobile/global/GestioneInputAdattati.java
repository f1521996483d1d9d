package net.brileria.passmobile.global;

import android.app.Activity;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.gui.WInputView;

/***
 * Serve a gestire le dimensioni degli input che verranno resi in layout diversi (progressivi)
 */
public class GestioneInputAdattati {
	/**
	 * Inputs are grouped by parent id. Within a group, widths build up left to right in
	 * mLunghezzaInputProgressiva. When the next input does not fit, the previous one is stretched
	 * to fill the rest of its row.
	 */
	public static GestioneInputAdattati instance;
	
	/***
	 * Mantiene l'ultimo input utilizzato
	 */
	public WInputView mInputPrecedente;	
	/***
	 * Array con la lunghezza degli input progressivi
	 */
	public List<Integer> mLunghezzaInputProgressiva = new ArrayList<Integer>();	
	/***
	 * Memorizza la larghezza dello schermo
	 */
	public int mWidthScreen = 0;
	
	/***
	 * Memorizza ogni collezione di Input
	 */
	public Map<Integer,ArrayList<WInputView>> marrayInput =  new HashMap<Integer, ArrayList<WInputView>>();
	
	/**
	 * While this is false, controllaInput neither registers inputs nor prunes marrayInput.
	 */
	boolean maddinput = true;
	
	/***
	 * Controlla la distanza fra i campi 
	 */
	int mdistanzaCampi = 0;
	/***
	 * Controlla il margine dello schermo alla fine di destra
	 */
	int mmargineSchermo = 0;
	
	/***
	 * Controlla il margine dello schermo alla fine di destra del'ultimo
	 */
	int mmargineSchermoUltima = 0;
	


	public static GestioneInputAdattati getInstance() {
		if (instance == null) {
			instance = new GestioneInputAdattati();
		}
		return instance;
	}

	public void reset(){
		this.mInputPrecedente = null;
		this.mLunghezzaInputProgressiva.clear();
		this.mWidthScreen = 0;
		this.marrayInput.clear();
		this.maddinput = true;
	}
	
	/***
	 * Controllo se ho gia del testo controllo che sia non maggiore della lunghezza e se sono INLINE
	 */
	public void aggiornaInput(){
		// This must be cleared before looping over marrayInput. Otherwise checkArray could remove
		// entries during iteration and throw ConcurrentModificationException.
		maddinput = false;
		if (this.marrayInput.size()>0){
			for (Map.Entry<Integer,ArrayList<WInputView>> entry : this.marrayInput.entrySet()) {
				// Every input's width is refreshed from its text before any row is measured.
				for(int i= 0;i<entry.getValue().size();i++){
					entry.getValue().get(i).setLenCarToGui();
				}
			}
			for (Map.Entry<Integer,ArrayList<WInputView>> entry : this.marrayInput.entrySet()) {
				// Row state is reset per parent group so one group's widths never carry into the
				// next. A zero width forces the screen to be measured again.
				mInputPrecedente = null;
				mLunghezzaInputProgressiva.clear();
				this.mWidthScreen = 0;
				for(int i= 0;i<entry.getValue().size();i++){
					controllaInput(entry.getValue().get(i));
				}
				allungaUltimoInput();
			}
			
		}
		maddinput = true;
	}
	
	
	private void checkArray(){
		ArrayList<Integer> key = new ArrayList<Integer>();
		for (Map.Entry<Integer,ArrayList<WInputView>> entry : this.marrayInput.entrySet()) {
			// Groups whose parent handle the runtime no longer knows are dropped.
			if (MxRuntime.getRuntime().getHandleById(entry.getKey()) == null ){
				key.add(entry.getKey());
			}
		}
		// Keys are collected first and removed after the loop, because removing inside the
		// entrySet loop would throw.
		for(int i = 0;i < key.size();i++){
			this.marrayInput.remove(key.get(i));
		}
	}
	
	private boolean isInputInArray(WInputView input){
		boolean trovata = false;
		loopa:
			for (Map.Entry<Integer,ArrayList<WInputView>> entry : this.marrayInput.entrySet()) {
				for(int i = 0;i<entry.getValue().size();i++){
					// Inputs are matched by handle id, not by reference.
					if (entry.getValue().get(i).getHandleId() == input.getHandleId()){
						trovata = true;
						break loopa;
					}
				}
			}
		return trovata;
	}
	
	/***
	 * Calcola la lunghezza totale di tutti gli input progressivi
	 */
	private int calcolaLunghezzaTotale(){
		int lunghezza = 0;
		for (int i = 0; i < mLunghezzaInputProgressiva.size();i++){
			lunghezza = lunghezza + mLunghezzaInputProgressiva.get(i);
		}
		return lunghezza;
	}

	/***
	 * Calcola la lunghezza totale di tutti gli input progressivi con eccezione dell'ultimo
	 */
	private int calcolaLunghezzaTotaleEscludiUltimo(){
		int lunghezza = 0;
		// With an empty list the bound is -1, so the result is 0.
		for (int i = 0; i < mLunghezzaInputProgressiva.size()-1;i++){
			lunghezza = lunghezza + mLunghezzaInputProgressiva.get(i);
		}
		return lunghezza;
	}

	/***
	 * Controlla se Inline
	 * 		in caso affermativo unisce l'input
	 * 		in caso negativo allarga l'input precedente fino alla larghezza dello schermo
	 */
	public void controllaInput(WInputView input){
		// Gap and margins are computed once, on the first call ever: a 5 px gap, and 12 dp and 10
		// dp margins converted with dp2px.
		if (mdistanzaCampi == 0){
			mdistanzaCampi = 5; 
			mmargineSchermo = GlobalUtils.dp2px((Activity)input.getParentLayout().getContext(),12);;
			mmargineSchermoUltima = GlobalUtils.dp2px((Activity)input.getParentLayout().getContext(),10);

		}
		if (maddinput){
			checkArray();
			//se non è presente l'input lo aggiungo
			if (!isInputInArray(input)){
				if (!marrayInput.containsKey(input.getParentId())){
					marrayInput.put(input.getParentId(), new ArrayList<WInputView>());
				}
				this.marrayInput.get(input.getParentId()).add(input);	
			}
		}		
		
		if (this.mWidthScreen == 0){
			DisplayMetrics displayMetrics = new DisplayMetrics();
			
			((Activity) input.getParentLayout().getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// Example: a 1080 px wide screen with a 36 px margin gives 1044.
			mWidthScreen = displayMetrics.widthPixels - mmargineSchermo;
		}
		
		//TODO gestione verticale orizzontale
		
		//se non e' progressivo
		if (input.getPropLine().compareTo("INLINE") != 0){
			if (mInputPrecedente != null){
				// se instanceOf EditText (perchè potrebbe essere anche un passdata)
				if (mInputPrecedente.getInputObject() instanceof EditText){
					//allargo l'input
					((EditText)mInputPrecedente.getInputObject()).getLayoutParams().width = mWidthScreen - calcolaLunghezzaTotaleEscludiUltimo() - getLunghezzaIcona(mInputPrecedente) - 2;
					//allargo anche la tab
					mInputPrecedente.getInputLayout().getLayoutParams().width = mWidthScreen - calcolaLunghezzaTotaleEscludiUltimo() - 2;
					
					//TODO allargare anche il passdata
					if (calcolaLunghezzaTotaleEscludiUltimo() + getLunghezza(mInputPrecedente) > mWidthScreen){
						//ripristino la lunghezza originale - 2
						((EditText)mInputPrecedente.getInputObject()).getLayoutParams().width = ((EditText)mInputPrecedente.getInputObject()).getLayoutParams().width - (mWidthScreen - calcolaLunghezzaTotaleEscludiUltimo() - getLunghezza(input));
						//ripristino la lunghezza originale
						mInputPrecedente.getInputLayout().getLayoutParams().width = mWidthScreen - calcolaLunghezzaTotaleEscludiUltimo() - getLunghezza(input);
					}
				}
			}
			mLunghezzaInputProgressiva.clear();
			// Stored widths include the gap, so a 200 px input is stored as 205.
			mLunghezzaInputProgressiva.add(getLunghezza(input) + mdistanzaCampi) ;
		} else {
			//posso fare dei switch con l'ereditarietà
			if (mInputPrecedente != null && mInputPrecedente.getPropLenCar() == 0 && mInputPrecedente.getPropLine().compareTo("INLINE") != 0 ){
				// e' inline == 0 quindi svuoto array 
				mLunghezzaInputProgressiva.clear();
			}
			
			//controllo che non sia maggiore della larghezza dello schermo
			if (calcolaLunghezzaTotale() + getLunghezza(input) + mdistanzaCampi > mWidthScreen ){
				//allungo l'input
				if (mInputPrecedente != null){
					// For a non-EditText input (for example a passdata), only its container is
					// widened.
					if (mInputPrecedente.getInputObject() instanceof EditText) {
						//tolgo la lunghezza dell'ultimo perchè verra riaggiunto dopo //l'icona del contatto sarà la stessa medesima lunghezza
						((EditText)mInputPrecedente.getInputObject()).getLayoutParams().width = mWidthScreen - calcolaLunghezzaTotaleEscludiUltimo() - getLunghezzaIcona(mInputPrecedente) - 2;
						//TODO l'icona non dovrebbe essere solo del contatto ma di tutti i tipi
						//allargo anche la tab
						mInputPrecedente.getInputLayout().getLayoutParams().width = mWidthScreen - calcolaLunghezzaTotaleEscludiUltimo() - 2;
					} else {
						mInputPrecedente.getInputLayout().getLayoutParams().width = mWidthScreen - calcolaLunghezzaTotaleEscludiUltimo() - 2;
					}
				}					
				mLunghezzaInputProgressiva.clear();
				// The first input of a wrapped row is stored without the gap, unlike the other
				// additions.
				mLunghezzaInputProgressiva.add(getLunghezza(input)) ;
			} else {
				//se c'è poco aggiungo l'input all'array
				//added altrimenti lo aggiungo all'array
				mLunghezzaInputProgressiva.add(getLunghezza(input) + mdistanzaCampi) ;
			}			
			
		}
		// Kept so the next call, or allungaUltimoInput, can stretch it.
		mInputPrecedente = input;
	}
	
	/***
	 * Allunga l'ultimo input
	 */
	public void allungaUltimoInput(){
		//alla fine allungo l'ultimo
		if (mInputPrecedente != null){
			if (this.mWidthScreen == 0){
				DisplayMetrics displayMetrics = new DisplayMetrics();
				mWidthScreen = displayMetrics.widthPixels - mmargineSchermo;
			}
			// The last input is stretched only when the row still has room.
			if (calcolaLunghezzaTotale() < mWidthScreen){
				//differenziare un input horizzontal rispetto a uno vertical
				int diff  = mWidthScreen - calcolaLunghezzaTotaleEscludiUltimo();
				
				if (mLunghezzaInputProgressiva.size() == 1)
					diff = diff + mmargineSchermo - mmargineSchermoUltima;
				
				if (mInputPrecedente.getInputObject() instanceof EditText) {
					//tolgo la lunghezza dell'ultimo perchè verra riaggiunto dopo      l'icona del contatto sarà la stessa medesima lunghezza
					((EditText)mInputPrecedente.getInputObject()).getLayoutParams().width = diff - getLunghezzaIcona(mInputPrecedente) - 2;
					//allargo anche la tab
					mInputPrecedente.getInputLayout().getLayoutParams().width = diff - 2;
				}
			}
			// Cleared so the next group starts with no previous input.
			mInputPrecedente = null;
			mLunghezzaInputProgressiva.clear();
		}
	}
	
	
	/***
	 * Longhezza del testo
	 * @return	Lunghezza del testo
	 */
	public int getLunghezzaLabel(WInputView input){
		TextView desTextView = (TextView)input.getLabelView();
		TextPaint desPaint = desTextView.getPaint();
		// Label width in pixels as measured by the TextPaint, plus horizontal padding.
		int desWidth = (int)desPaint.measureText(desTextView.getText().toString());
		int horPadding = desTextView.getPaddingLeft() + desTextView.getPaddingRight();
		return desWidth + horPadding;
	}
	
	/***
	 * Prende la larghezza delle icona dell'input
	 * @param input
	 * @return	Larghezza icona se visibile
	 * 			Larghezza 0 se non visibile
	 */
	public int getLunghezzaIcona(WInputView input){		
		int rightIconWidth = 0;
		// Only VISIBLE counts; INVISIBLE and GONE give 0.
		if (input.getInputObjectButton().getVisibility()==View.VISIBLE){//icona visibile
			rightIconWidth = input.getInputObjectButtonWidth();
		}
		return rightIconWidth;
	}
	
	/***
	 * Prende la lunghezza maggiore fra il testo della label e dell'input
	 * @param input
	 * @return	Lunghezza 
	 */
	public int getLunghezza(WInputView input){		
		// MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so in those cases the label width
		// wins.
		return (input.getInputLayout().getLayoutParams().width > getLunghezzaLabel(input)) ? input.getInputLayout().getLayoutParams().width : getLunghezzaLabel(input); 
	}
}
