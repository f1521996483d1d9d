/*
 * List adapter for choosing the order and placement of a ProprietaLista's elements. Each list
 * position is used directly as an element index through getElementoFromIndice. Hidden elements get
 * a blank row tagged "-1"; the others get a label, a placement spinner and up/down buttons. The
 * buttons and the spinner carry the element index in their tags, and their listeners edit the
 * shared ProprietaLista directly. The buttons swap index values with the nearest visible neighbour
 * and call notifyDataSetChanged so every row is rebuilt in the new order, while the spinner sets
 * the element's inline flag.
 */
package net.brileria.passmobile.proprietaLista;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalUtils;

public class scegliOrdinamentoAdapter extends BaseAdapter {

	Context context;
	ProprietaLista mproprietaLista=null;
	/**
	 * Static and reassigned by each constructor, so all instances share the inflater of the last
	 * one built.
	 */
	private static LayoutInflater inflater=null;
	ListView mlistOrdinamenti;
	
	
	@Override
	public int getCount() {		
		return mproprietaLista.getNumeroElementiVisualizzati();
	}
	
	@Override
	public Object getItem(int position) {
		// The position is passed straight through as the element index.
		return mproprietaLista.getElementoFromIndice(position, false, false);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		// A recycled view is reused only when its tag is null. A blank row carries "-1" and has no
		// label, spinner or buttons, so it must be replaced by a fresh inflation before full-row
		// binding.
		if (vi == null || vi.getTag()!=null){
			if (GlobalUtils.isScreenSizeSmall()==true)
				vi = inflater.inflate(R.layout.rowscegliordinamento_small, null);
			else
				vi = inflater.inflate(R.layout.rowscegliordinamento, null);
		}
	    ProprietaElementoLinea prop=mproprietaLista.getElementoFromIndice(position, false, false);
	
	    // With no element at this index, the inflated or recycled row is returned unbound.
	    if (prop != null){
	    
    	    //MODIFICO LABEL (CON BLANCK SE NECESSARIO)
    	    if (prop.isNascosto()==true){
    	    	// Hidden elements get the blank layout; the "-1" tag keeps this view from later
    	    	// being recycled as a full row.
    	    	vi = inflater.inflate(R.layout.rowscegliordinamento_blanck, null);
    	    	vi.setTag("-1");
    	    	
    	    }else {
    	    	
    	    	// Clears the tag so this full row stays reusable by the check above.
    	    	if ((vi.getTag()!=null))
    	    		vi.setTag(null);
    	    	
    	    	//MODIFICO LA LABEL
        	    TextView text=(TextView)vi.findViewById(R.id.textviewscegliordinamento);
        	    
        	    text.setText(prop.getDescrizioneCampo());
        	    	        	    	    	    
        	    
        	    // MODIFICO LO SPINNER PER LA POSIZIONE
        	    Spinner spinnerAllineamento=(Spinner)vi.findViewById(R.id.spinnerPosizionescegliordinamento);        	
                // Option order matters: index 0 means inline (isInLine true) and index 1 means
                // start of line. The listener below also compares the selected text against
                // "Affiancato", so the strings must stay in step.
                String[] all = new String[] {"Affiancato", "Inizio riga"};
                ArrayAdapter aa = new ArrayAdapter(context,android.R.layout.simple_spinner_dropdown_item,all);

                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerAllineamento.setAdapter(aa);
                
                if (prop.isInLine()==true)
                	spinnerAllineamento.setSelection(0);
                else
                	spinnerAllineamento.setSelection(1);
                
                // The tag holds the element index, so the listener finds the element that was
                // bound to this spinner and not whatever position the row shows later.
                spinnerAllineamento.setTag(prop.getIndice());
                
                        	    
        	    //CREO IL BOTTOME SU MEMORIZZANDO L'INDICE DELL'ELEMENTO PER POTERE POI SCAMBIARLO
        	    Button buttonSU=(Button)vi.findViewById(R.id.buttonSUscegliordinamento);
        	    buttonSU.setTag(prop.getIndice());        	   
        	  //CREO L'ONCLICK LISTENER PER IL BOTTOME SU
        	    buttonSU.setOnClickListener(new View.OnClickListener()
            	{
            		@Override
            		public void onClick(View v)
            		{        			
            			//SCAMBIO L'INDICE DELLA RIGA SELEZIONATA CON QUELLA SOPRA
            			if (v.getTag()!=null){
            				int indiceEl=(Integer)v.getTag();  
            				int indicePrec=indiceEl-1;
            				ProprietaElementoLinea prop=mproprietaLista.getElementoFromIndice(indiceEl, false, false);
            				ProprietaElementoLinea propprec=mproprietaLista.getElementoFromIndice(indicePrec, false, false);
            				
            				// Steps back over hidden elements until a visible element or null is
            				// returned; with index 1 hidden, pressing up on index 2 ends at index
            				// 0.
            				while (propprec!=null && propprec.isNascosto()==true){//cerco l'elemento precedente facendo il salto degli eventuali elementi nascosti
            					indicePrec--;
            					propprec=mproprietaLista.getElementoFromIndice(indicePrec, false, false);
            				}
            				// Swaps index values rather than list slots: in the example element 2
            				// gets index 0 and element 0 gets index 2, then notifyDataSetChanged
            				// redraws every row from the new indices.
            				if (prop!=null && propprec!=null && prop.getIndice()<mproprietaLista.getNumeroElementiVisualizzati()){   					
            					//scambio gli indici tra loro
            					prop.setIndice(indicePrec);
            					propprec.setIndice(indiceEl);
            					notifyDataSetChanged();
            				}
            			}
            			}
            		});
        	    
        	  //CREO IL BOTTOME GIU MEMORIZZANDO L'INDICE DELL'ELEMENTO PER POTERE POI SCAMBIARLO
        	    Button buttonGIU=(Button)vi.findViewById(R.id.buttonGIUscegliordinamento);
        	    buttonGIU.setTag(prop.getIndice());        	    
        	  //CREO L'ONCLICK LISTENER PER IL BOTTOME GIU
        	    buttonGIU.setOnClickListener(new View.OnClickListener()
            	{
            		@Override
            		public void onClick(View v)
            		{        			
            			//SCAMBIO L'INDICE DELLA RIGA SELEZIONATA CON QUELLA SOTTO
            			if (v.getTag()!=null){
            				int indiceEl=(Integer)v.getTag();  
            				int indiceSuc=indiceEl+1;
            				ProprietaElementoLinea prop=mproprietaLista.getElementoFromIndice(indiceEl, false, false);
            				ProprietaElementoLinea propsuc=mproprietaLista.getElementoFromIndice(indiceSuc, false, false);
            				
            				// Same search forwards: with index 3 hidden, pressing down on index 2
            				// swaps it with index 4.
            				while (propsuc!=null && propsuc.isNascosto()==true){//cerco l'elemento successivo facendo il salto degli eventuali elementi nascosti
            					indiceSuc++;
            					propsuc=mproprietaLista.getElementoFromIndice(indiceSuc, false, false);
            				}
            				if (prop!=null && propsuc!=null && prop.getIndice()<mproprietaLista.getNumeroElementiVisualizzati()){   					
            					//scambio gli indici tra loro
            					prop.setIndice(indiceSuc);
            					propsuc.setIndice(indiceEl);
            					notifyDataSetChanged();
            				}
            			}
            			}
            		});
        	    
        	    //MIGLIORO LO SPAZIO SUI PULSANTI PER LA RIGA (SE SONO FANTASMA)
        	    if (mproprietaLista.isPrimoIndice(prop.getIndice())==true)
        	    	buttonSU.setVisibility(View.INVISIBLE);
        	    else
        	    	buttonSU.setVisibility(View.VISIBLE);
        	    
        	    // The first element has no up button and the last has no down button; INVISIBLE
        	    // rather than GONE keeps their space so rows stay aligned.
        	    if (mproprietaLista.isUltimoIndice(prop.getIndice())==true)
        	    	buttonGIU.setVisibility(View.INVISIBLE);
        		else
        			buttonGIU.setVisibility(View.VISIBLE);
        	    
        	    // Reads the element index from the spinner tag and sets the inline flag true only
        	    // when the selected text is "Affiancato".
        	    spinnerAllineamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
        	    	@Override
        	    	public void onItemSelected(AdapterView<?> parent, View view, int position,
        	    			long id)
        	    	{
        	    		String sel=parent.getItemAtPosition(position).toString();
        	    		
        	    		if (parent.getTag()!=null){
        	    			int indiceEl=(Integer)parent.getTag();
        	    			ProprietaElementoLinea prop=mproprietaLista.getElementoFromIndice(indiceEl, false, false);
        	    			if (prop!=null)
        	    				if (sel.compareTo("Affiancato")==0)
        	    					prop.setLine(true);
        	    				else
        	    					prop.setLine(false);
        	    		}    			    				        	    		
        	    	}
        	    	@Override
        	    	public void onNothingSelected(AdapterView<?> parent)
        	    	{

        	    	}

                });
        	    
    	    }
	    
    	    
	    }
	    
	    // Returns the blank view for a hidden element, otherwise the bound full row.
	    return vi;
	}
	
	public scegliOrdinamentoAdapter(Context context,ProprietaLista proprietaLista,ListView listOrdinamenti) {		
		mproprietaLista=proprietaLista;
		this.context=context;
		mlistOrdinamenti=listOrdinamenti;
		inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

}
