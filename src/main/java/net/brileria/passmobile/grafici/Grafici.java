/*
 * Builds chart data for a local HTML chart page and shows that page in a WebView. inizializza
 * reads chart, series, value and colour-range settings from the runtime's structured values into a
 * list of Grafico objects, checking each string against a maximum length. apriGrafici then
 * refreshes the local chart folder from the app's assets, has creaJson write the list as a
 * JavaScript variable in a data file, and loads the page into a new WebView added to the given
 * container. The single shared instance keeps the list, the runtime handle ids and the last
 * container between calls, so refreshForm can rebuild the view after new data is loaded.
 */
package net.brileria.passmobile.grafici;

import android.content.res.AssetManager;
import android.text.format.DateUtils;
import android.util.JsonWriter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.Handle;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

/**
 * One instance is shared through getInstance, and the package-private constructor keeps code
 * outside this package from creating others.
 */
public class Grafici
{
	/**
	 * Instance of the singleton Grafici.
	 */
	public static Grafici instance;

	public static int INDICE_SPRIX_ORDINAMENTO_HOME = 255;
	
	/**
	 * Unit codes for the layout JSON; creaJsonLayout always writes the pixel one.
	 */
	public static String GRF_UNITA_LAYOUT_PERCENTUALE = "%";
	public static String GRF_UNITA_LAYOUT_PIXEL = "px";
	
	public static String GRF_TIPOLAYOUT_FLUSSO = "Flusso";
	public static String GRF_TIPOLAYOUT_COLONNE = "Colonne";
	
	/**
	 * Chart type codes; inizializza compares a chart's type with GRF_TIPOGRAFICO_INDICATORE to
	 * decide where that chart's x and z values are read from.
	 */
	public static String GRF_TIPOGRAFICO_TORTA = "T";
	public static String GRF_TIPOGRAFICO_INDICATORE = "I";
	public static String GRF_TIPOGRAFICO_BARRE = "B";
	public static String GRF_TIPOGRAFICO_LINEE = "L";
	public static String GRF_TIPOGRAFICO_BARREORIZZ = "Bo";
	public static String GRF_TIPOGRAFICO_PUNTI = "P";
	public static String GRF_TIPOGRAFICO_INDVERTICALE = "V";
	public static String GRF_TIPOGRAFICO_INDORIZZONTALE = "O";
	
	public static String GRF_NOMEGRAFICO_TORTA = "Torta";
	public static String GRF_NOMEGRAFICO_INDICATORE = "Indicatore";
	public static String GRF_NOMEGRAFICO_BARRE = "Barre";
	public static String GRF_NOMEGRAFICO_LINEE= "Linee";
	public static String GRF_NOMEGRAFICO_BARREORIZZ = "Barre orizzontali";
	public static String GRF_NOMEGRAFICO_PUNTI = "Punti";
	public static String GRF_NOMEGRAFICO_INDVERTICALE = "Indicatore verticale";
	public static String GRF_NOMEGRAFICO_GEOMAPPA = "Geomappa";
	public static String GRF_NOMEGRAFICO_INDORIZZONTALE = "Indicatore orizzontale";
	
	public static String GRF_TIPORAGGRBARRE_NORM = "adiacenti";
	public static String GRF_TIPORAGGRBARRE_PILA = "pila";
	
	public static String GRF_COLORE_NERO = "Nero";
	public static String GRF_COLORE_BIANCO = "Bianco";
	public static String GRF_COLORE_ROSSO = "Rosso";
	public static String GRF_COLORE_VERDE = "Verde";
	public static String GRF_COLORE_GIALLO = "Giallo";
	public static String GRF_COLORE_BLU = "Blu";
	public static String GRF_COLORE_GRIGIO = "Grigio";
	public static String GRF_COLORE_MARRONE = "Marrone";
	public static String GRF_COLORE_AZZURRO = "Azzurro";
	public static String GRF_COLORE_FUCSIA = "Fucsia";
	public static String GRF_COLORE_ROSA = "Rosa";
	public static String GRF_COLORE_VIOLA = "Viola";
	public static String GRF_COLORE_ARANCIO = "Arancio";
	public static String GRF_COLORE_ARGENTO = "Argento";
	public static String GRF_COLORE_SALMONE = "Salmone";
	
