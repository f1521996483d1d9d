/*
 * Holds the display settings of one list view and keeps them in a JSON file shared by every list
 * in the app directory. The settings cover icon size multiplier, icon position, blocks per row,
 * which row fields are hidden and in what order, category filters and the sort column. The
 * constructor builds the field entries from the WListComponentView and sorts them by description.
 * It then either loads this list's saved values from the file or applies the programmer defaults
 * from ImpostazioniProgrammatore. Setters raise mUtenteModifica whenever a value departs from
 * those defaults, and after each read that flag decides whether the defaults overwrite what was
 * loaded. Saving goes through ScriviJson, which either writes a fresh file holding only this list
 * or reads every stored list, swaps in this list's snapshot from getJson and rewrites the whole
 * file.
 */
package net.brileria.passmobile.proprietaLista;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.FilterCategory;
import net.brileria.passmobile.gui.WListComponentView;
import net.brileria.passmobile.net.MSxChannel;

/**
 * One instance per list view; its name is the top-level key under which its settings are stored,
 * so two instances with the same name overwrite each other's entry on save.
 */
public class ProprietaLista {
	int mshowtype;
	String mnomeLista;
	/**
	 * Every list uses this same path, with each list stored as a separate top-level key inside the
	 * file.
	 */
	String mUrlFileJsonImpostazioni;
	/**
	 * Only set from the file during the initial read; otherwise it stays false and is written back
	 * unchanged by getJson.
	 */
	Boolean misIconaPresente;
	
	/**
	 * Programmer-defined defaults; the setters and cambiaStatoElemento compare against it to
	 * decide whether the user changed something, so it must exist before any of them run.
	 */
	ImpostazioniProgrammatore mImpostazioniProgrammatore;
	/**
	 * Choices offered for the size multiplier (1, 2, 3); mMoltiplicatoreDimensioni holds the
	 * current one.
	 */
	ArrayList<Integer> mArrayMoltiplicatoreDimensioni;
	
	/**
	 * Positions currently offered; cart or button mode drops Destra from this list.
	 */
	ArrayList<Posizione> mArrayPosizioni;
	/**
	 * Choices offered for blocks per row (1 or 2).
	 */
	ArrayList<Integer> mArrayBlocchi;
	Posizione mPosizione;
	int mMoltiplicatoreDimensioni;
	int mNumeroBlocchiRiga;
	
	/**
	 * Active category filters; each carries an integer index that aggiungiFiltroCategoria keeps
	 * above all existing ones.
	 */
	ArrayList<FiltroCategoria> mArrayFiltroCategoria;
	WListComponentView mlist;
	/**
	 * Row field entries, sorted by description after creation, so their place in this list is not
	 * the field order; field order lives in each entry's indices.
	 */
	ArrayList<ProprietaElementoLinea> mArrayElementi;
	ProprietaOrdinamento mOrdinamento;
	String _arcFieldForRowIcon;
	/**
	 * True while the list is in the cart or button mode entered through
	 * setIsCartOutputORIsTastoPresente.
	 */
	boolean misCartInput;
	/**
	 * Set by every cambiaStatoElemento call and never cleared in this class.
	 */
	boolean mstatoelementiModificati;
	/**
	 * True once any setting departs from the programmer defaults; when it is false after a read,
	 * the defaults are applied again.
	 */
	boolean mUtenteModifica;
	
	/**
	 * The steps run in a fixed order: the elements must exist before ImpostazioniProgrammatore
	 * receives mArrayElementi and before the JSON read toggles them by code. Sizes and position
	 * are assigned straight to the fields here, so the constructor arguments alone never raise
	 * mUtenteModifica.
	 */
	public ProprietaLista(String nomeLista,int moltiplicatoreDimensioni,Posizione posizione,int numeroBlocchiRiga,WListComponentView list,boolean islistaCarrello,String arcFieldForRowIcon) {
		_arcFieldForRowIcon = arcFieldForRowIcon;
		this.mnomeLista = nomeLista;
		mstatoelementiModificati = false;
		mshowtype = 0;
		mUrlFileJsonImpostazioni = MSxChannel.getInstance()._currentAppDirPath + File.separator + "ImpostazioniLista.json";
		misIconaPresente = false;
		
		mArrayMoltiplicatoreDimensioni = new ArrayList<Integer>();
		mArrayMoltiplicatoreDimensioni.add(1);
		mArrayMoltiplicatoreDimensioni.add(2);
		mArrayMoltiplicatoreDimensioni.add(3);
		
		mArrayPosizioni = new ArrayList<Posizione>();
		mArrayPosizioni.add(Posizione.Sinistra);
		mArrayPosizioni.add(Posizione.Destra);
		mArrayPosizioni.add(Posizione.Sopra);
		mArrayPosizioni.add(Posizione.Sotto);
		
		mArrayBlocchi = new ArrayList<Integer>();
		mArrayBlocchi.add(1);
		mArrayBlocchi.add(2);
		
		mMoltiplicatoreDimensioni = moltiplicatoreDimensioni;
		mPosizione = posizione;
		mNumeroBlocchiRiga = numeroBlocchiRiga;
		
		
		mArrayFiltroCategoria = new ArrayList<FiltroCategoria>();
		mlist = list;
		mArrayElementi = new ArrayList<ProprietaElementoLinea>();
		
		mOrdinamento = new ProprietaOrdinamento();
		mUtenteModifica = false;
		
		creaArrayElementi(islistaCarrello);
		// The programmer defaults take the icon position, icon size, elements per row and
		// hidden-field list from the view itself.
		mImpostazioniProgrammatore = new ImpostazioniProgrammatore(mlist.getPosizioneicona(), mlist.getDimensioneicona(), mlist.getNumeroelementiriga(), 10, 2, mlist.getHideFieldList(), mArrayElementi);
		// Sorted alphabetically by description before any saved settings are applied; the later
		// lookups go by code, so the new order does not affect them.
		ordinaElementiLinea();
		// With no file yet there is nothing to load, so the defaults are applied directly; the
		// file is only created by a later ScriviJson.
		if(new File(mUrlFileJsonImpostazioni).exists())
		{
			LeggiJson();
		}
		else
		{
			mImpostazioniProgrammatore.setDefaultProprieta(this);
		}
	}
	/**
	 * True only when both the view's archive name and the row-icon field are non-empty; either
	 * being empty turns the icon option off.
	 */
	public boolean showOpzioneIcona()
	{
		return (mlist.getArcname().compareTo("") != 0 && _arcFieldForRowIcon.compareTo("") != 0 );
	}
	/**
	 * Builds one entry per field description and chooses its code by the view's source. With no
	 * archive name and outside the cart, the code is _WLNMFLD_ plus the 1-based position, so the
	 * third field gets _WLNMFLD_3. Otherwise it uses archive field names, and entries containing
	 * EXT take the next name from the extra-field list in order: arc list [A, EXT1, B] with extra
	 * list [X1] yields codes A, X1, B. The index passed on is the field's position before the
	 * later sort.
	 */
	public void creaArrayElementi(boolean islistacarrello)
	{
		// Clearing first lets the method be called again without duplicating entries.
		mArrayElementi.clear();
		String codice;
		String descrizione;
		String line;
		int contExt = 0;
		for(int i = 0;i < mlist.getPropCampiRigaDes().size();i++)
		{
			codice = "";
			descrizione = mlist.getPropCampiRigaDes().get(i);
			line = "";
			if(mlist.getArcname().compareTo("") == 0 && islistacarrello == false)
			{
				codice = "_WLNMFLD_" + (i + 1);
				// The line list may be shorter than the descriptions; fields past its end keep an
				// empty line.
				if(mlist.getPropCampiRigaLine().size() > i){
					line = mlist.getPropCampiRigaLine().get(i);
				}
			}
			else
			{
				if(mlist.getPropCampiRigaArcXList().size() > 0)
				{
					// contExt counts only EXT fields, so the extra-name list is consumed in step
					// with them rather than by i.
					if(mlist.getPropCampiRigaArcList().get(i).contains("EXT"))
					{
						codice = mlist.getPropCampiRigaArcXList().get(contExt);
						contExt++;
						line = mlist.getPropCampiRigaLine().get(i);
					}
					else {
						if(mlist.getPropCampiRigaArcList().size() > 0)
						{
							codice = mlist.getPropCampiRigaArcList().get(i);
							line = mlist.getPropCampiRigaLine().get(i);
						}
					}
				}
				else 
				{
					// When the archive list is empty, the entry keeps an empty code and line.
					if(mlist.getPropCampiRigaArcList().size() > 0)
					{
						codice = mlist.getPropCampiRigaArcList().get(i);
						line = mlist.getPropCampiRigaLine().get(i);
					}
				}
			}
			aggiungiElementoLinea(codice,descrizione,line,i);
		}
	}
	
