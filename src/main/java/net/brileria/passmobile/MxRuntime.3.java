package net.brileria.passmobile;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import net.brileria.passmobile.grafici.Grafici;
import net.brileria.passmobile.gui.WFormView;
import net.brileria.passmobile.net.MSxChannel;

import org.json.JSONObject;

/**
 * Wraps a native runtime handle and routes Sprix system calls back to Java. Sprix and collage
 * modules are tracked both as native handles and as Module records.
 */
public class MxRuntime
{
	private long _nativeHandle;
	
	/**
	 * Modulo principale SPRIX.
	 */
	private long _nativeSprixHandle;
	
	private Module _sprix;
	
	private MxRuntimeNative _native = new MxRuntimeNative();
	
	/**
	 * Holds boxed Long handles in the order the collages were added, index-aligned with _collages.
	 * getLpmCollageControlloAppMobile casts entries back to Long.
	 */
	private ArrayList _nativeCollageHandles = new ArrayList();
	
	/**
	 * Moduli collage caricati.
	 */
	private ArrayList<Module> _collages = new ArrayList<Module>();
	
	private boolean _isLogEnabled = false;
	
	/**
	 * Modulo Sprix o collage del quale si sta eseguendo l'etichetta corrente.
	 */
	private long _currentModule = 0;
	
	/**
	 * Modulo Sprix o Collage correntemente in esecuzione.
	 */
	private long _currentInstructionModule = 0;
	
	/**
	 * Etichetta Sprix corrente.
	 */
	private String _currentLabel = "";
	
	private boolean _isSprixInterrupted = false;
	
	private WFormView _formPreEvent = null;
	
	/**
	 * Esegue la funzione di sistema Sprix indicata dall'identificativo dell'istruzione.
	 * 
	 * @throws RuntimeException Se la funzione non è implementata.
	 */
	public void eseguiFunzioneOS(long lpm, int iIDstrSprix, long llpSValPar, int iNumParametri)
	{
		if ( _isLogEnabled )
		{
			Log.e("MxRuntime", "Istruzione = " + iIDstrSprix + ", Modulo in uso = " + lpm + " (Collage: " + isHModuleCollage(lpm) + ")");
		}
		
		// Records which module issued the call while the handler runs. The finally block resets it
		// to 0 after a normal return and after an exception, so outside a dispatch it is always 0.
		_currentInstructionModule = lpm;
		
		try
		{
			switch ( iIDstrSprix )
			{
				case 7:
					eseguiBEEP(lpm, llpSValPar, iNumParametri);
					break;
				case 48:
					eseguiPRINT(lpm, llpSValPar, iNumParametri);
					break;
				case 63:
					eseguiVIMSG(lpm, llpSValPar, iNumParametri);
					break;
				case 231:
					eseguiVISUALIZZAFILE(lpm, llpSValPar, iNumParametri);
					break;
				case 236:
					eseguiWCREATEFORM(lpm, llpSValPar, iNumParametri);
					break;
				case 237:
					eseguiWSHOWFORM(lpm, llpSValPar, iNumParametri);
					break;
				case 238:
					eseguiWCREATEINPUT(lpm, llpSValPar, iNumParametri);
					break;
				case 239:
					eseguiWCREATELIST(lpm, llpSValPar, iNumParametri);
					break;
				case 244:
					eseguiWGET(lpm, llpSValPar, iNumParametri);
					break;
				case 245:
					eseguiWSET(lpm, llpSValPar, iNumParametri);
					break;
				// Recognised id with no effect on this platform. It must stay listed so the
				// default branch does not throw for it.
				case 246:
					// Nessuna azione
					break;
				case 247:
					eseguiWCALL(lpm, llpSValPar, iNumParametri);
					break;
				case 256:
					eseguiITERARC(lpm, llpSValPar, iNumParametri);
					break;
				case 269:
					eseguiWCREATEDIALOG(lpm, llpSValPar, iNumParametri);
					break;
				case 270:
					eseguiWSHOWDIALOG(lpm, llpSValPar, iNumParametri);
					break;
				case 271:
					eseguiWGETOID(lpm, llpSValPar, iNumParametri);
					break;
				case 273:
					eseguiSRVSYNCDOC(lpm, llpSValPar, iNumParametri);
					break;
				case 281:
					eseguiSRVCALL(lpm, llpSValPar, iNumParametri);
					break;
				case 286:
					eseguiGEOMAPPA(lpm, llpSValPar, iNumParametri);
					break;
				case 288:
					eseguiACQUISISCIFILE(lpm, llpSValPar, iNumParametri);
					break;
				case 292:
					eseguiGRAFICI(lpm, llpSValPar, iNumParametri);
					break;
				case 370:
					eseguiWPRTFORMOPT(lpm, llpSValPar, iNumParametri);
					break;
				case 377:
					eseguiGETSIGN(lpm, llpSValPar, iNumParametri);
					break;
				// Any id not listed here fails the Sprix instruction with a RuntimeException
				// carrying the id.
				default:
					throw new RuntimeException("funzione non implementata: id=" + iIDstrSprix);
			}
		}
		finally
		{
			_currentInstructionModule = 0;
		}
	}
	
