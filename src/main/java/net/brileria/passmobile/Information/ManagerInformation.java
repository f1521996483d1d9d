/*
 * Keeps an ordered list of Information entries, one per form id, where each entry's level is its
 * list index at the time it was added. inserisciInfo is the entry point: an id not yet in the list
 * is appended, while an id already in the list cuts the list back to that entry's level, and in
 * both cases that entry becomes the only selected one. Messages are stored and read by form id,
 * and callers reach a shared instance through getInstance. The enabled flag is only stored and
 * returned here.
 */
package net.brileria.passmobile.Information;

import java.util.ArrayList;

import net.brileria.passmobile.gui.WFormView;
import net.brileria.passmobile.sprixLog.LivelloMessaggio;

public class ManagerInformation {
    private boolean mabilitato;
    private ArrayList<Information> mlista;
    static public ManagerInformation instance = null;
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    static public ManagerInformation getInstance() {
        if(instance == null) {
            instance = new ManagerInformation();
        }
        return instance;
    }
    ManagerInformation(){
        mlista = new ArrayList<Information>();
        mabilitato = false;
    }
    public void setAbilitato(boolean abil){mabilitato=abil;}
    public boolean isAbilitato(){return  mabilitato;}
    public void reset(){
        mlista.clear();
    }

    public int getNumeroElementi(){return mlista.size();}
    public void setMessaggio(int id,String testo,LivelloMessaggio livello){
        // Updates every entry whose id matches, and ignores an unknown id; inserisciInfo adds each
        // id only once.
        for(int i=0;i<mlista.size();i++){
            Information info =mlista.get(i);
            if(info.getId()==id)
                info.setMessaggio(testo,livello);
        }
    }
    public String getMessaggio(int id,LivelloMessaggio livello){
        for(int i=0;i<mlista.size();i++){
            Information info =mlista.get(i);
            if(info.getId()==id) {
                return info.getMessaggio(livello);
            }
        }
        return "";
    }

    public Information getInfoById(int id){
        for(int i=0;i<mlista.size();i++){
            Information info =mlista.get(i);
            if(info.getId()==id) {
                return info;
            }
        }
        return null;
    }
    /**
     * Returns the first entry at that level, or null if no entry has it.
     */
    public Information getInfoByLiv(int liv){
        for(int i=0;i<mlista.size();i++){
            Information info =mlista.get(i);
            if(info.getLivello()==liv) {
                return info;
            }
        }
        return null;
    }
    /**
     * Returns 0 both for an empty list and for a list that holds only level 0.
     */
    public int getMaxLivello(){
        int max = 0;
        for(int i=0;i<mlista.size();i++){
            Information info =mlista.get(i);
            if(info.getLivello()>max) {
                max =info.getLivello();
            }
        }
        return max;
    }
    public void inserisciInfo(WFormView form){
        String titolo,header,footer;
        titolo = form.getTitle();
        header = form.getHeaderText();
        footer = form.getFooterText();
        int id = form.getHandleId();
        int livello = isIdinList(id);
        // Nothing to do if the form is already the last one in the list
        if(mlista.isEmpty() || mlista.get(mlista.size()-1).getId()!=id) {
            // For example, with A(0), B(1), C(2), reopening A keeps only A, while a new form D is
            // appended at level 3.
            if (livello == -1) {
                Information info = new Information(mlista.size(), titolo, header, footer, id);
                mlista.add(info);
            } else
                removeFromLivello(livello);
            SelezionaFromId(id);
        }
    }
    private void SelezionaFromId(int id){
        for(int i=0;i<mlista.size();i++){
            Information info =mlista.get(i);
            if(info.getId()==id) {
                info.setSelezionato(true);
            } else
                info.setSelezionato(false);
        }
    }
    private void removeFromLivello(int liv){
        ArrayList<Information> lista = new ArrayList<Information>();
        for(int i=0;i<mlista.size();i++){
            Information info =mlista.get(i);
            // Levels match list positions, so keeping levels up to liv keeps the prefix ending at
            // the revisited entry, and the next entry added gets level liv+1.
            if(info.getLivello()<=liv) {
                // The kept entries are replaced by clones, which lose their messages and
                // selection; inserisciInfo then calls SelezionaFromId to select the revisited
                // entry again.
                lista.add(info.Clone());
            }
        }
        mlista =lista;
    }
    /**
     * Returns the entry's level, or -1 when the id is absent, which is how inserisciInfo tells a
     * new form from one already in the list.
     */
    private int isIdinList(int id){
        for(int i=0;i<mlista.size();i++){
            Information info =mlista.get(i);
            if(info.getId()==id) {
                return info.getLivello();
            }
        }
        return -1;
    }
}