	public boolean isUtenteModifica()
	{
		return mUtenteModifica;
	}
	/**
	 * One-way from here; only reset with blocchi, posizione and moltiplicatore all set, or a
	 * readJson that loads or defaults the flag, brings it back to false.
	 */
	public void setUtenteModifica()
	{
		mUtenteModifica = true;
	}
	
	/**
	 * Enters cart or button mode: the right-side position is no longer offered, and a list
	 * currently on the right is moved left through setPosizione, which raises mUtenteModifica if
	 * left differs from the programmer default.
	 */
	public void setIsCartOutputORIsTastoPresente()
	{
		misCartInput = true;
		mArrayPosizioni.clear();
		mArrayPosizioni.add(Posizione.Sinistra);
		mArrayPosizioni.add(Posizione.Sopra);
		mArrayPosizioni.add(Posizione.Sotto);
		if(getPosizione() == Posizione.Destra)
		{
			setPosizione(Posizione.Sinistra);
		}
	}
	
	/**
	 * Restores all four positions but leaves the current position alone, so a list moved left on
	 * entering cart mode stays left.
	 */
	public void resetIsCartOutputORIsTastoPresente()	
	{
		misCartInput = false;
		mArrayPosizioni.clear();
		mArrayPosizioni.add(Posizione.Sinistra);
		mArrayPosizioni.add(Posizione.Destra);
		mArrayPosizioni.add(Posizione.Sopra);
		mArrayPosizioni.add(Posizione.Sotto);
	}
	
	public void setShowType(int showtype)
	{
		mshowtype = showtype;
	}
	
	public int getShowType()
	{
		return mshowtype;
	}
	public boolean isCartInput()
	{
		return misCartInput;
	}

	public WListComponentView getWListComponentView()
	{
		return mlist;
	}
	
	public boolean isElementiNascostiPresenti()
	{
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			if(mArrayElementi.get(i).isNascosto())
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Reorders a caller's parallel list in place to match the field order. The String list wins
	 * when both are given, and nothing happens unless the list has at least as many items as there
	 * are fields. Slot i takes the field whose current index (initial index when isDefault) is i.
	 * It copies the source item at that field's previous index, or for isDefault its current
	 * index, or with isLine the field's initial line. Example: fields A(indice 0, prec 1) and
	 * B(indice 1, prec 0) turn [x, y] into [y, x].
	 */
	public void creaArrayDaOrdinamenti(ArrayList<String> arrayDaOrdinareString,ArrayList<Integer> arrayDaOrdinareInt,boolean isDefault,boolean isLine)
	{
		ArrayList<String> nuovoArrayString = new ArrayList<String>();
		ArrayList<Integer> nuovoArrayInt = new ArrayList<Integer>();
		if(arrayDaOrdinareString != null)
		{
			if(arrayDaOrdinareString.size() >= mArrayElementi.size())
			{
				ProprietaElementoLinea prop;
				for(int i = 0;i < mArrayElementi.size();i++)
				{
					if(isDefault)
						prop = getElementoFromIndice(i,false,true);
					else
						prop = getElementoFromIndice(i,false,false);
					// A slot with no matching field is skipped, so the rebuilt list can be shorter
					// than the source; source items beyond the field count are dropped as well.
					if(prop != null)
					{
						if(isDefault)
						{
							if(isLine)
								nuovoArrayString.add(prop.getLineIniziale());
							else 
								nuovoArrayString.add(arrayDaOrdinareString.get(prop.getIndice()));
						}
						else
						{
							nuovoArrayString.add(arrayDaOrdinareString.get(prop.getIndicePrec()));
						}
					}
				}
				// The list is refilled rather than replaced, so the caller's own reference sees
				// the new order.
				arrayDaOrdinareString.clear();
				for(int i = 0;i < nuovoArrayString.size();i++)
					arrayDaOrdinareString.add(nuovoArrayString.get(i));
			}
		}
		else
		{
			if(arrayDaOrdinareInt != null)
			{
				if(arrayDaOrdinareInt.size() >= mArrayElementi.size())
				{
					ProprietaElementoLinea prop;
					for(int i = 0;i < mArrayElementi.size();i++)
					{
						if(isDefault)
							prop = getElementoFromIndice(i,false,true);
						else
							prop = getElementoFromIndice(i,false,false);
						if(prop != null)
						{
							if(isDefault)
								nuovoArrayInt.add(arrayDaOrdinareInt.get(prop.getIndice()));
							else
								nuovoArrayInt.add(arrayDaOrdinareInt.get(prop.getIndicePrec()));
						}
					}
					arrayDaOrdinareInt.clear();
					for(int i = 0;i < nuovoArrayInt.size();i++)
						arrayDaOrdinareInt.add(nuovoArrayInt.get(i));
				}
			}
		}
	}
	
	/**
	 * Matches on description, not code; the first match decides, and an unknown description counts
	 * as visible.
	 */
	public boolean isNascosto(String descrizione)
	{
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			if(mArrayElementi.get(i).getDescrizioneCampo().compareTo(descrizione) == 0)
			{
				return mArrayElementi.get(i).isNascosto();
			}
		}
		return  false;
	}
	/**
	 * An empty field list returns false, so "all hidden" needs at least one field.
	 */
	public boolean TuttiNascosti()
	{
		boolean ret = true;
		if(mArrayElementi.size() == 0)
		{
			ret = false;
		}
		else
		{
			for(int i = 0;i < mArrayElementi.size();i++)
			{
				if(mArrayElementi.get(i).isNascosto() == false)
					ret = false;
			}
		}
		return ret;
	}
	/**
	 * Toggles the hidden state by position in the sorted list, and an index past the end is
	 * ignored. Going through cambiaStatoElemento keeps both change flags in step.
	 */
	public void CambiaProprietaElemento(int indice)
	{
		if(mArrayElementi.size() > indice)
		{
			cambiaStatoElemento(mArrayElementi.get(indice).getCodice(), !mArrayElementi.get(indice).isNascosto());
		}
	}