	/**
	 * Upper bounds of the chart and series loops in inizializza: at most 20 charts, each with at
	 * most 50 series.
	 */
	public static int GRF_MAX_SPRIX_GRAFICI = 20;
	public static int GRF_MAX_SPRIX_SERIE = 50;
	
	/**
	 * Maximum string lengths enforced through controllaLunghezzaStringa; a string of exactly the
	 * maximum length passes.
	 */
	public static int GRF_MAXLEN_NOMECODICE = 16;
	public static int GRF_MAXLEN_DESCRIZIONE = 36;
	public static int GRF_MAXLEN_SIGLAZ = 10;
	public static int GRF_MAXLEN_NOMEAZ = 32;
	public static int GRF_MAXLEN_DATAORA = 25;
	public static int GRF_MAXLEN_TIPOLAYOUT = 16;
	public static int GRF_MAXLEN_UNITAMIS = 8;
	public static int GRF_MAXLEN_NOMEDESCR = 128;
	public static int GRF_MAXLEN_TIPOGRAF = 16;
	public static int GRF_MAXLEN_SIMBOLOVAL = 32;
	public static int GRF_MAXLEN_TIPORAGGR = 16;
	public static int GRF_MAXLEN_ANIMAZ = 16;
	public static int GRF_MAXLEN_COLORE = 16;
	
	/**
	 * Charts built by the last inizializza, in slot order; creaJson writes them in this order.
	 */
	private ArrayList<Grafico> mListaGrafici = new ArrayList<Grafico>();
	 /**
	  * WebView created by the last apriGrafici call and the container it was added to; both are
	  * kept so isRefreshForm and refreshForm can find them later.
	  */
	 private WebView webView ;
	 private ViewGroup mcenterFormLayout;
	
	/**
	 * Returns the single instance of Grafici.
	 */
	public static Grafici getInstance()
	{
		// The instance is created lazily on the first call and reused afterwards, so the folder
		// paths in the field initializers are computed once, from the channel root directory at
		// that moment.
		if (instance == null)
		{
			instance = new Grafici();
		}
		return instance;
	}
	
	Grafici()
	{
	}
	
	/**
	 * Throws a RuntimeException naming the string, its length and the limit when the string is
	 * longer than lunghezza; for example a 17-character layout type fails against
	 * GRF_MAXLEN_TIPOLAYOUT of 16. A null string fails with a NullPointerException instead.
	 */
	public void controllaLunghezzaStringa(String stringa, int lunghezza)
	{
		if (stringa.length() > lunghezza)
		{
			throw new RuntimeException("'" + stringa + "' di lunghezza eccessiva : " + stringa.length() + ". Lunghezza massima: " + lunghezza + ")");			
		}
	}
	
	/**
	 * Empties every chart's series before dropping the charts; the handle ids are left untouched.
	 */
	public void clear()
	{
		for(Grafico graf : mListaGrafici)
		{
			graf.clear();
		}
		mListaGrafici.clear();
	}
	
	
	/**
	 * Values from the last inizializza: the first two parameters become the JSON Nome and
	 * Descrizione, and the handle ids are what destroyHandleGrafico and clearDestroy remove.
	 */
	private String userIdSprix = "";
	private int _handleId = 0;
	private int _handledIdForm = 0;
	private String nomeGrafico = "";
	
	/**
	 * Layout column count and type as read in inizializza, forced to one column on small screens;
	 * creaJsonLayout writes them out.
	 */
	private int _COLONNELAYOUT = 0;
	private String _TIPOLAYOUT = "";
	
	/**
	 * Chart folder under the channel root, its data subfolder, and the generated data file inside
	 * that subfolder.
	 */
	private String mDirChart = MSxChannel.getInstance()._rootDirPath + File.separator + "mxchart_html" ;
	private String mDirFile = mDirChart+ File.separator + "data";
	private String mUrlFile = mDirFile + File.separator +"mxchartsdata.js";
	
