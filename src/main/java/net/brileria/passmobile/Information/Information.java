/*
 * Holds one entry in ManagerInformation's list of forms: a level, title, header and footer text, a
 * numeric id, a selected flag and at most one message text per LivelloMessaggio.
 * ManagerInformation builds these entries and finds them by getId or getLivello.
 */
package net.brileria.passmobile.Information;

import android.widget.ImageView;

import java.util.HashMap;

import net.brileria.passmobile.sprixLog.LivelloMessaggio;

public class Information {


    private int mid;
    private int mlivello;
    private String mtitolo;
    private String mheader;
    private String mfooter;
    private ImageView mImageScreen;
    private boolean mselezionato;
    /**
     * Keyed by message level, so setMessaggio for a level already present replaces its earlier
     * text.
     */
    private HashMap<LivelloMessaggio,String> mListaMessaggi;
    Information (int livello, String titolo,String header,String footer,int id){
        mlivello = livello;
        mtitolo =titolo;
        mheader =header;
        mfooter = footer;
        mid =id;
        // A new entry starts unselected and with no messages; ManagerInformation sets the flag
        // afterwards.
        mselezionato = false;
        mListaMessaggi = new HashMap<LivelloMessaggio,String>();
    }

    public void setMessaggio(String testo,LivelloMessaggio livello){
        mListaMessaggi.put(livello,testo);
    }
    public boolean isMessaggioVuoto(LivelloMessaggio livello){
        // A level with no stored text counts as empty because getMessaggio returns "" for it, and
        // whitespace-only text also counts as empty.
        return  getMessaggio(livello).trim().isEmpty();
    }
    public String getMessaggio(LivelloMessaggio livello){
        return mListaMessaggi.containsKey(livello) ? mListaMessaggi.get(livello) : "";
    }

    public void setSelezionato(boolean sel){mselezionato =sel;}

    public boolean isSelezionato(){return  mselezionato;}

    public int getId(){return mid;}

    public int getLivello() {
        return mlivello;
    }
    public Information Clone(){
        // The copy keeps level, title, header, footer and id, but it starts unselected with an
        // empty message map.
        Information infor = new Information(mlivello,mtitolo,mheader,mfooter,mid);
        return infor;
    }
    public String getTitolo() {
        return mtitolo;
    }

    public String getHeader() {
        return mheader;
    }

    public String getFooter() {
        return mfooter;
    }

    // Indentation made of one tab per level; non-title lines get one extra tab
    private String getRientroLivello(boolean istitolo){
        String rientro = "";
        if(istitolo) {
            if (mlivello > 0) {
                // For example, level 2 gives a title two tabs and other lines three, while level 0
                // gives a title none and other lines one.
                for (int i = 1; i <= mlivello; i++) {
                    rientro += "\t";
                }
            }
        } else
            for (int i = 0; i <= mlivello; i++) {
                rientro += "\t";
            }
        return rientro;
    }
}
