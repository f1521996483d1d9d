package net.brileria.passmobile.net;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import org.json.JSONObject;

public class MSxChannel {

	public interface EventListener{
		public abstract void onEvent(String event, MSxChannel.Event data);
	}
	
	// Directories dell'app scompattata
	// L'app viene scompattata nella directory _appDownloadDirPath,
	// mentre _currentAppDirPath punta alla directory di quella app scompattata da utilizzare,
	// che è una delle sotto directory di _appDownloadDirPath
		
	public String _appDownloadDirPath = ""; // directory root delle app scompattate
	public String _currentAppDirPath = ""; // Directory root dell'app attiva
    public String _currentAppJSONDirPath = ""; // Directory dove salvare i file json
	public String _currentAppJSONAttachmentsDirPath = ""; // Directory dove cercare gli allegati JSON
	public String _currentDatabaseDirPath = ""; // Directory root del database attivo
	public String _currentDatabaseTempDirPath = ""; // Directory per i file temporanei del database attivo
	public String _currentDatabaseLogDirPath = ""; // Directory per i file di log del database attivo	
	public String _currentAppAttachmentsDirPath = ""; // Directory in cui creare le subdirectory di allegato

	public String _currentAppTempDirPath = ""; // Directory per i file temporanei
	public String _currentAppDocumentiFirmaDirPath = ""; // Directory per i file documenti firma
	public String _currentAppSprixDirPath = ""; // Directory per i file creati da Sprix
	public String _currentAppSprixTempDirPath = ""; // Directory per i file temporanei creati da Sprix
	public String _currentAppSprixJSONDirPath = ""; // Directory per le risposte json Sprix
	public String _currentAppLOGDirPath = ""; // Directory per i file di LOG
	public String _currentAppStoragePersistentDirPath = ""; // Directory storage persistent per Sprix
	public String _currentAppStorageTemporaryDirPath = ""; // Directory storage temporary per Sprix	
	
	/**
	 * Returns the column names with duplicates removed. For images that come in both a base and an
	 * _SD variant, only the _SD one is kept. For example, [CDS_IMG_ART, CDS_IMG_ART_SD, X, X]
	 * gives {CDS_IMG_ART_SD, X}.
	 */
	private ArrayList filterARTIColumnNames( ArrayList<String> columnNames ){

		HashMap columns = new HashMap();

		// mappa dei nomi di colonna (elimina i duplicati)
		for( int i = 0; i < columnNames.size(); i++ ){
			String columnName = columnNames.get(i);
			columns.put( columnName, columnName );
		}

		// se esiste la variante _SD la colonna originale viene scartata
		if( columns.containsKey( "CDS_IMG_ART" ) && columns.containsKey( "CDS_IMG_ART_SD" ) ){
			columns.remove( "CDS_IMG_ART" );
		}

		if( columns.containsKey( "CDS_IMG_CAT" ) && columns.containsKey( "CDS_IMG_CAT_SD" ) ){
			columns.remove( "CDS_IMG_CAT" );
		}

		if( columns.containsKey( "CDS_IMG_ICO" ) && columns.containsKey( "CDS_IMG_ICO_SD" ) ){
			columns.remove( "CDS_IMG_ICO" );
		}
		
		// The result follows HashMap key order, so the input order is not preserved.
		ArrayList columnNamesFiltered = new ArrayList( columns.keySet() );
		return columnNamesFiltered;
	}
	
	private String getCurrentDateNowForSyncJson(){
		// data e ora correnti nel formato YYYYMMDDhhmmss
		String calNowDDMMYYYYhhmmss = GlobalUtils.getStringFromCalendar( Calendar.getInstance(), true, false );
		String calNowYYYYMMDDhhmmss = GlobalUtils.getDataOraYYYYMMDDhhmmssFromDDMMYYYYhhmmss( calNowDDMMYYYYhhmmss );
		return calNowYYYYMMDDhhmmss;
	}

    public void openWebSocket( String cookie, EventListener eventListener ) {

        String urlWebDesk = "ws://server.example:8080/online/apol";
        
        // passa la urlWebDesk in http(s)://
        urlWebDesk = urlWebDesk.replace( "wss://", "https://" ).replace( "ws://", "http://" );
        
        getInstance().getWebDeskSSLSocketFactory();
    }
	