	public int getHandleId()
	{
		return _handleId;
	}
	
	/**
	 * Removes the runtime handle recorded by inizializza, if it still exists, and zeros the id so
	 * a second call finds nothing to remove.
	 */
	public void destroyHandleGrafico()
	{
		Handle handle = MxRuntime.getRuntime().getHandleById(_handleId);
		if (handle != null)
		{
			MxRuntime.getRuntime().removeHandle(handle);
		}
		_handleId = 0;
	}
	
	/**
	 * Works like clear, but also releases the chart handle and the form handle stored by
	 * apriGrafici, then resets both ids.
	 */
	public void clearDestroy()
	{
		for(Grafico graf : mListaGrafici)
		{
			graf.clear();
		}
		mListaGrafici.clear();
		destroyHandleGrafico();
		Handle handle = MxRuntime.getRuntime().getHandleById(_handledIdForm);
		if (handle != null)
		{
			MxRuntime.getRuntime().removeHandle(handle);
		}
		_handleId = 0;
		_handledIdForm = 0;
	}
	
	/**
	 * Writes the current chart list to mUrlFile. The data folder must already exist, because
	 * FileOutputStream does not create parent directories; any files already in it are deleted
	 * first. The JSON root holds the name, description, upper-case company code, company name, a
	 * timestamp, the layout object, the chart count and the chart array. The file is then read
	 * back and rewritten as a JavaScript statement that assigns the object to the global
	 * mxchartsdata.
	 */
	public void creaJson() throws IOException {

		File graficCacheDir = new File(mDirFile);
		if (graficCacheDir.exists())
			MFileHandler.deleteFilesInDirectory(graficCacheDir, true);
		MSxInstallation.Azienda azienda = AppManager.getInstance().getAzienda();
		OutputStream out = new FileOutputStream(mUrlFile);
		try {
		OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
		
		JsonWriter writer = new JsonWriter(outSW);

		writer.beginObject();
		writer.name("Nome").value(userIdSprix);
		writer.name("Descrizione").value(nomeGrafico);
		writer.name("CodiceAzienda").value(azienda.getNome().toUpperCase());
		writer.name("NomeAzienda").value(azienda.getRagioneSociale());
		// Timestamp is day first with a two-digit year, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		writer.name("DataOra").value(sdf.format(new Date()));
		
		writer.name("Layout");
		creaJsonLayout(writer); 
		
		writer.name("NumeroGrafici").value(mListaGrafici.size());
		writer.name("Grafici");
		
		writer.beginArray();
		for(Grafico graf : mListaGrafici)
		{
			graf.getJson(writer);
		}
		writer.endArray();

		writer.endObject();

		// Closing the JsonWriter flushes and closes the writer and stream beneath it; the finally
		// block still closes the stream if writing fails midway.
		writer.close();
		} finally {
			out.close();
		}
		
		///Scrittura nel file JS
		String stringa_js = GlobalUtils.readFromFile(GuiHandler.getInstance().getCurrentActivity(), mUrlFile);
		// Wrapping turns {...} into var mxchartsdata = {...}; so the file becomes a script rather
		// than plain JSON.
		stringa_js = "var mxchartsdata = " + stringa_js +";";
		GlobalUtils.writeToFile(stringa_js, GuiHandler.getInstance().getCurrentActivity(), mUrlFile);
	}
	
	/**
	 * Only the layout type and column count vary; unit, aspect ratio and the two scaling limits
	 * are fixed at pixel, 100, 0 and 0.
	 */
	private void creaJsonLayout( JsonWriter writer) throws IOException
	{
		writer.beginObject();
		writer.name("Tipo").value(_TIPOLAYOUT);
		writer.name("UnitaDiMisura").value(GRF_UNITA_LAYOUT_PIXEL);
		writer.name("RapportoDiForma").value(100);
    	writer.name("MinimaRiduzione").value(0);
    	writer.name("MassimoAumento").value(0);
    	writer.name("Colonne").value(_COLONNELAYOUT);
    	writer.endObject();
	}
	