	public void init(int versionePassmobile, int pxpver)
	{
		_nativeHandle = _native.init(versionePassmobile, pxpver);
		// The runtime is registered before the handle is checked, and the ABI is logged even when
		// init fails.
		_native.setRuntime(this);
		
		Log.e("MxRuntime", "ABI = " + _native.getABI());
		
		// A zero handle means the native init failed. Every later native call passes
		// _nativeHandle, so nothing else may run after this throws.
		if ( _nativeHandle == 0 )
		{
			throw new RuntimeException("("+_nativeHandle+") " + getErroreStringa());
		}
	}
	
	public void setLivelloLicenzaApp(int iLivelloLicenzaApp)
	{
		_native.setLivelloLicenzaApp(_nativeHandle, iLivelloLicenzaApp);
	}
	
	/**
	 * Indica se devono essere gestiti solo i campi non vuoti.
	 */
	public void setGestioneSoloCampiNonVuoti(boolean b)
	{
		_native.setGestioneSoloCampiNonVuoti(b);
		
		Log.e("MxRuntime", "setGestioneSoloCampiNonVuoti: " + b);
	}
	
	/**
	 * 
	 * @param bEnableLog Se {@code true} attiva il log database oppure {@code false} per disabilitarne la scrittura.
	 */
	public void setDBLog(boolean bEnableLog)
	{
		int iRet = _native.setDBLog(_nativeHandle, bEnableLog);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	// Inizio implementazione per accesso alle variabili generali dell'azienda
	
	private JSONObject _jsonObjVarGenerali = null;
	
	public int getVarGeneraliGenAzLcart()
	{
		int genAzLcart = 0;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("az");
				if ( az != null )
				{
					// optInt yields 0 when the key is absent, so 0 means either missing or really
					// 0.
					genAzLcart = az.optInt("lcart");
				}
			}
		}

