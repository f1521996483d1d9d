/*
 * Captures a hand-drawn signature in a DrawingView and reports the outcome to the MxRuntime script
 * layer. onCreate reads the title, PDF path and sync flag from the Intent and resolves lpm, the
 * module handle that every later runtime variable read and write uses. onCreateOptionsMenu adds
 * cancel and confirm buttons. Cancel, after a yes/no dialog, reports "CANCEL". Confirm builds a
 * unique file name with getNomeFile, saves the drawing (in sync mode also copying the PDF beside
 * it) and passes any error and the saved path to callEventoGetSign, which fires ON_GETSIGN; both
 * buttons then finish the activity.
 */
package net.brileria.passmobile.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;

import net.brileria.passmobile.JsonManager;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.WInputView;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.sign.DrawingView;

public class SignActivity extends AppCompatActivity { 
	     
	  private DrawingView mDrawLayout;
	  private Paint drawPaint = new Paint();
	  private String mtitle = "";	  
	  private String mdocpdf = "";	  
	  private boolean msincronizza = true;
	  private Toolbar appToolbar;
	  private Menu _actionMenu;
	  /**
	   * Module handle for the runtime calls; it stays 0 when no current form view exists at
	   * creation.
	   */
	  private long lpm = 0;

	  private static String LOG_TAG = "PM_SignActivityr";

	  
	  public void SetTitle(String title) {
		  mtitle = title;
	   }
	  
      @Override  
      protected void onCreate(Bundle savedInstanceState) {  
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_getsign);
            Intent myIntent = getIntent();
            mtitle = myIntent.getStringExtra("titolo");
            mdocpdf = myIntent.getStringExtra("docpdf");
            // Defaults to true when the extra is missing; it selects the target directory, the
            // name suffix and whether the PDF is copied.
            msincronizza = myIntent.getBooleanExtra("sincronizza", true);
            
            appToolbar = (Toolbar) findViewById(R.id.toolbar);
            
            appToolbar.setTitle(mtitle);
            
            setSupportActionBar(appToolbar);
 
            mDrawLayout = (DrawingView) findViewById(R.id.viewDrawsign);  
            mDrawLayout.setVisibility(View.VISIBLE);   
            mDrawLayout.setDrawingCacheEnabled(true);
            mDrawLayout.setEnabled(true);           
  
            mDrawLayout.getPaintAlpha();  
            mDrawLayout.invalidate();   
            