	/**
	 * Rebuilds the chart list from the runtime values, which are addressed with 1-based indexes.
	 * Chart slot g (0 to 19) exists only when the string at (2162, 1, 1, g+1) is non-empty. Series
	 * slot s exists only when (2162, 1, s+1, g+1) is non-empty. Value v exists when (2162, v+1,
	 * s+1, g+1) is non-empty, and that string becomes the value's label.
	 */
	public void inizializza(Handle handle, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) throws RuntimeException
	{
		this.userIdSprix = parValues.getString(0);
		this.nomeGrafico = parValues.getString(1);
		this._handleId = handle._id;
		long lpm = handle._hModule;
		
		String stringa = "";
		// Old charts are discarded before parsing, so an over-long string later on aborts with a
		// RuntimeException and leaves only the charts parsed up to that point.
		clear();
		double valore;
		
		//dati layout
		this._COLONNELAYOUT = (int) structValues.getDouble(2169, 0, 0, 0);
		this._TIPOLAYOUT = structValues.getString(2175, 0, 0, 0);
		
		//su schermi piccoli si usa sempre il layout a una colonna
		boolean isSmartphone = GlobalUtils.isScreenSizeSmall();
		
		if(isSmartphone)
		{
			this._COLONNELAYOUT = 1;
			this._TIPOLAYOUT = Grafici.GRF_TIPOLAYOUT_COLONNE;
		}
		    	
		// Checked after the small-screen override, so on small screens the Colonne constant is the
		// value that gets validated.
		controllaLunghezzaStringa(this._TIPOLAYOUT, GRF_MAXLEN_TIPOLAYOUT);
	
		// An empty slot is skipped rather than ending the loop, so later slots can still produce
		// charts, and list positions need not match slot numbers.
		for (int g = 0; g < GRF_MAX_SPRIX_GRAFICI; g++)
		{
			stringa = structValues.getString(2162, 1, 1, g+1);
			controllaLunghezzaStringa(stringa, GRF_MAXLEN_NOMEDESCR);
			if (stringa.compareTo("") != 0)
			{
				Grafico grafico = new Grafico();
				
				stringa = structValues.getString(2158, g+1, 0, 0);
				controllaLunghezzaStringa(stringa, GRF_MAXLEN_TIPOGRAF);
				grafico.setTipo(stringa);
				
				stringa = structValues.getString(2157, g+1, 0, 0);
				controllaLunghezzaStringa(stringa, GRF_MAXLEN_NOMEDESCR);
				grafico.setNome(stringa);
				
				valore = structValues.getDouble(2170, g+1, 0, 0);
				grafico.setValoreMinimoSerie(valore);
				valore = structValues.getDouble(2159, g+1, 0, 0);
				grafico.setValoreMassimoSerie(valore);
				
				stringa = structValues.getString(2172, g+1, 0, 0);
				controllaLunghezzaStringa(stringa, GRF_MAXLEN_SIMBOLOVAL);
				grafico.setSimboloValoriGrafici(stringa);
				
				stringa = structValues.getString(2173, g+1, 0, 0);
				controllaLunghezzaStringa(stringa, GRF_MAXLEN_TIPORAGGR);
				grafico.setRaggruppamento(stringa);
				
				stringa = structValues.getString(2174, g+1, 0, 0);
				controllaLunghezzaStringa(stringa, GRF_MAXLEN_ANIMAZ);
				grafico.setAnimazione(stringa);
				
				valore = structValues.getDouble(2180, g+1, 0, 0);
				grafico.setDecimali(valore);
				
				for (int s = 0; s < GRF_MAX_SPRIX_SERIE; s++)
				{
					stringa = structValues.getString(2162, 1, s+1, g+1);
					controllaLunghezzaStringa(stringa, GRF_MAXLEN_NOMEDESCR);
					if (stringa.compareTo("") != 0)
					{
						Serie serie = new Serie();
						
						stringa = structValues.getString(2160, s+1, g+1, 0);
						controllaLunghezzaStringa(stringa, GRF_MAXLEN_NOMEDESCR);
						serie.setNome(stringa);
						
						stringa = structValues.getString(2161, s+1, g+1, 0);
						controllaLunghezzaStringa(stringa, GRF_MAXLEN_COLORE);
						serie.setColore(stringa);
						
						// The value loop runs up to the first-dimension size that the runtime
						// reports for 2162 in this module, not up to a fixed bound.
						int maxv = MxRuntime.getRuntime().getMaxDim1VarSys(lpm, 2162);
						for (int v = 0; v < maxv; v++)
						{
							stringa = structValues.getString(2162, v+1, s+1, g+1);
							controllaLunghezzaStringa(stringa, GRF_MAXLEN_NOMEDESCR);
							if (stringa.compareTo("") != 0)
							{
								ValoreSerie valoreSerie = new ValoreSerie(stringa);
								
								stringa = structValues.getString(2163, v+1, s+1, g+1);
								controllaLunghezzaStringa(stringa, GRF_MAXLEN_COLORE);
								valoreSerie.setColore(stringa);
								double flVal = structValues.getDouble(2164, v+1, s+1, g+1);
								
								double flValx, flValz;
								// Indicator charts take x and z from element 1 for every value of
								// the series, while other types read the element matching v.
								// Either way a value is read only while v is below that array's
								// first dimension, or when v is 0; past that it is 0. For example,
								// with a dimension of 3, v = 0, 1 and 2 are read and v = 3 gets 0.
								if (grafico.getTipo().compareTo(Grafici.GRF_TIPOGRAFICO_INDICATORE) == 0)
								{
									int maxvx = MxRuntime.getRuntime().getMaxDim1VarSys(lpm, 2165);
									if (v < maxvx || v == 0)
										flValx = structValues.getDouble(2165, 1, s+1, g+1);
									else
										flValx = 0d;
									
									int maxvz = MxRuntime.getRuntime().getMaxDim1VarSys(lpm, 2166);
									if (v < maxvz || v == 0)
										flValz = structValues.getDouble(2166, 1, s+1, g+1);
									else
										flValz = 0d;
								}
								else
								{
									int maxvx = MxRuntime.getRuntime().getMaxDim1VarSys(lpm, 2167);
									if (v < maxvx || v == 0)
										flValx = structValues.getDouble(2167, v+1, s+1, g+1);
									else
										flValx = 0d;
									
									int maxvz = MxRuntime.getRuntime().getMaxDim1VarSys(lpm, 2168);
									if (v < maxvz || v == 0)
										flValz = structValues.getDouble(2168, v+1, s+1, g+1);
									else
										flValz = 0d;
									
								}
								// Arguments go in the order x value, main value from 2164, z
								// value.
								valoreSerie.setValori(flValx, flVal, flValz);
								serie.addValore(valoreSerie);
							}
						}
						
						// Colour ranges: each non-empty colour at (2176, i+1, s+1, g+1) gives a
						// range that starts at the 2177 value and ends at the 2178 value, or at 0
						// once i passes the first dimension of 2178. Unlike the value loop, there
						// is no exception here for the first element.
						maxv = MxRuntime.getRuntime().getMaxDim1VarSys(lpm, 2176);
						for (int i = 0; i < maxv; i++)
						{
							String colore = structValues.getString(2176, i+1, s+1, g+1);
							controllaLunghezzaStringa(colore, GRF_MAXLEN_COLORE);
							if (colore.compareTo("") != 0)
							{
								double flVal = structValues.getDouble(2177, i+1, s+1, g+1);
								
								int maxvx = MxRuntime.getRuntime().getMaxDim1VarSys(lpm, 2178);
								double flValx;
								if (i < maxvx)
									flValx = structValues.getDouble(2178, i+1, s+1, g+1);
								else
									flValx = 0d;
							
								IntervalloColore intervalloColore = new IntervalloColore(flVal, flValx, colore);
								serie.addIntervalloColore(intervalloColore);
							}	
						}
						
						
						grafico.addSerie(serie);
					}
				}
				
				// The chart is added only after all its series, so only fully parsed charts enter
				// the list.
				mListaGrafici.add(grafico);	
			}
		}
	}
	
	
	public WebView getWebview() {
		return this.webView;
	}
	/**
	 * Return true if is opened a chart to refresh
	 */
	public boolean isRefreshForm() {
		// True only while the WebView from apriGrafici is still a child of the remembered
		// container; false before any apriGrafici call.
		return (mcenterFormLayout != null && mcenterFormLayout.indexOfChild(webView) != -1);
	}
	