		return genAzLcart;
	}
	
	/**
	 * Restituisce l'id dell'utente del Passlogin.
	 */
	public int getIdUtenteVarGenerali()
	{
		int genUtente = 0;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						genUtente = utente.optInt("id");
					}
				}
			}
		}

		return genUtente;
	}
	
	/**
	 * Indica se l'utente corrente è amministratore con numero utente 1.
	 */
	public boolean isAmministratoreUno()
	{
		boolean isAdmin1 = false;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject log = gen.optJSONObject("login");
				if ( log != null )
				{
					boolean amministratore = log.optBoolean("amministratore");
					
					int nutente = 0;
					
					JSONObject utente = log.optJSONObject("utente");
					if ( utente != null )
					{
						nutente = utente.optInt("nutente");
					}

					// Both conditions are required. An administrator with nutente 2, or nutente 1
					// without the flag, gives false.
					if ( amministratore && nutente == 1 )
					{
						isAdmin1 = true;
					}
				}
			}
		}

		return isAdmin1;
	}
	
	/**
	 * Get della data ultima modifica password.
	 */
	public String getDataUltimaModificaPasswordVarGenerali()
	{
		String data = "";

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						data = utente.optString("dataultimamodificapassword");
					}
				}
			}
		}

		return data;
	}
	
	/**
	 * Get della data scadenza password fissa.
	 */
	public String getDataScadenzaPasswordFissaVarGenerali()
	{
		String data = "";

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						data = utente.optString("datascadenzapasswordfissa");
					}
				}
			}
		}

		return data;
	}
	
	/**
	 * Numero giorni scadenza password da ultima modifica; -1 se non disponibile.
	 */
	public int getggScadenzaPassworddaUltimaModifica()
	{
		// -1 only when gen, login or utente is missing. If utente exists but lacks the key, optInt
		// returns 0, not -1.
		int giorni = -1;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						giorni = utente.optInt("ggscadenzapassworddaultimamodifica");
					}
				}
			}
		}

		return giorni;
	}
	
	/**
	 * Giorni di preavviso prima della scadenza password; -1 se non disponibile.
	 */
	public int getggPreavvisoScadenzaPassword()
	{
		// Same rule as above: -1 only for a missing object, 0 for a missing key.
		int giorni = -1;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("login");
				if ( az != null )
				{
					JSONObject utente = az.optJSONObject("utente");
					if ( utente != null )
					{
						giorni = utente.optInt("ggpreavvisoscadenzapassword");
					}
				}
			}
		}

		return giorni;
	}
	
	public int getVarGeneraliGenAzLrart()
	{
		int genAzLrart = 0;

		if ( _jsonObjVarGenerali != null )
		{
			JSONObject gen = _jsonObjVarGenerali.optJSONObject("gen");
			if ( gen != null )
			{
				JSONObject az = gen.optJSONObject("az");
				if ( az != null )
				{
					genAzLrart = az.optInt("lrart");
				}
			}
		}

		return genAzLrart;
	}
	
	private void loadVarGenerali(String sPercorsoJsonVarGenerali)
	{
		// Carica il file JSON delle variabili generali.
		if ( new File(sPercorsoJsonVarGenerali).exists() )
		{
			// Cleared before parsing, so a read or parse error leaves null and every getter
			// returns its default. If the file does not exist, the previously loaded JSON is kept.
			_jsonObjVarGenerali = null;
			
			try
			{
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(sPercorsoJsonVarGenerali)));

				String jsonString = MSxChannel.getInstance().readInputStreamAsString(is, "utf-8", -1);

				is.close();
				
				_jsonObjVarGenerali = new JSONObject(jsonString);
			}
			catch ( Exception e )
			{
				Log.e("MxRuntime", "Errore caricamento json var generali: " + e.getMessage() + " " +sPercorsoJsonVarGenerali);
            }
		}
	}
	
	public void setVarGeneraliAzienda(String sStrData, String sPercorsoJsonVarGenerali)
	{
		// The native side is set first. If it fails, the exception skips the JSON reload and the
		// Java-side values stay as they were.
		int iRet = _native.setVarGeneraliAzienda(_nativeHandle, sStrData, sPercorsoJsonVarGenerali);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
		
		loadVarGenerali(sPercorsoJsonVarGenerali);
	}
	
	/**
	 * Indica al runtime i percorsi delle directory temporanee per app, database e sprix e la directory dei log.
	 */
	public void setTempDir(String sPercorsoTempAPP, String sPercorsoTempDB, String sPercorsoTempSPX, String sPercorsoLOG)
	{
		int iRet = _native.setTempDir(_nativeHandle, sPercorsoTempAPP, sPercorsoTempDB, sPercorsoTempSPX, sPercorsoLOG);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/*
	 * BEGIN - Gestione persistenza variabili Sprix
	 */
	
	/**
	 * Indica i percorsi persistenti ove salvare e leggere la variabili Sprix.
	 */
	public void setStorageDirs(String sPathStoragePersistent)
	{
		int iRet = _native.setStorageDirs(_nativeHandle, sPathStoragePersistent);

		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Salva le variabili Sprix nella memoria persistente.
	 */
	public void savePersistentStorage()
	{
		int iRet = _native.savePersistentStorage(_nativeHandle);

		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/*
	 * END - Gestione persistenza delle variabili Sprix
	 */
	
	/**
	 * Imposta il database da utilizzare.
	 */
	public void setDB(String sPercorsoDatabase, String sPercorsoDirLog, boolean bEnableLog)
	{
		int iRet = _native.setDB(_nativeHandle, sPercorsoDatabase, sPercorsoDirLog, bEnableLog);

		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Aggiunge un file MARC al database MARC.
	 * 
	 * @throws RuntimeException In caso di errore.
	 * 
	 * @see #creaArchiviMARC()
	 */
	public void addMARC(String sNomeArchivio, String sPercorsoFileMARC)
	{
		int iRet = _native.addMARC(_nativeHandle, sNomeArchivio, sPercorsoFileMARC);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Chiude l'aggiunta degli archivi MARC sul database.
	 * 
	 * @throws RuntimeException In caso di errore.
	 * 
	 * @see #creaArchiviMARC()
	 * @see #addMARC(String, String)
	 */
	public void finalizeMARC()
	{
		int iRet = _native.finalizeMARC(_nativeHandle);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}

	/**
	 * Crea gli archivi MARC non creati sul DB.
	 * 
	 * @throws RuntimeException In caso di errore.
	 * 
	 * @see #addMARC(String, String)
	 */
	public void creaArchiviMARC()
	{
		int iRet = _native.creaArchiviMARC(_nativeHandle);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Legge lo stato degli archivi MARC.
	 * 
	 * @throws RuntimeException In caso di errore.
	 */
	public void getStatusArchiviMARC(String sPercorsoJsonOutput)
	{
		int iRet = _native.getStatusArchiviMARC(_nativeHandle, sPercorsoJsonOutput);
		
		if ( iRet != 0 )
		{
			throw new RuntimeException("("+iRet+") " + getErroreStringa());
		}
	}
	
	public void setLog(boolean bEnableLog)
	{
		// The Java flag only gates the per-instruction log in eseguiFunzioneOS. Native logging is
		// switched separately.
		_isLogEnabled = bEnableLog;
		
		_native.setLog(bEnableLog);
	}
	
	
	/**
	 * Verifica se un codice articolo è valido, riportando l'errore in {@code error}.
	 */
	public boolean[] isCodiceArticoloValido(String sCodiceArticolo, StringBuilder sCodiceArticoloCercato, StringBuilder error)
	{
		boolean bRet[] = null;
		
		// The native reply encodes two 'S'/'N' flags followed by the searched code. For example,
		// "SNAB12" gives {true, false} and appends "AB12".
		String sRet = _native.isCodiceArticoloValido(_nativeHandle, sCodiceArticolo);
		
		// A blank reply means a native error, whose text is read from getErroreStringa. In that
		// case the method returns null and nothing is appended to sCodiceArticoloCercato.
		if ( sRet.trim().length() == 0 )
		{
			error.append(getErroreStringa());
		}
		else if ( sRet.length() < 2 )
		{
			error.append("Valore di ritorno non gestito");
		}
		else
		{

			bRet = new boolean[2];

			char ch;
			for ( int i = 0; i < 2; i++ )
			{
				ch = sRet.charAt(i);

				if ( ch == 'S' )
				{
					bRet[i] = true;
				}
				else
				{
					if ( ch == 'N' )
					{
						bRet[i] = false;
					}
					else
					{
						// Any character other than 'S' or 'N' in the first two positions returns
						// null. The caller must check for null, not only the error text.
						error.append("Valore di ritorno non gestito");

						return null;
					}
				}
			}

			// Appends without clearing, so the caller should pass an empty builder.
			sCodiceArticoloCercato.append(sRet.substring(2, sRet.length()));

			Log.e("MxRuntime", "isCodiceArticoloValido: '"+sCodiceArticolo+"' ("+sCodiceArticolo.length()+" car) -> '"+sCodiceArticoloCercato+"' ("+sCodiceArticoloCercato.length()+" car)");
		}
		
		return bRet;
	}
	
	/**
	 * Verifica se un codice articolo è valido.
	 * 
	 * @throws RuntimeException In caso di errore.
	 */
	private boolean[] isCodiceArticoloValido(String sCodiceArticolo, StringBuilder sCodiceArticoloCercato)
	{
		// Same parsing as the public variant, but every failure throws instead of filling an error
		// builder.
		boolean bRet[];
		
		String sRet = _native.isCodiceArticoloValido(_nativeHandle, sCodiceArticolo);
		
		if ( sRet.trim().length() == 0 )
		{
			throw new RuntimeException("('"+sRet+"') " + getErroreStringa());
		}
		else if ( sRet.length() < 2 )
		{
			throw new RuntimeException("('"+sRet+"') Valore di ritorno non gestito");
		}
		else
		{

			bRet = new boolean[2];

			char ch;
			for ( int i = 0; i < 2; i++ )
			{
				ch = sRet.charAt(i);

				if ( ch == 'S' )
				{
					bRet[i] = true;
				}
				else
				{
					if ( ch == 'N' )
					{
						bRet[i] = false;
					}
					else
					{
						throw new RuntimeException("('"+sRet+"') Valore di ritorno non gestito");
					}
				}
			}

			sCodiceArticoloCercato.append(sRet.substring(2, sRet.length()));
		}
		
		return bRet;
	}
	
	/**
	 * Controlla la struttura del codice articolo.
	 * 
	 * @param sCodiceArticolo Codice articolo da verificare
	 * @throws RuntimeException In caso di errore.
	 */
	public void codificaArticoloStrutturato(String sCodiceArticolo)
	{
		String sRet = _native.codificaArticoloStrutturato(_nativeHandle, sCodiceArticolo);
		
		if ( sRet.trim().length() == 0 )
		{
			throw new RuntimeException("("+sRet+") " + getErroreStringa());
		}
	}
	
	/**
	 * Controlla la struttura del codice articolo.
	 * 
	 * @param sCodiceArticolo Codice articolo da verificare
	 * @param sCodiceArticoloCodificato Riceve il codice articolo codificato
	 * @param error Riceve il messaggio di errore
	 * @return {@code true} se la codifica è andata a buon fine.
	 */
	public boolean codificaArticoloStrutturato(String sCodiceArticolo, StringBuilder sCodiceArticoloCodificato, StringBuilder error)
	{
		String sRet = _native.codificaArticoloStrutturato(_nativeHandle, sCodiceArticolo);
		
		boolean bRet;
		
		// A blank reply is the only failure signal. Any non-blank text is taken as the encoded
		// code.
		if ( sRet.trim().length() == 0 )
		{
			String erroreStringa = getErroreStringa();
			
			// Falls back to the raw reply in parentheses when the native layer supplies no
			// message, so error is never left empty on failure.
			if ( erroreStringa.length() > 0 )
			{
				error.append(erroreStringa);
			}
			else
			{
				error.append("("+sRet+")");
			}
			
			bRet = false;
		}
		else
		{
			sCodiceArticoloCodificato.append(sRet);
			
			Log.e("MxRuntime", "codificaArticoloStrutturato: '"+sCodiceArticolo+"' ("+sCodiceArticolo.length()+" car) -> '"+sCodiceArticoloCodificato+"' ("+sCodiceArticoloCodificato.length()+" car)");

			bRet = true;
		}
		
		return bRet;
	}
	
	/*
	 * END - Gestione codice articolo
	 */
	
	private boolean _isSprixLoaded = false;
	
	public long loadSprix(String sNomeSprix, String sPercorsoFileSprix, boolean isExtSprix, int ordinamentoSprix)
	{
		long lpm = _native.loadSprix(_nativeHandle, sNomeSprix, sPercorsoFileSprix, isExtSprix);
		
		// On failure nothing is changed: the previous handle, _sprix and _isSprixLoaded keep their
		// values.
		if ( lpm == 0 )
		{
			throw new RuntimeException(""+getErroreStringa());
		}
		else
		{
			_nativeSprixHandle = lpm;

			// Tipo modulo: 1 = Sprix, 2 = Sprix esterno
			if ( isExtSprix )
			{
				// An external Sprix always gets order 0, so ordinamentoSprix is ignored and
				// isSprixGrafici can only match a type 1 module.
				_sprix = new Module(2, sNomeSprix, sPercorsoFileSprix, 0);
			}
			else
			{
				_sprix = new Module(1, sNomeSprix, sPercorsoFileSprix, ordinamentoSprix);
			}
			
			_isSprixLoaded = true;
		}
		
		return lpm;
	}
	
	public long addCollage(String sNomeCollage, String sPercorsoFileCollage, boolean collageControlloAppMobile)
	{
		// The native call takes the flag as a long: 1 if true, 0 if false.
		long controlloApp = 0;
		if ( collageControlloAppMobile )
		{
			controlloApp = 1;
		}
		long lpm = _native.addCollage(_nativeHandle, sNomeCollage, sPercorsoFileCollage, controlloApp);
		
		if ( lpm == 0 )
		{
			throw new RuntimeException(""+getErroreStringa());
		}
		else
		{
			// The handle and the Module record are added together, keeping both lists the same
			// length and order.
			_nativeCollageHandles.add(lpm);
			
			// Tipo modulo 3 = Collage
			_collages.add(new Module(3, sNomeCollage, sPercorsoFileCollage, 0));
		}
		
		return lpm;
	}
	
	/**
	 * 
	 * @return Il valore del canale del collage dell'archivio con caricato il controllo delle versioni della App Mobile.
	 */
	public long getLpmCollageControlloAppMobile()
	{
		// Returns the handle of the first collage added, or 0 when none is loaded. The position is
		// used, not the flag passed to addCollage.
		return ( _nativeCollageHandles.size() > 0 ? (Long)_nativeCollageHandles.get(0) : 0 );
	}
	
	public boolean isCollagesEmpty()
	{
		return ( _collages.size() == 0 );
	}
	
	/**
	 * Sprix usato per le home dei Grafici.
	 */
	public boolean isSprixGrafici()
	{
		// False when no Sprix is loaded.
		return ( _sprix != null && _sprix.orderValue == Grafici.INDICE_SPRIX_ORDINAMENTO_HOME );
	}
	
	public void unloadSprix()
	{
		// Resets all per-run state, including the current label and any interruption flag.
		// Collages and their handles are left loaded.
		_native.unloadSprix(_nativeHandle);
		_nativeSprixHandle = 0;
		
		_sprix = null;
		
		_isSprixLoaded = false;
		
		_currentModule = 0;
		_currentLabel = "";
		
		_isSprixInterrupted = false;
		
		_formPreEvent = null;
	}
	
	/**
	 * Esegue un'etichetta dell'Sprix.
	 * 
	 * @param sNomeEtichetta
	 * @param throwException Se {@code true} genera eccezione in caso di errore.
	 * @return {@code false} in caso di errore nell'esecuzione dell'etichetta, altrimenti {@code true}.
	 */
	private boolean execLabelSprix(String sNomeEtichetta, boolean throwException)
	{
		boolean bRet = true;
		
		// With no Sprix loaded, only a log line is written and the method still returns true.
		if ( !_isSprixLoaded )
		{
			Log.e("MxRuntime", "Etichetta non eseguibile in quanto Sprix non caricato: " + sNomeEtichetta);
		}
		else
		{

			// Label names are upper-cased before the native lookup, so "init" and "INIT" run the
			// same label.
			String sNomeEtichettaUpperCase = sNomeEtichetta.toUpperCase();
			
			int iRet = _native.execLabelSprix(_nativeHandle, sNomeEtichettaUpperCase);

			if ( iRet != 0 )
			{
				String msg = getErroreStringa() + " ("+iRet+")";

				if ( throwException )
				{
					throw new RuntimeException(msg);
				}
				else
				{
					// Without throwException, the error is logged and shown to the user, and the
					// caller only sees false.
					bRet = false;

					Log.e("SPRIX", "ERRORE: " + msg);

					// Mostra il messaggio di errore.
					showErrorAfterExecLabelSprix(sNomeEtichettaUpperCase, msg, null);
				}
			}
		}
		
		return bRet;
	}
	
	/*
	 * BEGIN - EVENTI
	 */
	
	/**
	 * Esegue un'etichetta Evento dello Sprix o di un Collage.
	 * 
	 * @param sNomeEvento
	 * @param sNomeOggetto
	 * @param lIdOggetto
	 */
	public void eseguiEventoSprixCollage(String sNomeEvento, String sNomeOggetto, int lIdOggetto)
	{
		// Whether background threads are stopped depends only on the event name, as decided by
		// isEventoUtente.
		boolean stopBackgroundThreads = isEventoUtente(sNomeEvento);
		
		eseguiEventoSprixCollage(sNomeEvento, sNomeOggetto, lIdOggetto, true, stopBackgroundThreads, false);
	}
}