	private String passGetAppSprixMobile(String codiceApp, String localFileName, boolean isOnline) 
	{
		try
		{
			String localFilePath = "";
	
			// se preRequest restituisce false vanno passate sigla e data azienda
			boolean primaRichiestaPassuite = !preRequest( false );
			MSxRequest req = new MSxRequest();
			String command = "GetAppSprixMobile";
			
			int version = 2;
			req.setCommand( command );
			req.setVersione( version );
			req.addArgument( "CodiceApp", codiceApp );
	
			if( primaRichiestaPassuite ){
				req.addArgument( "SiglaAzienda", getSiglaAzienda() );
				req.addArgument( "Data", getDataAzienda() );
			}
	
			String body = req.getJsonString();
	
			log( 'd', "PM_MSxChannel", "----------" );
			log( 'd', "PM_MSxChannel", "Richiesta:\n" + body );
	
			MSxResponse response = postJsonString( getUrl(), req );

			log( 'd', "PM_MSxChannel", "Risposta:\n" + response );
			log( 'd', "PM_MSxChannel", "----------" );		
	
			if( response.isError() ){
				logAlways( 'e', "PM_MSxChannel", "Comando " + command + " non eseguito a causa di un errore" );		
				throw new MSxNetworkException( response );
			}
			
			String filePathJson = "";
			
		    // The archive is written directly inside _appDownloadDirPath and unzipped there as
		    // well. The returned directory is the unpacked app.
		    localFilePath = _appDownloadDirPath + File.separator + localFileName;
		    response.getHTTPResponse();
			
			try
			{
				filePathJson = response.getResultPath();
				File fileJson = new File( filePathJson ); 
	
				FileReader fileReader = new FileReader( fileJson );
				BufferedReader bufReader = new BufferedReader( fileReader );
				JsonReader jsonReader = new JsonReader( bufReader );
		
				jsonReader.beginObject();
			
				while( jsonReader.hasNext() )
				{
					// Every name must have its value consumed, either read or skipped, or the
					// reader falls out of step with the next key. NomeFile is read and discarded.
					String name = jsonReader.nextName();
					if(name.equals("NomeFile"))
					{
						jsonReader.nextString();
					}
					else if(name.equals("Contenuto"))
					{
	                // Anything other than an array aborts the download before the output file is
	                // opened.
	                JsonToken nextTokenType = jsonReader.peek();
	                if (nextTokenType != JsonToken.BEGIN_ARRAY)
	                {
	                  throw new RuntimeException("La proprietà 'Contenuto' nel JSON non è un array");
	                }
	                String pathFileContenuto = localFilePath;
	                BufferedOutputStream outputStreamContenuto = new BufferedOutputStream(new FileOutputStream(pathFileContenuto));
	
	                // il contenuto arriva come array di parti in Base64
	                jsonReader.beginArray();
	                
	                // Each part is decoded on its own and appended, so every part has to be
	                // complete Base64. For example, "AAEC" then "AwQ=" write the bytes 00 01 02 03
	                // 04.
	                while (jsonReader.hasNext()) 
	                {
	                  String base64Part = jsonReader.nextString();
	                  outputStreamContenuto.write(Base64.decode(base64Part, Base64.DEFAULT));
	                }
	                
	                jsonReader.endArray();
	                  
	                outputStreamContenuto.flush();
	                outputStreamContenuto.close();
	              }
	              else{
	                // Unknown keys are skipped so that extra fields in the response do not break
	                // parsing.
	                jsonReader.skipValue();
	              }
				}
				jsonReader.endObject();
	      } 
	      catch (Exception e){
	        throw e;
	      }
			
			File directory;
	      directory = MFileHandler.unzip( new File( localFilePath ), new File( _appDownloadDirPath ) );	
	      if(!directory.exists())
	        throw new RuntimeException("Directory unzip non creata: " + directory);

	      String appUnzippedDirPath = directory.getAbsolutePath();

	      // The mobile case builds the whole directory tree. The online case only records the app
	      // path and clears the other paths.
	      if( !isOnline ){
	    	  // caso mobile: crea le directory dell'app
		      updateAppDirs( directory, true );
	      }else{
	    	  // caso online: azzera le directory tranne quella dell'app unzippata
	    	  updateAppOnlineDirs( directory );
	      }
			
			// postRequest is reached only on success. Every failure goes through
			// handleExceptionIdSessione instead.
			postRequest();
			return appUnzippedDirPath;
		}
		catch(Exception e)
		{
			throw handleExceptionIdSessione(e, null, null);
		}
	}
	