    /**
     * Recursively deletes the entries under dir that were last modified more than numDays days
     * ago, and returns how many deletions succeeded. Subdirectories are processed first so they
     * can already be empty when their own age is tested. numDays * DAY_IN_MILLIS is long
     * arithmetic; for example, 7 days puts the cutoff 604800000 ms before now. Any exception ends
     * the scan, and the count so far is returned.
     */
    int clearCacheFolder(final File dir, final int numDays) {

        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory())
        {
            try
            {
                for (File child:dir.listFiles())
                {

                    //first delete subdirectories recursively
                    if (child.isDirectory())
                    {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS)
                    {
                        if (child.delete())
                        {
                            deletedFiles++;
                        }
                    }
                }
            }
            catch(Exception e)
            {
            }
        }
        return deletedFiles;
    }

	
	/**
	 * Refresh only the chart
	 */
	public void refreshForm() {
		// Removes the old WebView and rebuilds the chart view in the same container with the
		// stored form handle. apriGrafici writes the data file from the current chart list, so new
		// data appears only after inizializza has run again. An IOException leaves the container
		// without a chart.
		if (mcenterFormLayout != null) {
			mcenterFormLayout.removeView(webView);
			try {
				apriGrafici(false, "", false, _handledIdForm, mcenterFormLayout);
			} catch (IOException e) {
				
			}
		}			
	}
	
	/**
	 * Steps run in this order: clear the previous WebView's state, remember the container and form
	 * handle for refreshForm, delete the top-level entries of the chart folder, copy the
	 * mxchart_html assets over it, write the data file, then create the WebView and load the page.
	 * creaJson must run after the copy, because it writes into the data folder.
	 */
	public void apriGrafici(boolean isTest, String titoloFinestra, boolean isfirstForm, int handleIdForm, final ViewGroup centerFormLayout) throws IOException
	{
		if (webView != null) {
			webView.clearHistory();
			webView.clearFormData();
			webView.clearCache(true);
		}
		mcenterFormLayout = centerFormLayout;
		_handledIdForm = handleIdForm;
		
		File f = new File(mDirChart);
		try {
			if (f.exists()) {
				File dir = new File(mDirChart);
				if (dir.isDirectory()) 
				{
				    String[] children = dir.list();
				    for (int i = 0; i < children.length; i++) 
				    {
				        // File.delete removes only files and empty directories, so a non-empty
				        // subfolder stays in place, and the copy below overwrites any files with
				        // the same names.
				        new File(dir, children[i]).delete();
				    }
				}
			}
			copyDirorfileFromAssetManager("mxchart_html", mDirChart);
			
			
			creaJson();
			
			// A new WebView is created on each call; the previous one is only cleared above, not
			// reused.
			webView = new WebView(GuiHandler.getInstance().getCurrentActivity());
			// File access lets the page and its files load from the local chart folder.
			webView.getSettings().setAllowFileAccess(true);
			mcenterFormLayout.addView(webView);
			FrameLayout.LayoutParams lpw = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(lpw);
			webView.setVisibility(View.VISIBLE);
			// enable JavaScript
			webView.getSettings().setJavaScriptEnabled(true);
			// The Chrome client passes JavaScript alerts on to the default handling.
			webView.setWebChromeClient(new WebChromeClient(){
			       @Override
			       public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			                 return super.onJsAlert(view, url, message, result);
			       }
			      });
			webView.loadUrl("file:///"+ mDirChart+ File.separator +"mxchart.html");
			
			
			// Returning false keeps navigation inside this WebView; onPageFinished does nothing.
			webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
				}
				});
		} catch (Exception e) {
			throw e;
		}
		return;
	}
	
	/**
	 * Recursively copies an asset folder to a destination path, creating directories as needed,
	 * and returns the destination path. AssetManager.list returns no entries for a file, so an
	 * entry whose listing is empty is copied as a file and any other entry is descended into. An
	 * empty asset directory also lists nothing, so it is handled as a file too.
	 */
	public String copyDirorfileFromAssetManager(String arg_assetDir, String arg_destinationDir) throws IOException {
	    String dest_dir_path = arg_destinationDir;
	    File dest_dir = new File(dest_dir_path);
	    createDir(dest_dir);  //create the destination directory

	    AssetManager asset_manager = GuiHandler.getInstance().getCurrentActivity().getApplicationContext().getAssets();
	    String[] files = asset_manager.list(arg_assetDir);

	    for(int i=0; i<files.length; i++) {

	        String abs_asset_file_path = addTrailingSlash(arg_assetDir) + files[i]; 
	        String[] sub_files = asset_manager.list(abs_asset_file_path);

	        if(sub_files.length == 0) {

	            //If it's a file, it won't have any assets "inside" it.
	            String dest_file_path = addTrailingSlash(dest_dir_path) + files[i];
	            copyAssetFile(abs_asset_file_path, dest_file_path);

	        } else {

	            //If it's a subdirectory, it will have AT LEAST one file "inside" it.  
	            //This will result in successive calls until a file (with no sub files) is found.
	            copyDirorfileFromAssetManager(abs_asset_file_path, addTrailingSlash(arg_destinationDir) + files[i]);
	        }
	    }

	    return dest_dir_path;  //return the created destination directory path
	}

	
	/**
	 * Copies one asset to a file through a 1 KB buffer, replacing any existing file. Both streams
	 * are closed even if copying fails, the output stream first.
	 */
	public void copyAssetFile(String assetFilePath, String destinationFilePath) throws IOException {

	    InputStream in = GuiHandler.getInstance().getCurrentActivity().getApplicationContext().getAssets().open(assetFilePath);
	    try {
	        OutputStream out = new FileOutputStream(destinationFilePath);
	        try {
	            byte[] buf = new byte[1024];
	            int len;
	            while((len = in.read(buf)) > 0){
	                out.write(buf, 0, len);
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}
	
	/*
	Given a path string, returns a string with a trailing slash ('/').
	eg: 
		arg: "path/to/dir" --> res: "path/to/dir/"
		arg: "/root/dir" --> res: "/root/dir/"
	If a trailing slash already exists, we simply return the same string.
	*/
		public String addTrailingSlash(String path) {
			// path must be non-empty, because charAt(length - 1) throws on an empty string.
			if(path.charAt(path.length()-1) != '/') path += "/";
	    	return path;
	}

	/*
	Given a path string, returns a string with a leading slash ('/').
	eg: 
		arg: "path/to/dir" --> res: "/path/to/dir"
		arg: "root/dir/" --> res: "/root/dir/"
	If a leading slash already exists, we simply return the same string.
	*/
	
		public String addLeadingSlash(String path) {
			// The same precondition applies: an empty path makes charAt(0) throw.
			if(path.charAt(0) != '/') path = "/" + path;
	    	return path;
	}
	
	/*
	Create a directory corresponding to the passed directory file
	*/
	
		public void createDir(File dir) throws IOException {
	    	// Succeeds only when dir ends up as a directory. An existing directory is accepted as
	    	// it is, and an existing file causes an IOException. Otherwise mkdirs creates any
	    	// missing parents, and isDirectory confirms the result.
	    	if (dir.exists()) {
	    		if (!dir.isDirectory()) {
	    			throw new IOException("Can't create directory, a file is in the way");
	    		}
	    	} else {
	    		dir.mkdirs();
	    		if (!dir.isDirectory()) {
	    			throw new IOException("Unable to create directory");
	    		}
	    	}
	}

}
