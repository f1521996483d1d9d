/*
 * Holds one category filter: a database field, an index, a description and the chosen category. It
 * also has a numeric flag and a decimal count, which stay false and 0 until setIsNumerico is
 * called.
 */
package net.brileria.passmobile.proprietaLista;

public class FiltroCategoria {

	String mCampoDB;
	int mIndice;
	String mDescrizione;
	String mCategoriaScelta;
    boolean mIsNumerico;
    int mNumeroDecimali;

	FiltroCategoria(String CampoDB,Integer Indice,String Descrizione,
			String CategoriaScelta){
		mCampoDB=CampoDB;
		// Unboxing Indice throws NullPointerException when it is null.
		mIndice=Indice;
		mDescrizione=Descrizione;
		mCategoriaScelta=CategoriaScelta;
        mIsNumerico=false;
        mNumeroDecimali=0;
	}
	
    public void setIsNumerico(int numdecimali){
        mIsNumerico=true;
        mNumeroDecimali=numdecimali;
    }

	public String getCategoriaScelta(){
		return mCategoriaScelta;
	}
	
	public int getIndice(){
		return mIndice;
	}
	
	public String getDescrizione(){
		return mDescrizione;
	}
	
	public String getCampoDB(){
		return mCampoDB;
	}

	
}