	private String _saveAndUnzipApp(String jsonStringWithAppInBase64, String localFileName) {
		try {
			JSONObject appFile = new JSONObject( jsonStringWithAppInBase64 );
			String fileName = appFile.getString( "NomeFile" );
            
            Log.e( "PM_MSxChannel", "Nome file PassApp remota: " + fileName + ", locale: " + localFileName );
            
			String fileContentInBase64 = appFile.getString( "Contenuto" );
			
			// Here the whole archive arrives as a single Base64 string and is decoded in memory in
			// one step, unlike the chunked array handled in passGetAppSprixMobile.
			byte[] fileContent = MxDBBase64.decodeToByteArray( fileContentInBase64 );
			String localFilePath = writeByteArrayToFileInAppDir( fileContent, localFileName );
			
			File directory;
			
			directory = MFileHandler.unzip( new File( localFilePath  ), new File( _appDownloadDirPath ) );
				
			if( ! directory.exists() )
	    		throw new RuntimeException( "Directory unzip non creata: " + directory );
			
			return directory.getAbsolutePath();		
		} 
		catch (Exception e) {		
			throw _handleException( e, null, null, false );
		}
	}	

	private void updateAppSubDirWithMarcSubDirs(File appDir, String appName)
	{
	}
	
	/**
	 * Creates the "temp" directory under dir and records its path. A failed creation throws rather
	 * than leaving the field empty.
	 */
	private void updateCurrentAppTempDirPath( File dir ){
		
    	File f = new File( dir.getAbsolutePath() + File.separator + "temp" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file temporanei: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    		
    	_currentAppTempDirPath = f.getAbsolutePath();		
	}
	
	private void updateCurrentAppDocumentiFirmaDirPath( File dir ){
		
    	File f = new File( dir.getAbsolutePath() + File.separator + GlobalSettings.FOLDER_DOCUMENTI_FIRMA );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file documenti firma: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    		
    	_currentAppDocumentiFirmaDirPath = f.getAbsolutePath();		
	}
	
	public String getCurrentAppDocumentiFirmaDirPath(){
		return _currentAppDocumentiFirmaDirPath;
	}

	private void updateCurrentAppSprixDirPath( File dir ){
		
    	File f = new File( dir.getAbsolutePath() + File.separator + "sprix" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file creati da Sprix: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    		
    	_currentAppSprixDirPath = f.getAbsolutePath();		
	}
	
	private void updateCurrentAppLogDirPath( File dir ){
		// Creo la cartella per i File Log
    	File f = new File( dir.getAbsolutePath() + File.separator + "log" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file di Log: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	_currentAppLOGDirPath = f.getAbsolutePath();		
	}

	/**
	 * One JSON subdirectory is created per .marc name. With an empty list, only the json directory
	 * itself is created.
	 */
	private void updateCurrentAppSprixJSONDirPath( File dir, List subDirNames ){
		
    	File f = new File( dir.getAbsolutePath() + File.separator + "json" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per le risposte json Sprix: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	
    	_currentAppSprixJSONDirPath = f.getAbsolutePath();
    	
    	for( int i = 0; i < subDirNames.size(); i++ ){
    		String subDirName = (String)subDirNames.get( i );
    		f = new File( _currentAppSprixJSONDirPath + File.separator + subDirName );
    		log( 'd', "PM_MSxChannel", "Creazione sottodirectory per le risposte json Sprix: " + f );
    		f.mkdir();
    		if( ! f.exists() ){
    			throw new RuntimeException( "Directory non creata: " + f );
    		}    		
    	}    	
	}
	
	private void updateCurrentAppSprixTempDirPath( File dir ){

    	File f = new File( dir.getAbsolutePath() + File.separator + "temp" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file temporanei creati da Sprix: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    		
    	_currentAppSprixTempDirPath = f.getAbsolutePath();		
	}
	
	private void updateCurrentAppStoragePersistentDirPath( File dir ){
		// Creo la cartella per i File dello storage persistent

    	File f = new File( dir.getAbsolutePath() + File.separator + "storage" + File.separator + "persistent" );
    	log( 'd', "PM_MSxChannel", "Creazione directory storage persistent da Sprix: " + f );
    	f.mkdirs();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	_currentAppStoragePersistentDirPath = f.getAbsolutePath();		
	}	
	
	private void updateCurrentAppStorageTemporaryDirPath( File dir ){
		// Creo la cartella per i File dello storage temporary

    	File f = new File( dir.getAbsolutePath() + File.separator + "storage" + File.separator + "temporary" );
    	log( 'd', "PM_MSxChannel", "Creazione directory storage temporary da Sprix: " + f );
    	f.mkdirs();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	_currentAppStorageTemporaryDirPath = f.getAbsolutePath();		
	}
	
	/**
	 * Only the fields listed here are cleared. _currentAppDocumentiFirmaDirPath and the two
	 * storage paths keep whatever values they had before.
	 */
	public void updateAppOnlineDirs( File appDirLuminance ) {
			
		// Setto tutte le dir a "" tranne la _currentAppDirPath
				
		_currentAppDirPath = appDirLuminance.getAbsolutePath();
		
        _currentAppJSONDirPath = "";
        
        _currentDatabaseDirPath = "";
        _currentDatabaseTempDirPath = "";
        _currentDatabaseLogDirPath = "";                

        _currentAppJSONAttachmentsDirPath = "";
		_currentAppAttachmentsDirPath = "";
		_currentAppTempDirPath = "";
		_currentAppSprixDirPath = "";
        _currentAppLOGDirPath = "";
		_currentAppSprixJSONDirPath = "";
		_currentAppSprixTempDirPath = "";

	}

	public void updateAppDirs( File appDirLuminance, boolean dataBaseCanBeUpdated ){
    	
    	// raccolgo i nomi (senza estensione) dei file .marc dell'app
    	File f;
    	int i;
    	ArrayList marcFileNames = new ArrayList();
    	// list() returns null when appDirLuminance is not a readable directory, and the loop below
    	// would then throw, so the unzipped app directory must already exist.
    	String[] fileNamesInsideApp = appDirLuminance.list();
    	for( i = 0; i < fileNamesInsideApp.length; i++ ){
    			
    		String fileNameInsideApp = fileNamesInsideApp[i];
    			
    		if( fileNameInsideApp.endsWith( ".marc" ) ){

    			// Strips only the trailing ".marc", so "ordini.marc" becomes "ordini". Names
    			// without that suffix are ignored.
    			marcFileNames.add( fileNameInsideApp.substring(0, fileNameInsideApp.length() - ".marc".length() ) );
    		}
    	}   
    	
		_currentAppDirPath = appDirLuminance.getAbsolutePath();

    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "json" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per le risposte json: " + f );
    	// Success is checked with exists() rather than mkdir()'s result because mkdir() returns
    	// false for a directory that is already there. Running this again over an unpacked app is
    	// therefore accepted.
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}

    	_currentAppJSONDirPath = f.getAbsolutePath();
    	
    	ArrayList marcFiles = MSxInstallation.App.getMarcFilesFromPath( _currentAppDirPath );

    	for( i = 0; i < marcFileNames.size(); i++ ){
    		
    		File fi = new File( getPathInDirJson( new String[] { (String)marcFileNames.get(i) } ) );
        	log( 'd', "PM_MSxChannel", "Creazione sottodirectory json: " + fi );
        	fi.mkdir();
        	if( ! fi.exists() ){
        		throw new RuntimeException( "Directory non creata: " + fi );
        	}
        	
        	// marcFiles is read by the same index as marcFileNames, so it must hold at least as
        	// many entries, in the same order as the names collected from the directory listing.
        	MxDBObject marcFile = (MxDBObject)marcFiles.get(i);
        	String tipo = (String)marcFile.getPropertyValue("Tipo");
        	
    		String[] appOperazioniVarie = new String[] {
    				"AppIns",
    				"AppVar",
    				"AppDel",
    				"PxpIns",
    				"PxpVar",
					"PxpDel",
					"PxpNew",
					"PxpAtc", 
			};

        	// Every .marc name gets its own directory plus one per operation code, which is 1 + 8
        	// directories per name. Two .marc files make 2 + 16 = 18 directories.
        	for( int j = 0; j < appOperazioniVarie.length; j++ ){
        		
        		File fi1 = new File( getPathInDirJson( new String[] { (String)marcFileNames.get(i), appOperazioniVarie[j] } ) );
            	log( 'd', "PM_MSxChannel", "Creazione sottodirectory json: " + fi1 );
            	fi1.mkdir();
            	if( ! fi1.exists() ){
            		throw new RuntimeException( "Directory non creata: " + fi1 );
            	}
        		
        	}
    	}
    	    	
    	
    	// The database directory must be created before temp, log and attachments below it,
    	// because mkdir() creates only the last path level.
    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "database" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per il database: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}

    	_currentDatabaseDirPath = f.getAbsolutePath();
    	
    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "database" + File.separator + "temp" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file temporanei del database: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}

    	_currentDatabaseTempDirPath = f.getAbsolutePath();
    	
    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "database" + File.separator + "log" );
    	log(  'd', "PM_MSxChannel", "Creazione directory per i file di log del database: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	    	
    	_currentDatabaseLogDirPath = f.getAbsolutePath();

    	if( dataBaseCanBeUpdated && !MxRuntime.getRuntime().isArcInitialized() ){
		}
    	
    	// Attachments referenced by JSON are looked up in the same directory as the JSON
    	// responses.
    	_currentAppJSONAttachmentsDirPath = _currentAppJSONDirPath;
    	
    	
    	f = new File( appDirLuminance.getAbsolutePath() + File.separator + "database" + File.separator + "attachments" );
    	log( 'd', "PM_MSxChannel", "Creazione directory per i file allegati: " + f );
    	f.mkdir();
    	if( ! f.exists() ){
    		throw new RuntimeException( "Directory non creata: " + f );
    	}
    	
    	_currentAppAttachmentsDirPath = f.getAbsolutePath();
    	
    	updateCurrentAppTempDirPath( appDirLuminance );
    	updateCurrentAppDocumentiFirmaDirPath( appDirLuminance );
    	
    	// This must run before the two Sprix calls below, since they build on
    	// _currentAppSprixDirPath. With an empty path they would resolve "json" and "temp" against
    	// the working directory.
    	updateCurrentAppSprixDirPath( appDirLuminance );

    	updateCurrentAppLogDirPath( appDirLuminance );
    	
    	updateCurrentAppSprixJSONDirPath( new File( _currentAppSprixDirPath ), marcFileNames );
    	// This "temp" lives under the sprix directory, so it is distinct from the app-level temp
    	// created by updateCurrentAppTempDirPath.
    	updateCurrentAppSprixTempDirPath( new File( _currentAppSprixDirPath ) );    	
    	
    	updateCurrentAppStoragePersistentDirPath( appDirLuminance );
    	updateCurrentAppStorageTemporaryDirPath( appDirLuminance );
	}
 	
	public void createAppAttachmentsSubDirs( String subDir ){
		
  		// Requires updateAppDirs to have run first. While _currentAppAttachmentsDirPath is still
  		// "", subDir "x" resolves to "/x".
  		String pathAppAttachmentsSubDir = _currentAppAttachmentsDirPath + File.separator + subDir;
  		
  		File dirAppAttachmentsSubDir = new File( pathAppAttachmentsSubDir );
  		
  		// mkdirs() lets subDir contain several levels, such as "a/b", and an existing directory is
  		// accepted.
  		dirAppAttachmentsSubDir.mkdirs();
  		
  		if( ! dirAppAttachmentsSubDir.exists() ){
  			
  			throw new RuntimeException( "Directory non creata: " + dirAppAttachmentsSubDir );
  		}
  				
	}
		
}