            if (GuiHandler.getInstance().getCurrentFormView() !=null) {
            	lpm = MxRuntime.getRuntime().getHModuleById(GuiHandler.getInstance().getCurrentFormView().getHandleId());
            }
      } 
      
      

      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
    	  getMenuInflater().inflate(R.menu.menu_sign, menu);
    	  
    	  _actionMenu = menu;
  		 
  		  // The action views are custom ImageButtons with background alpha 0, so only the icon
  		  // shows; the menu titles "0" and "1" exist only to create the two items.
  		  ImageButton annulla = new ImageButton(this);
  		  Drawable annullaDrawable = WInputView.getDrawableFromIcoName("2");  
  		  annulla.setImageDrawable(annullaDrawable);
  		  annulla.getBackground().setAlpha(0);
  		 
  		  ImageButton conferma = new ImageButton(this);
  		  Drawable confermaDrawable = WInputView.getDrawableFromIcoName("1");  
  		  conferma.setImageDrawable(confermaDrawable);
  		  conferma.getBackground().setAlpha(0);
  		 
  		  //Icona annulla
  		  MenuItem mi = _actionMenu.add("0"); 
  		  mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  		  mi.setActionView(annulla);
  		  //Icona conferma
  		  mi = _actionMenu.add("1"); 
  		  mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  		  mi.setActionView(conferma);

  		// Azione tasto annulla: chiede conferma e chiude senza salvare la firma
  		 annulla.setOnClickListener(new View.OnClickListener(){
  			
  			@Override
  			public void onClick(View v) {
  				
  				// The dialog has no message; "NO" gets a null action, so it just closes the dialog
  				// and the signing continues.
  				final DialogView dialog = new DialogView(SignActivity.this, "Annullare?", "", false, false);
  				dialog.setPositiveButton("SI", new Runnable() {
  		
  					@Override
  					public void run() {
  						// Cancel reports the literal "CANCEL" as the error text with an empty
  						// path, then closes.
  						callEventoGetSign("CANCEL", "");	
  						finish();
  					}
  				});
  				 
  				dialog.setNegativeButton("NO", null);
  				dialog.show();
  									

  			}
  			
  			
  		});

  		 // Azione tasto conferma: salva la firma e chiude
  		 conferma.setOnClickListener(new View.OnClickListener(){
  			
  			@Override
  			public void onClick(View v) {
  				
  				String path = "";
				String errore = "";
				
				try
				{
					//svuoto nome file Sprix
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 2948, 0, 0, 0, "");
					
					// The pdf takes the jpg's name, which the readers of the pair rely on
					// (".jpg" replaced by ".pdf").
					if (msincronizza) {
						String nomeFirma = getNomeFile("jpg");
						// The PDF copy is made before the drawing is saved; if getNomeFile threw,
						// neither happens.
						copyFileDocumento(nomeFirma.replace(".jpg", ".pdf"));
				        path =  mDrawLayout.save(nomeFirma, msincronizza);
					}
					else {
						path =  mDrawLayout.save(getNomeFile("jpg"), msincronizza);
						MxRuntime.getRuntime().setVarStruSprixString(lpm, 2948, 0, 0, 0, path);
					}
					
					
					
				} catch(Exception e) {	
					// The toString fallback means a failure always yields non-empty error text,
					// which callEventoGetSign tells apart from success by comparing against "".
					errore = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
				}
				
				// Runs on both success and failure; when an exception occurs before save returns,
				// path is still "".
				callEventoGetSign(errore, path);		
				
				finish();

			}
  			
  			
  		});

  		 
  		  
  		return true;
      }
      
      //Effettua la copia del documento pdf da firmare con la firma a fianco e con il nome della loro classe
      private void copyFileDocumento(String nomeDoc) {
    	  
    	  // The copy goes into the current app's signature-documents directory, reading from the
    	  // PDF path received in the Intent.
    	  String path = MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath() + File.separator + nomeDoc;
    	  //Copio documento da firmare con firma
    	  GlobalUtils.copyFile(mdocpdf, path);
    	  
      }
      
      //salva in un file il nome sprix per associarlo alla firma
      private void saveFileNomeSprix(String nomeSprix, String nomeFile) throws Exception {
    	  
    	  JsonManager.writeSignNomeSprix(nomeSprix, nomeFile);
    	  
      }
      
      
	  //Torna il nome che andrà a fianco della firma se viene passata la classe documentale del documento
      private String getNomeFile(String estensione) {
    	  
    	  // Reads seven runtime structure fields into structValues, builds a cleaned base name and
    	  // a suffix, then probes the target directory for the first free counter value.
    	  MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();
    	  String suffisso = "";
    	  int cont = 1;
    	  
    	  MxRuntime instance = MxRuntime.getRuntime(); 
    	  
    	  // legge valori della struttura
    	  instance.getVarStruSprixString(lpm, 230, 0, 0, 0, structValues);
    	  instance.getVarStruSprixDouble(lpm, 231, 0, 0, 0, structValues);
    	  instance.getVarStruSprixDouble(lpm, 232, 0, 0, 0, structValues);
    	  instance.getVarStruSprixString(lpm, 233, 0, 0, 0, structValues);
    	  instance.getVarStruSprixString(lpm, 242, 0, 0, 0, structValues);
    	  instance.getVarStruSprixString(lpm, 2937, 0, 0, 0, structValues);
    	  instance.getVarStruSprixDouble(lpm, 2938, 0, 0, 0, structValues);
    	  
    	  String sigla  = structValues.getString(230, 0, 0, 0);
    	  // Numeric fields arrive as doubles and are truncated to int, so 42.9 becomes 42.
    	  int num 	    = (int) structValues.getDouble(232, 0, 0, 0);
    	  int serie     = (int) structValues.getDouble(231, 0, 0, 0);
    	  String data   = structValues.getString(233, 0, 0, 0);
    	  String cliente= structValues.getString(242, 0, 0, 0);
    	  int classe 	= (int) structValues.getDouble(2938, 0, 0, 0);
    	  
    	  String nomeFileSprix   = structValues.getString(2937, 0, 0, 0);
    	  String nomeFile = nomeFileSprix;
    	  // Spaces are removed before the empty check, so a name of only spaces becomes
    	  // "presavisione". The later removals strip "_" and characters not allowed in file names,
    	  // for example "Doc_1/A" becomes "Doc1A", so the first "_" in the final name always ends
    	  // the base part.
    	  nomeFile = nomeFile.replace(" ", "");
    	  if (nomeFile.compareTo("") == 0) nomeFile = "presavisione";
    	  nomeFile = nomeFile.replace("_", "");
    	  nomeFile = nomeFile.replace("/", "");
    	  nomeFile = nomeFile.replace("\\", "");
    	  nomeFile = nomeFile.replace(":", "");
    	  nomeFile = nomeFile.replace("*", "");
    	  nomeFile = nomeFile.replace("\"", "");
    	  nomeFile = nomeFile.replace("<", "");
    	  nomeFile = nomeFile.replace(">", "");
    	  nomeFile = nomeFile.replace("|", "");
    	  
    	  // The uncleaned name is kept with every backslash doubled (a\b becomes a\\b); this form
    	  // is what saveFileNomeSprix stores.
    	  nomeFileSprix = nomeFileSprix.replace("\\", "\\\\");
    	  
    	  //Effettuo i vari controlli su alcuni parametri da usare nel nome file
    	  String errore = controllaParametri(sigla, num, serie, data, classe, nomeFile);
    	  
    	  if (errore.compareTo("") != 0) {
    		  // The exception reaches the confirm handler's catch, whose message becomes the
    		  // reported error.
    		  throw new RuntimeException(errore);
    	  }
    	  
    	  
    	  if (msincronizza) {
    		  
    		  // With all document fields set, the suffix is built in a fixed order: classe 5,
    		  // sigla "FT", serie 1 and num 42 give "5_FT_1_42_" followed by the data, then "_"
    		  // and the cliente when one is present. Otherwise the suffix is the classe alone, and
    		  // outside sync mode it stays "".
    		  if (associaFileaDocumento(sigla, num, serie, data)) {
    	    	  
    			  //attenzione all'ordine!!
    	    	  if (cliente.compareTo("") != 0) {
        	    	  suffisso = classe + "_" + sigla + "_" + serie + "_" + num + "_" + data + "_" + cliente;
    	    	  }
    	    	  else {
    	    		  suffisso = classe + "_" + sigla + "_" + serie + "_" + num + "_" + data;
    	    	  }
    	    	  
    	      }
    	      else {
    	    	  suffisso = "" + classe;
    	      }
    	     //Fine suffisso 
    	  }
    	  
    	  String nome;
    	  String path;
    	  
    	  // cont starts at 1 and rises until no file with that name exists; if "Doc_1_5.jpg"
    	  // exists, the next try is "Doc_2_5.jpg".
    	  nome = nomeFile + "_" +  cont + "_" + suffisso + "." + estensione;
    	  if (msincronizza) {
    		  
    		  path = MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath() + File.separator + nome;
    	      
    	  }
		  else {
			  path = MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + nome;
		  }
    	  
    	  while (new File(path).exists()) {
    		  
    		  cont = cont + 1;
    		  nome = nomeFile + "_" +  cont + "_" + suffisso + "." + estensione;
    		  
    		if (msincronizza) {
      		  
      		  path = MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath() + File.separator + nome;
      	      
      	    }
  		    else {
  			  path = MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + nome;
  		    }
    		  
    	  }
    	  
    	  try {
    		  // The mapping is stored under the name without its extension; a failure is only
    		  // logged, and the name is still returned.
    		  saveFileNomeSprix(nomeFileSprix, nome.replace("."+estensione, ""));
    	  }catch(Exception e) {
    		  Log.e(LOG_TAG, e.getMessage());
    	  }
    	  
    	  return nome;
    	  
      }
      
      /**
       * True only when sigla and data are non-empty and num and serie are both positive.
       */
      private boolean associaFileaDocumento(String sigla, int num, int serie, String data) {
    	  
    	  boolean associa = true;
    	  if (sigla.compareTo("") == 0) associa = false;
    	  else if (data.compareTo("") == 0) associa = false;
    	  else if (num <= 0) associa = false;
    	  else if (serie <= 0) associa = false;
    	  
    	  return associa;
    	  
      }
      
      private String controllaParametri(String sigla, int num, int serie, String data, int classe, String nomeFile) {
    	  
    	  // An empty cleaned name always fails. In sync mode the classe must also be non-zero, and
    	  // the data must be exactly 8 characters, but only when the document fields are complete.
    	  if (nomeFile.compareTo("") == 0) return "Nome file vuoto"; 
    	  
    	  if (msincronizza) {
        	  if (classe == 0) return "La classe del file non può essere 0";
        	  else if (associaFileaDocumento(sigla, num, serie, data) == true && data.length() != 8) return "Data documento non valida (aaaaMMgg)";  	  
    	  }
    	  
    	  return "";
    	  
      }
      
      
      private void callEventoGetSign(String errore, String percorso) {
      
          MxRuntime instance = MxRuntime.getRuntime(); 
          
          // Variable 2936 receives the error text, or "" on success, before ON_GETSIGN fires, so
          // the event handler can read the outcome from it.
          if (errore.compareTo("") != 0) instance.setVarStruSprixString(lpm, 2936, 0, 0, 0, errore);
          else instance.setVarStruSprixString(lpm, 2936, 0, 0, 0, "");
          
          instance.eseguiEventoSprixCollage("ON_GETSIGN", "", 0, false, true, false);
    	  
      }
}