	public int getNumeroElementi()
	{
		return mArrayElementi.size();
	}
	public int getNumeroElementiVisualizzati()
	{
		int cont = 0;
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			if(mArrayElementi.get(i).isNascosto() == false)
				cont++;
		}
		return cont;
	}
	
	/**
	 * True when no visible field comes before the position, so hidden fields before it do not
	 * count; with fields 0 and 1 hidden, position 2 is first, and position 0 always is.
	 */
	public boolean isPrimoIndice(int indice)
	{
		if(indice != 0)
		{
			for(int i = indice-1;i >= 0;i--)
			{
				if(mArrayElementi.get(i).isNascosto() == false)
					return false;
			}
			return true;
		}
			return true;
	}
	
	/**
	 * Mirror of isPrimoIndice: true when no visible field follows, and the last position always
	 * counts as last.
	 */
	public boolean isUltimoIndice(int indice)
	{
		if(indice != mArrayElementi.size()-1)
		{
			for(int i = indice+1;i < mArrayElementi.size();i++)
			{
				if(mArrayElementi.get(i).isNascosto() == false)
					return false;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Returns the live list, so changes made by callers are what getJson later saves.
	 */
	public List<ProprietaElementoLinea> getArrayElementi()
	{
		return mArrayElementi;
	}
	
	public boolean OrdinamentoIsEmpty()
	{
		return mOrdinamento.isEmpty();
	}
	/**
	 * Each sort change is saved at once through ScriviJson.
	 */
	public void CambiaDirezioneOrdinamento()
	{
		mOrdinamento.cambiaDirezione();
		ScriviJson();
	}
	public void SalvaOrdinamento(String campoDB,String descrizione,String direzione)
	{
		mOrdinamento.inizializza(campoDB, descrizione, direzione);
		ScriviJson();
	}
	/**
	 * Empty column and description with direction Nessuno is the no-sort state that gets saved.
	 */
	public void resetOrdinamento()
	{
		mOrdinamento.inizializza("", "", "Nessuno");
		ScriviJson();
	}
	/*
	 * reset mUtenteModifica ==> se e solo se tutti e tre a true,simulo una lista nuova e quindi resetto mUtenteModifica a false e carico le impostazioni di default
	 * */
	public void reset(boolean blocchi,boolean posizione,boolean moltiplicatore,boolean campi)
	{
		// Field order goes back to its defaults whenever global field ordering is on, whatever
		// flags are passed.
		if(GlobalSettings.isOrdinaCampiLista)
				ripristinaOrdinamentiDefault();
		// campi plays no part in choosing the full reset. In the partial branch each flag resets
		// only its own value (1 block per row, left position, multiplier 1, all fields shown).
		// Because these go through the setters, they can raise mUtenteModifica again when the
		// fixed value differs from the programmer default.
		if(blocchi && posizione && moltiplicatore)
		{
			mUtenteModifica = false;
			mImpostazioniProgrammatore.setDefaultProprieta(this);
		}
		else
		{
			if(blocchi)
				setBlocchiRiga(1);
			if(posizione)
				setPosizione(Posizione.Sinistra);
			if(moltiplicatore)
				setMoltiplicatoreDimensioni(1);
			if(campi)
				visualizzaTutti();
		}
	}
	/**
	 * Applies the programmer's hidden or visible choice to every field; the values then match the
	 * defaults, so cambiaStatoElemento does not raise mUtenteModifica, though
	 * mstatoelementiModificati is still set.
	 */
	public void impostaVisualizzazioneProgrammatore()
	{
		String codice;
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			codice = mArrayElementi.get(i).getCodice();
			cambiaStatoElemento(codice, mImpostazioniProgrammatore.isNascosto(codice));
		}
	}
	/**
	 * Shows every field; any field the programmer hides will raise mUtenteModifica.
	 */
	public void visualizzaTutti()
	{
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			cambiaStatoElemento(mArrayElementi.get(i).getCodice(), false);
		}
	}
	
	/**
	 * Only the exact string Ascendente counts as ascending; Nessuno or any other value is treated
	 * as not ascending.
	 */
	boolean isAscendente()
	{
		return (mOrdinamento.getTipoOrdinamento().compareTo("Ascendente") == 0);
		
	}
	
	public void salvaOrdinamentiPerAnnulla()
	{
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			mArrayElementi.get(i).salvaOrdinamentoPerAnnulla();
		}
	}
	
	/**
	 * Performs the same per-field call as salvaOrdinamentiPerAnnulla.
	 */
	public void salvaOrdinamenti()
	{
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			mArrayElementi.get(i).salvaOrdinamentoPerAnnulla();
		}
	}
	
	public void ripristinaOrdinamentiPerAnnulla()
	{
		
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			mArrayElementi.get(i).ripristinaOrdinamentoPerAnnulla();
		}
	}
	public void ripristinaOrdinamentiDefault()
	{
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			mArrayElementi.get(i).ripristinaOrdinamentoDefault();
		}
	}
	/**
	 * True if any field still carries the unassigned index marker, for example after
	 * setIndiceNonAssegnato freed one.
	 */
	public boolean isOrdinamentoNonAssegnato()
	{
		
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			if(mArrayElementi.get(i).getIndice() == ProprietaElementoLinea.indiceNonAssegnato)
				return true;
		}
		return false;
	}
	/**
	 * With global field ordering off, order changes are never reported.
	 */
	public boolean isOrdinamentoModificato()
	{
		if(GlobalSettings.isOrdinaCampiLista)
		{
			for(int i = 0;i < mArrayElementi.size();i++)
			{
				if(mArrayElementi.get(i).isOrdinamentoModificato())
					return true;
			}
			return false;
		}
		return false;
	}
	public ProprietaOrdinamento getCampoOrdinamento()
	{
		return mOrdinamento;
	}
	
	public ArrayList<FiltroCategoria> getArrayFiltroCategoria()
	{
		return mArrayFiltroCategoria;
	}
	/**
	 * Looks up by the filter's stored index, not by its position in the list; returns null when no
	 * filter has it.
	 */
	public FiltroCategoria getFiltroCategoriaFromIndice(int indice)
	{
		for(int i = 0;i < mArrayFiltroCategoria.size();i++)
		{
			if(mArrayFiltroCategoria.get(i).getIndice() == indice)
				return mArrayFiltroCategoria.get(i);
		}
		return null;
	}
	
	public Boolean isArrayFiltroCategoriaEmpty()
	{
		return mArrayFiltroCategoria.size() == 0 ? true : false;
	}
	
	/**
	 * The Preferences flags decide whether properties and filters are loaded. A read failure is
	 * only printed: the constructor goes on with whatever was applied before the failure, and the
	 * default step at the end of readJson is skipped.
	 */
	private void LeggiJson() 
	{
		try 
		{
			readJson(true,Preferences.getInstance().getSalvaProprieta(),Preferences.getInstance().getSalvaFiltriCategorie());
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates the file with only this list when it is missing; otherwise merges through updateJson
	 * so other lists' entries survive. Write failures are only printed.
	 */
	public void ScriviJson()
	{
		if(new File(mUrlFileJsonImpostazioni).exists())
			updateJson();
		else 
		{
			HashMap<String, Object> array_lista = new HashMap<String,Object>();
			array_lista.put(mnomeLista, getJson());

			try 	
			{
				writeJson(array_lista);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Streams the shared file, which holds one object per list name. With letturaIniziale true it
	 * applies the entry whose name equals mnomeLista to this instance and returns maps with only
	 * the scalar keys. With false it changes no field apart from the final default step and
	 * returns every list's values for rewriting. It keeps Elementi only when salvaproprieta is
	 * true, and Filtri and Ordinamenti only when salvaFiltri is true.
	 */
	private HashMap<String, Object> readJson(Boolean letturaIniziale,Boolean salvaproprieta,Boolean salvaFiltri) throws IOException 
	{
		String 	namelista,name,codice = "",descrizione = "",CampoDB,Descrizione,Direzione,CategoriaScelta;
		int Indice;
		HashMap<String, Object> array = new HashMap<String, Object>();
		boolean nascosto = false,inline = false;
		int indice = -1;
		Boolean caricaDefaultProprieta = false;
		// When the user chose not to keep properties, the initial read skips size, position and
		// blocks, and the defaults are applied at the end instead.
		if(Preferences.getInstance().getSalvaProprieta() == false && letturaIniziale == true)
		{
			caricaDefaultProprieta = true;
		}
        FileInputStream in = new FileInputStream(mUrlFileJsonImpostazioni);
        InputStreamReader inSR = new InputStreamReader( in, "UTF-8");
        JsonReader reader = new JsonReader(inSR);
        try {
        reader.beginObject();
        // Every key at list and element level must be one of those handled below, because an
        // unrecognised key's value is never consumed and the next nextName call would then fail.
        while (reader.hasNext())
        {
            HashMap<String, Object> dict_imp = new HashMap<String, Object>();
            namelista = reader.nextName();
            ArrayList<Object> array_ordinamenti = new ArrayList<Object>();
            ArrayList<Object> array_filtri = new ArrayList<Object>();
            ArrayList<Object> array_elementi = new ArrayList<Object>();
            reader.beginObject();
            while(reader.hasNext())
            {
                name = reader.nextName();
                // Scalars are always copied into dict_imp, so a rewrite keeps them even when the
                // matching preference is off; only applying them to this instance is gated.
                if(name.equals("Moltiplicatore"))
                {
                    dict_imp.put("Moltiplicatore",reader.nextInt());
                    if(letturaIniziale && caricaDefaultProprieta == false && salvaproprieta)
                    {
	                    
					    if(mnomeLista.compareTo(namelista) == 0)
					    {
					    	setMoltiplicatoreDimensioni((Integer)dict_imp.get("Moltiplicatore"));
					    }
                    }
                }			
                else 
                {
                	if(name.equals("IconaPresente"))
                	{
                		dict_imp.put("IconaPresente",reader.nextBoolean());
                		
	                    if(letturaIniziale && salvaproprieta)
	                    {
						    if(mnomeLista.compareTo(namelista) == 0)
						    {
						    	misIconaPresente = (Boolean)dict_imp.get("IconaPresente");
						    }
	                    }
                	}
                	else
                	{
                		if(name.equals("modificaUtente"))
                		{
                			dict_imp.put("modificaUtente",reader.nextBoolean());
	                		
		                    if(letturaIniziale && salvaproprieta)
		                    {
							    if(mnomeLista.compareTo(namelista) == 0)
							    {
							    	// This stored flag decides what happens after the loop: false
							    	// here means setDefaultProprieta overwrites the values just
							    	// loaded.
							    	mUtenteModifica = (Boolean)dict_imp.get("modificaUtente");
							    }
		                    }
                		}
                	
	                	else 
	                	{
		                    if(name.equals("Posizione"))
		                    {
		                        dict_imp.put("Posizione",reader.nextString());
		                        if(letturaIniziale && caricaDefaultProprieta == false && salvaproprieta)
		                        {
		                        	if(mnomeLista.compareTo(namelista) == 0)
								    {
								        // An unknown position string comes back as Sinistra.
								        setPosizione(getPosizioneFromString((String)dict_imp.get("Posizione")));
								    }
		                        }
		                    }
		                    else 
		                    {
		                        if(name.equals("Blocchi"))
		                        {
		                            dict_imp.put("Blocchi",reader.nextInt());
		                            if(letturaIniziale && caricaDefaultProprieta == false && salvaproprieta)
		                            {
		                            	if(mnomeLista.compareTo(namelista) == 0)
									    {
									        setBlocchiRiga((Integer)dict_imp.get("Blocchi"));
									    }
		                            }
		                        }
		                        else 
		                        {
		                            if(name.equals("Elementi"))
		                            {
		                                // Each element's code selects the matching field. A stored
		                                // code with no matching field changes no field, although
		                                // cambiaStatoElemento still marks the states as modified
		                                // and may raise mUtenteModifica.
		                                reader.beginArray();
		                                // These are reset once per array, not per element, so a
		                                // key missing from one element keeps the previous
		                                // element's value.
		                                codice = "";
		                                descrizione = "";
		                                nascosto = false;
		                                inline = false;
			                            indice = -1;
		                                while(reader.hasNext())
		                                {
		                                    HashMap<String, Object> dictElementi = new HashMap<String, Object>();
		                                    reader.beginObject();
		                                    while(reader.hasNext())
		                                    {
		                                        name = reader.nextName();
		                                        if(name.equals("Codice"))
		                                        {
		                                        	codice = reader.nextString();
		                                        }
		                                        else 
		                                        {
		                                            if(name.equals("DescrizioneCampo"))
		                                            {
		                                            	descrizione = reader.nextString();
		                                            }
		                                            else 
		                                            {
		                                                if(name.equals("Nascosto"))
		                                                {
		                                                	nascosto = reader.nextBoolean();
		                                                }
		                                                else 
		                                                {
		                                                	if(name.equals("Indice"))
		                                                	{
		                                                		indice = reader.nextInt();
		                                                	}
		                                                	else 
		                                                	{
		                                                		if(name.equals("InLine"))
		                                                		{
		                                                			inline = reader.nextBoolean();
		                                                		}
		                                                	}
		                                                }
		                                            }
		                                        }
		                                    }
		                                    
		                                    if(salvaproprieta)
		                                    {
			                                    if(letturaIniziale)
			                                    {
			                                    	if(mnomeLista.compareTo(namelista) == 0)
												    {
													    // The hidden state is applied before the order, and
													    // both are looked up by code.
													    cambiaStatoElemento(codice,nascosto);
													    cambiaOrdinamentoElemento(codice, inline, indice);
												    }
			                                    }
			                                    else
			                                    {
			                                        dictElementi.put("Codice",codice);
			                                        dictElementi.put("DescrizioneCampo",descrizione);
			                                        dictElementi.put("Nascosto",nascosto);
			                                        // Index and inline values are carried over only when
			                                        // global field ordering is on; otherwise the rewrite
			                                        // drops them.
			                                        if(GlobalSettings.isOrdinaCampiLista)
			                                        {
			                                        	dictElementi.put("Indice", indice);
			                                        	dictElementi.put("InLine",inline);
			                                        }
			                                        array_elementi.add(dictElementi);
			                                    }
		                                    }
		                                    reader.endObject();
		                                }
		                                reader.endArray();
		                                if(letturaIniziale == false && salvaproprieta)
		                                    dict_imp.put("Elementi",array_elementi);
		                            }
		                            else 
		                            {
		                                if(name.equals("Filtri"))
		                                {
		                                    reader.beginArray();
		                                    CampoDB = "";
		                                    Indice = 0;
		                                    Descrizione = "";
		                                    CategoriaScelta = "";
		                                    while(reader.hasNext())
		                                    {
		                                        HashMap<String, Object> dictFiltri = new HashMap<String, Object>();
		                                        reader.beginObject();
		                                        while(reader.hasNext())
		                                        {
		                                            name = reader.nextName();
		                                            if (name.equals("CampoDB"))
		                                                CampoDB = reader.nextString();
		                                            else
		                                            	if (name.equals("Indice"))
		                                                	Indice = reader.nextInt();
		                                            	else
		                                            		if (name.equals("Descrizione"))
		                                                		Descrizione = reader.nextString();
		                                            		else
		                                            			if (name.equals("CategoriaScelta"))
		                                                			CategoriaScelta = reader.nextString();
		                                        }
		                                        FiltroCategoria fil = new FiltroCategoria(CampoDB, Indice, Descrizione, CategoriaScelta);
		                                        if(salvaFiltri)
		                                        {
			                                        if(letturaIniziale)
			                                        {
			                                        	// Matching filters are appended, which relies on the
			                                        	// list starting empty from the constructor.
			                                        	if(mnomeLista.compareTo(namelista) == 0)
														    mArrayFiltroCategoria.add(fil);
			                                        }
			                                        else
			                                        {
				                                        dictFiltri.put("CampoDB",CampoDB);
				                                        dictFiltri.put("Indice",Indice);
				                                        dictFiltri.put("Descrizione",Descrizione);
				                                        dictFiltri.put("CategoriaScelta",CategoriaScelta);
				                                        array_filtri.add(dictFiltri);
			                                        }
		                                        }
		                                        reader.endObject();
		                                    }
		                                    reader.endArray();
		                                    if(letturaIniziale == false && salvaFiltri)
		                                        dict_imp.put("Filtri",array_filtri);
		                                }
		                                else
		                                {
		                                    if(name.equals("Ordinamenti"))
		                                    {
		                                        reader.beginArray();
		                                        CampoDB = "";
		                                        Descrizione = "";
		                                        Direzione = "";
		                                        while(reader.hasNext())
		                                        {
		                                            HashMap<String, Object> dictOrdinamenti = new HashMap<String, Object>();
		                                            reader.beginObject();
		                                            while(reader.hasNext())
		                                            {
		                                                name = reader.nextName();
		                                                if (name.equals("CampoDB"))
		                                                    CampoDB = reader.nextString();
		                                                else
		                                                	if (name.equals("Descrizione"))
		                                                		Descrizione = reader.nextString();
		                                                	else
		                                                		if (name.equals("Direzione"))
		                                                    	Direzione = reader.nextString();
		                                            }
		                                            
		                                            // Sorting is gated by the filter preference, not the
		                                            // property one.
		                                            if(salvaFiltri )
		                                            {
		                                            	if(letturaIniziale)
		                                            	{
		                                            		if(mnomeLista.compareTo(namelista) == 0)
		                                            		{
		                                            			// Each entry replaces the previous one, so with
		                                            			// several stored sorts the last one wins; getJson
		                                            			// always writes exactly one.
		                                            			mOrdinamento = new ProprietaOrdinamento();
		                                            			mOrdinamento.inizializza(CampoDB, Descrizione, Direzione);
		                                            		}
		                                            	}
		                                            	else
		                                            	{
					                                        dictOrdinamenti.put("CampoDB", CampoDB);
					                                        dictOrdinamenti.put("Descrizione", Descrizione);
					                                        dictOrdinamenti.put("Direzione", Direzione);
					                                        
					                                        array_ordinamenti.add(dictOrdinamenti);
		                                            	}
		                                            }
		                                            reader.endObject();
		                                        }
		                                        reader.endArray();
		                                        if(letturaIniziale == false && salvaFiltri)
		                                            dict_imp.put("Ordinamenti",array_ordinamenti);
		                                    }
		                                }
		                            }
		                        }
		                    }
		                }
                	}
                }
            }
            // Every list gets an entry, even one for which the preferences left only the scalar
            // values.
            array.put(namelista, dict_imp);
            reader.endObject();
        }
        reader.endObject();
        } finally {
        reader.close();
        }
        // This runs in both modes; in update mode caricaDefaultProprieta is false, so only a false
        // mUtenteModifica triggers the defaults.
        if(caricaDefaultProprieta)
        {
        	mImpostazioniProgrammatore.setDefaultProprieta(this);
        	mUtenteModifica = false;
        }
        else
        {
        	if(mUtenteModifica == false)
        		mImpostazioniProgrammatore.setDefaultProprieta(this);
        }
        	
       	return array;
    }
	/**
	 * Overwrites the whole file with every list in the map. Within each list, Filtri and
	 * Ordinamenti come first and only when non-empty, then the five scalar keys for every list,
	 * then Elementi. Lists come out in HashMap order, so their order in the file can change
	 * between saves.
	 */
	private void writeJson(HashMap<String, Object> array_lista) throws IOException 
	{
		
	    // Opening the stream truncates the existing file, so all content must come from the map.
	    OutputStream out = new FileOutputStream(mUrlFileJsonImpostazioni);
	    OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8" );
		JsonWriter writer = new JsonWriter(outSW);
		try {
		Iterator<Map.Entry<String, Object>> it = array_lista.entrySet().iterator();
		Map.Entry pair; 
		HashMap<String, Object> values;
		HashMap<String, Object> fil;
		HashMap<String, Object> ord;
		HashMap<String, Object> ele;
	    ArrayList<Object> filtri, ordinamenti, elementi;
		writer.beginObject();
		while (it.hasNext())
		{
            pair = (Map.Entry)it.next();  
            writer.name(pair.getKey().toString());
            writer.beginObject();
	        values = (HashMap<String, Object>) pair.getValue();
	        
	        filtri =  (ArrayList<Object>) values.get("Filtri");
	        if (filtri != null && filtri.size() > 0)
	        {
	        	writer.name("Filtri");
	        	writer.beginArray();
		        for (int i=0; i < filtri.size(); i++)
		        {
		        	writer.beginObject();
		        	fil = (HashMap<String, Object>) filtri.get(i);
		        	writer.name("CategoriaScelta").value((String) fil.get("CategoriaScelta"));
		        	writer.name("Descrizione").value((String) fil.get("Descrizione"));
		        	writer.name("Indice").value((Integer) fil.get("Indice"));
		        	writer.name("CampoDB").value((String) fil.get("CampoDB"));
		        	writer.endObject();
		        }
		        writer.endArray();
	        }
	        ordinamenti = (ArrayList<Object>) values.get("Ordinamenti");
	        if (ordinamenti != null && ordinamenti.size() > 0)
	        {
	        	writer.name("Ordinamenti");
	        	writer.beginArray();
		        for (int i=0; i < ordinamenti.size(); i++)
	            {
		        	writer.beginObject();
		        	ord = (HashMap<String, Object>) ordinamenti.get(i);
		        	writer.name("CampoDB").value((String) ord.get("CampoDB"));
		        	writer.name("Descrizione").value((String) ord.get("Descrizione"));
		        	writer.name("Direzione").value((String) ord.get("Direzione"));
		        	writer.endObject();
		        }
		        writer.endArray();
	        }
	        writer.name("Moltiplicatore").value((Integer) values.get("Moltiplicatore"));
	        writer.name("IconaPresente").value((Boolean) values.get("IconaPresente"));
	        writer.name("Posizione").value((String) values.get("Posizione"));
	        writer.name("Blocchi").value((Integer) values.get("Blocchi"));
	        writer.name("modificaUtente").value((Boolean) values.get("modificaUtente"));
	        elementi = (ArrayList<Object>) values.get("Elementi");
	        
	        if (elementi != null && elementi.size() > 0)
	        {
	        	writer.name("Elementi");
	        	writer.beginArray();
		        for (int i=0; i < elementi.size(); i++)
		        {
		        	writer.beginObject();
		        	ele = (HashMap<String, Object>) elementi.get(i);
		        	writer.name("Codice").value((String) ele.get("Codice"));
		        	writer.name("DescrizioneCampo").value((String) ele.get("DescrizioneCampo"));
		        	writer.name("Nascosto").value((Boolean) ele.get("Nascosto"));
                    // Index and inline are written only with global ordering on, and only when
                    // present in the map.
                    if(GlobalSettings.isOrdinaCampiLista)
                    {
                    	if(ele.get("Indice") != null) 
                    		writer.name("Indice").value((Integer) ele.get("Indice"));
                		if(ele.get("InLine") != null)
                			writer.name("InLine").value((Boolean) ele.get("InLine"));
                    }
		        	writer.endObject();
		        }
		        writer.endArray();
	        }
	        // Entries are removed as they are written, so the caller's map is empty afterwards.
	        it.remove();
	        writer.endObject();
		}
		writer.endObject();
		writer.close();
		} finally {
			// The stream is closed in finally even when writing throws; on success writer.close
			// has already closed it.
			out.close();
		}
	}
	
	/**
	 * Rebuilds the file from all lists read back, with this list's entry replaced by a fresh
	 * snapshot. Other lists lose any Elementi, Filtri or Ordinamenti that the preferences excluded
	 * from the read. The read also runs readJson's final default step, so when mUtenteModifica is
	 * false the defaults are applied before the snapshot is taken.
	 */
	public void updateJson()  
	{
		try 	
		{
			HashMap<String, Object> array = readJson(false,Preferences.getInstance().getSalvaProprieta(),Preferences.getInstance().getSalvaFiltriCategorie());
	    
		    if (array.containsKey(mnomeLista))
		    {
				array.remove(mnomeLista);
		    }
			array.put(mnomeLista, getJson());
			
			writeJson(array);
	    } 
	    catch (IOException e) 
	    {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Records a filter from the UI. The chosen text is the selected values when there are any;
	 * otherwise getFilterString(false) when both the min and max bounds are empty; otherwise
	 * getFilterValue(true).
	 */
	public void aggiungiFiltroCategoria(FilterCategory filAdd)
	{
		String CategoriaScelta = "";
		if(filAdd.getValuesSelected().size() > 0)
		{
			CategoriaScelta = filAdd.getFilterStringFromValues();
		}
		else
		{
			if(filAdd.isFilterMinValueEmpty() && filAdd.isFilterMaxValueEmpty())
			{
				if(filAdd.isFilterMinValueEmpty() == false)
				{
					CategoriaScelta = "";
				}
				else 
				{
					if(filAdd.isFilterMaxValueEmpty() == false)
					{
						CategoriaScelta = "";
					}
					else
					{
						CategoriaScelta = filAdd.getFilterString(false);
					}
				}
			}
			else
			{
				CategoriaScelta = filAdd.getFilterValue(true);
			}
		}
		String Descrizione = filAdd.getDescription();
		String CampoDB = (String) filAdd.getPropCampo().getPropertyValue("NomeColonna");
		String TipoColonna = (String)filAdd.getPropCampo().getPropertyValue("TipoColonna");
		
		// The new index is one above the highest existing index, computed before any older filter
		// with the same description is removed; with indices 0 and 2 present, the new filter gets
		// 3.
		int indiceFiltro = 0;
		for(int i = 0;i < mArrayFiltroCategoria.size();i++)
		{
			indiceFiltro = Math.max(indiceFiltro, mArrayFiltroCategoria.get(i).getIndice() + 1);
		}
		// An existing filter with the same description is replaced by the new one.
		rimuoviFiltro(Descrizione);
		FiltroCategoria fil = new FiltroCategoria(CampoDB,indiceFiltro,Descrizione,CategoriaScelta);
		// Numeric columns also record their decimal count; NumDecColonna must parse as an integer,
		// or parseInt throws NumberFormatException.
		if(TipoColonna.compareTo("NUMERO") == 0)
		{
			String NumDecColonna = (String) filAdd.getPropCampo().getPropertyValue("NumDecColonna");
			fil.setIsNumerico(Integer.parseInt(NumDecColonna));
		}
		mArrayFiltroCategoria.add(fil);
	}
	
	/**
	 * Removes only the first filter with that description; no match leaves the list unchanged.
	 */
	public void rimuoviFiltro(String descrizione)
	{
		int indiceRimuovere = -1;
		for(int i = 0;i < mArrayFiltroCategoria.size();i++)
		{
			if(mArrayFiltroCategoria.get(i).getDescrizione().compareTo(descrizione) == 0)
			{
				indiceRimuovere = i;
				break;
			}
		}
		if(indiceRimuovere != -1)
		{
			mArrayFiltroCategoria.remove(indiceRimuovere);
		}
	}
	
	/**
	 * Builds a snapshot of this instance in the key layout that readJson and writeJson use.
	 * Elementi and Filtri are always present, possibly empty, and Ordinamenti always holds exactly
	 * one entry, even in the no-sort state. Per-field index and inline are included only with
	 * global ordering on.
	 */
	private HashMap<String, Object>  getJson()
	{
	   HashMap<String, Object> dict_imp = new HashMap<String, Object>();
	   HashMap<String, Object> dictFiltri = new HashMap<String, Object>();
	   ArrayList<Object> array_filtri = new ArrayList<Object>();
	   HashMap<String, Object> dictOrdinamenti = new HashMap<String, Object>();
	   ArrayList<Object> array_ordinamenti = new ArrayList<Object>();
	   HashMap<String, Object> dictElementiNascosti = new HashMap<String, Object>();
	   ArrayList<Object> array_nascosti = new ArrayList<Object>();
	    
	   dict_imp.put("Moltiplicatore",getMoltiplicatore());
	   dict_imp.put("Blocchi",getNumeroBlocchi());
	   dict_imp.put("Posizione",getStringFromPosizione(getPosizione()));
	   dict_imp.put("IconaPresente",misIconaPresente);
	   dict_imp.put("modificaUtente", mUtenteModifica);
	   
	   ProprietaElementoLinea proplinea;
	   for(int i = 0;i < mArrayElementi.size();i++)
	   {
	       proplinea = mArrayElementi.get(i);
	       dictElementiNascosti = new HashMap<String, Object>();
	       dictElementiNascosti.put("Codice",proplinea.getCodice());
	       dictElementiNascosti.put("DescrizioneCampo",proplinea.getDescrizioneCampo());
	       dictElementiNascosti.put("Nascosto",proplinea.isNascosto());
	       if(GlobalSettings.isOrdinaCampiLista)
	       {
	           dictElementiNascosti.put("Indice", proplinea.getIndice());
	           dictElementiNascosti.put("InLine",proplinea.isInLine());
	       }
	       array_nascosti.add(dictElementiNascosti);
	   }
	   dict_imp.put("Elementi",array_nascosti);
	   FiltroCategoria fil;
	   for(int i = 0;i < mArrayFiltroCategoria.size();i++)
	   {
	       fil = mArrayFiltroCategoria.get(i);
	       dictFiltri = new HashMap<String, Object>();
	       dictFiltri.put("Indice",fil.getIndice());
	       dictFiltri.put("Descrizione",fil.getDescrizione());
	       dictFiltri.put("CampoDB",fil.getCampoDB());
	       dictFiltri.put("CategoriaScelta",fil.getCategoriaScelta());
	       array_filtri.add(dictFiltri);
	   }
	   dict_imp.put("Filtri",array_filtri);
	   
	   dictOrdinamenti.put("CampoDB",mOrdinamento.getCampoDB());
	   dictOrdinamenti.put("Descrizione",mOrdinamento.getDescrizione());
	   dictOrdinamenti.put("Direzione",mOrdinamento.getTipoOrdinamento());
	   
	    array_ordinamenti.add(dictOrdinamenti);
	    dict_imp.put("Ordinamenti",array_ordinamenti);
	    return dict_imp;
	}
	
	/**
	 * Linear search by code; returns the first match or null.
	 */
	public ProprietaElementoLinea getElementoFromCodice(String codice)
	{
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			if(mArrayElementi.get(i).getCodice().compareTo(codice) == 0)
			{
				return mArrayElementi.get(i);
			}
		}
		return null;
	}
	/**
	 * Frees the index of the first field holding it and returns that field's previous index; when
	 * no field holds it, the unassigned marker is returned.
	 */
	public int setIndiceNonAssegnato(int indice)
	{
		ProprietaElementoLinea prop;
		int indicePrec;
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			prop = mArrayElementi.get(i);
			if(prop.getIndice() == indice)
			{
				prop.setIndice(ProprietaElementoLinea.indiceNonAssegnato);
				indicePrec = prop.getIndicePrec();
				return indicePrec;
			}
		}
		return ProprietaElementoLinea.indiceNonAssegnato;
	}
	/**
	 * usaPrec takes priority over usaIniziale, and with neither the current index is matched; the
	 * first match wins, null when none.
	 */
	public ProprietaElementoLinea getElementoFromIndice(int indice,boolean usaPrec,boolean usaIniziale)
	{
		int indiceProp,indiceConfronto = indice;
		ProprietaElementoLinea prop;
		for(int i = 0;i < mArrayElementi.size();i++)
		{
			prop = mArrayElementi.get(i);
			if(usaPrec)
				indiceProp = prop.getIndicePrec();
			else
			{
				if(usaIniziale)
					indiceProp = prop.getIndiceIniziale();
				else
					indiceProp = prop.getIndice();
			}
			if(indiceProp == indiceConfronto)
				return prop;
		}
		return null;
	}
	public void aggiungiElementoLinea(String codice,String descrizione,String line,int indice)
	{
		ProprietaElementoLinea prop = new ProprietaElementoLinea(codice,descrizione,line,indice);
		mArrayElementi.add(prop);
	}
	/**
	 * Alphabetical by description through String.compareTo, which is case-sensitive, so uppercase
	 * letters sort before lowercase.
	 */
	public void ordinaElementiLinea()
	{
		Collections.sort(mArrayElementi, new Comparator<ProprietaElementoLinea>() {
			@Override
			public int compare(ProprietaElementoLinea o1, ProprietaElementoLinea o2) {
				return  o1.getDescrizioneCampo().compareTo(o2.getDescrizioneCampo());
			}
		});	
	}
	ArrayList<Integer> getArrayMoltiplicatoreDimensoni()
	{
		return mArrayMoltiplicatoreDimensioni;
	}
	ArrayList<Posizione> getArrayArrayPosizioni()
	{
		return  mArrayPosizioni;
	}
	ArrayList<Integer> getArrayBlocchi()
	{
		return mArrayBlocchi;
	}
	
	public int getMoltiplicatore()
	{
		return mMoltiplicatoreDimensioni;
	}
	public Posizione getPosizione()
	{
		return mPosizione;
	}
	public int getNumeroBlocchi()
	{
		return mNumeroBlocchiRiga;
	}
	/**
	 * These setters always store the value but raise mUtenteModifica when it differs from the
	 * programmer default; they never lower it.
	 */
	void setPosizione(Posizione pos)
	{
		if(pos != mImpostazioniProgrammatore.getPosizioneIcona())
			mUtenteModifica = true;
		mPosizione = pos;
	}
	/**
	 * An unknown code is ignored, and no change flag is set here.
	 */
	void cambiaOrdinamentoElemento(String codice,boolean inline,int indice)
	{
		ProprietaElementoLinea prop = getElementoFromCodice(codice);
		if(prop != null)
		{
			prop.setLine(inline);
			prop.setIndice(indice);
		}
	}
	/**
	 * mstatoelementiModificati is set even when the code matches no field, and mUtenteModifica
	 * rises from the programmer's choice alone, whether or not the field exists.
	 */
	void cambiaStatoElemento(String codice,boolean nascosto)
	{
		ProprietaElementoLinea prop = getElementoFromCodice(codice);
		boolean nascostoProg = mImpostazioniProgrammatore.isNascosto(codice);
		if(nascosto != nascostoProg)
			mUtenteModifica = true;
		if(prop != null)
		{
			prop.setNascosto(nascosto);
		}
		mstatoelementiModificati = true;
	}
	boolean isElementiModificati()
	{
		return mstatoelementiModificati;
	}
	void setBlocchiRiga(int blocchi)
	{
		// Blocks per row are compared with the programmer's elements-per-row value.
		if(blocchi != mImpostazioniProgrammatore.getNumeroElementiRiga())
			mUtenteModifica = true;
		mNumeroBlocchiRiga = blocchi;
	}
	
	void setMoltiplicatoreDimensioni(int molt)
	{
		// The multiplier is compared with the programmer's icon size.
		if(molt != mImpostazioniProgrammatore.getDimensioneIcona())
			mUtenteModifica = true;
		mMoltiplicatoreDimensioni = molt;
	}
	
	/**
	 * Inverse of getPosizioneFromString; these strings are what the file stores under Posizione.
	 */
	public String getStringFromPosizione(Posizione pos)
	{
		String s;
        switch (pos)
        {
			case Destra:
				s = "Destra";
				break;
			case Sinistra:
				s = "Sinistra";
				break;
			case Sotto:
				s = "Sotto";
				break;
			case Sopra:
				s = "Sopra";
				break;
			default:
				s ="";
				break;
        }
		return s;
	}
	
	/**
	 * Exact, case-sensitive match; anything else, such as sinistra or an empty string, falls back
	 * to Sinistra.
	 */
	Posizione getPosizioneFromString(String stringaPosizione)
	{
		if(stringaPosizione.compareTo("Sinistra") == 0)
			return Posizione.Sinistra;
		else
		{
			if(stringaPosizione.compareTo("Destra") == 0)
				return Posizione.Destra;
			else 
				if(stringaPosizione.compareTo("Sopra") == 0)
					return Posizione.Sopra;
				else 
					if(stringaPosizione.compareTo("Sotto") == 0)
						return Posizione.Sotto;
					else 
						return Posizione.Sinistra;
		}
	}
}
