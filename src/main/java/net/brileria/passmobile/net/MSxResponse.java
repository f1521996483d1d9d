/*
 * Holds the outcome of one server call: HTTP status, headers, session cookie and clock skew read
 * from an HttpURLConnection by setHttp, and the body given as a string or as a file path. Bodies
 * are parsed by content type: text/plain with "nerr="/"serr=" prefixes, JSON info and error blocks
 * through setErrJson, and XML <errore><message> documents. JSON parsing can raise exceptions for
 * an unsupported server version, a missing error code, or a blocked installation or app, and it
 * first notifies the registered listeners on the UI thread. Most parse and HTTP failures are
 * stored in _httpException rather than thrown. The error predicates, getErrorDetail and
 * getErrorString combine HTTP status, nerr and that stored exception into a message. Listeners
 * must be set before content is set, or the events from setErrJson are not delivered.
 */
package net.brileria.passmobile.net;

import android.util.JsonReader;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import net.brileria.passmobile.AppBlockedException;
import net.brileria.passmobile.InstBlockedException;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.GuiHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MSxResponse
{
	private static String LOG_TAG = "PM_MSxResponse";

	/**
	 * Set only by setHttp; while it is false, isHttpSuccessful reports true, so a response built
	 * only from content counts as an HTTP success.
	 */
	private boolean     	_isHttpRequest = false;
	/**
	 * Starts true and is cleared only when setHttp sees a 2xx response whose request carried a
	 * Cookie and whose reply had no Set-Cookie.
	 */
	private boolean     	_isNewSession = true;
	/**
	 * Set-Cookie value stored when setHttp decides a new session began; it can be null when the
	 * successful response sent no cookie.
	 */
	private String   	 	_httpCookie;
	private String   	 	_httpRequestHeaderCookie;
	
	private int        		_httpResponseCode;
	private String     		_httpResponseMessage;
	
	/**
	 * Client Date header minus server Date header in milliseconds, positive when the client clock
	 * is ahead; it stays 0 when either header is missing or fails to parse.
	 */
	private long			_httpDiffHeaderDateMillis;
	/**
	 * One hour. A 401 with a larger skew in either direction is logged and gets a clock hint in
	 * getErrorDetail. Example: client 10:00, server 11:30 gives diff -5,400,000, whose absolute
	 * value exceeds 3,600,000.
	 */
	private final static long MAX_DIFF_DATE_MILLIS = 60 * 60 * 1000;
	private String     		_httpRequestHeaderDate;
	private String     		_httpResponseHeaderDate;
	private String     		_httpRequestHeaderHost;
	private String			_httpResponseHeaderLocation;
	
	/**
	 * -1 means no code was read. isCmdError tests for 1 and isSysError for 2; any other value, 0
	 * included, counts as no application error.
	 */
	private int        		_nerr = -1;
	private String     		_serr = "";

	/**
	 * _result holds in-memory text and _resultPath the file when the body was saved to disk;
	 * getResultString falls back to the file only while _result is empty.
	 */
	private String     		_resultContentType = "";
	private String     		_resultCharset = "";
	private String     		_result = "";
	private String     		_resultPath = "";

	/**
	 * Receives failures from HTTP reading and every content parser. A later failure overwrites an
	 * earlier one, so only the last is kept. When set, it makes isException and isError true and
	 * takes priority in getErrorDetail and getErrorString.
	 */
	private Throwable		_httpException;
	private String      	_httpErrorContent;
	
	/**
	 * Reset to null at the start of each XML parse; it stays null when no <message> child is read.
	 */
	private String          _xmlMessage; // contenuto della struttura <errore><message>...</message></errore>

	/**
	 * Set before content is parsed, because setErrJson checks these for null and skips building
	 * the event when no listener is registered.
	 */
	private MSxChannel.SrvChangeListener _srvChangeListener = null;
	private MSxChannel.AppChangeListener _appChangeListener = null;
	
	public void setSrvChangeListener(final MSxChannel.SrvChangeListener srvChangeListener)
	{
		_srvChangeListener = srvChangeListener;
	}
	
	/**
	 * Activity.runOnUiThread runs the action at once when called on the UI thread and otherwise
	 * queues it, so the listener always runs on the UI thread but may run after this method
	 * returns.
	 */
	public void callSrvChangeListener(final MSxChannel.SrvChangeEvent event)
	{
		if( _srvChangeListener != null )
		{
			GuiHandler.getInstance().getCurrentActivity().runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						_srvChangeListener.onSrvChange(event);
					}
				}
			);
		}
	}
	
	public void setAppChangeListener(final MSxChannel.AppChangeListener appChangeListener)
	{
		_appChangeListener = appChangeListener;
	}
	
	/**
	 * Same delivery as callSrvChangeListener: the app listener runs on the current activity's UI
	 * thread, immediately or queued depending on the calling thread.
	 */
	public void callAppChangeListener(final MSxChannel.AppChangeEvent event)
	{
		if( _appChangeListener != null )
		{
			GuiHandler.getInstance().getCurrentActivity().runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						_appChangeListener.onAppChange(event);
					}
				}
			);
		}
	}

	/**
	 * Records path, type and charset, and reads the file only for JSON. Any throwable from
	 * setErrJson, including block exceptions and the version check, is caught and stored in
	 * _httpException, so callers see it through isException instead of a throw.
	 */
	public void setContentFile(String responseFilePath, String contentType, String charset, MSxRequest request) throws IOException
	{
		_resultPath = responseFilePath;
		_resultContentType = contentType;
		_resultCharset = charset;

		// se e' JSON leggo i valori comuni (pxpver, ecc...) dal file
		// se e' altro formato il nome sara' sempre il file ma non lo leggo
		try
		{
			if
			(
				contentType != null && contentType.length() > 0
				&&
				responseFilePath != null && responseFilePath.length() > 0
				&&
				contentType.startsWith("application/json")
			)
			{
				// The reader is closed in the finally block even when setErrJson throws midway.
				FileReader fileReader = new FileReader(responseFilePath);
				try
				{
					setErrJson(fileReader, request);
				}
				finally
				{
					fileReader.close();
				}
			}
		}
		catch(Throwable e)
		{
			_httpException = e;
		}
	}
	
	/**
	 * Streams the top-level JSON object, reading info.server, info.app, nerr, serr, idrichiesta
	 * and pxpver until the first unknown top-level key. Example: with
	 * {"nerr":0,"data":{},"serr":"x"}, reading stops at "data" and serr is never read. Afterwards
	 * it requires nerr, notifies listeners, and throws for a blocked installation, then for a
	 * blocked app on app commands.
	 */
	private void setErrJson(Reader reader, MSxRequest request) throws IOException
	{
		// Each found flag separates an absent key from its default value, so events and block
		// checks use only the fields actually present.
		boolean      isPxpVerFound = false;
		boolean      isScadSapFound = false;
		boolean      isIdInstFound = false;
		boolean      isIdSessFound = false;
		boolean      isBloccataForInstFound = false;
		boolean      isMotivoBloccoForInstFound = false;
		int          pxpver = -1;
		int          idinst = -1;
		String       scadsap = "";
		String       idsess = "";
		boolean      bloccataForInst = false;
		String       motivoBloccoForInst = "";
		
		boolean      isNErrFound = false;

		// App-level checks run only when a request is given and says it targets the app;
		// setContentString passes null, so its JSON never reaches them.
		final boolean isCommandForApp = (request!=null && request.isCommandForApp()) ? true : false;
		boolean      isDataScadenzaForAppFound = false;
		boolean      isLivelloLicenzaForAppFound = false;
		boolean      isBloccataForAppFound = false;
		boolean      isMotivoBloccoForAppFound = false;
		String       dataScadenzaForApp = "";
		int          livelloLicenzaForApp = -1;
		boolean      bloccataForApp = false;
		String       motivoBloccoForApp = "";
		
		boolean isBreak = false;
		JsonReader jsonReader = new JsonReader(new BufferedReader(reader));
		// The root must be a JSON object, otherwise JsonReader throws IllegalStateException, which
		// callers store in _httpException.
		jsonReader.beginObject();
	      while (jsonReader.hasNext())
	      {
	    	  final String name = jsonReader.nextName();
	    	  if (name.equals("info"))
	    	  {
	    		  jsonReader.beginObject();
	    		  while (jsonReader.hasNext())
	        	  {
	    			  String infoName = jsonReader.nextName();
	    			  if (infoName.equals("server"))
	    			  {
	    				  jsonReader.beginObject();
	    				  while (jsonReader.hasNext())
	  	        		  {
	    					  String infoSrvName = jsonReader.nextName();
	    					  if (infoSrvName.equals("pxpver"))
	    					  {
	    						  // The version is checked as soon as it is read, so an
	    						  // unsupported server aborts the parse before nerr is validated
	    						  // or any listener is called.
	    						  pxpver = jsonReader.nextInt();
	    						  isPxpVerFound = true;
	    						  if( ! GlobalUtils.checkVersioneGestServer(pxpver) )
	    						  {
	    							  jsonReader.close();
	    							  throw new RuntimeException(GlobalUtils.getWarningInfoForGestServerNotUpdated(pxpver));
	    						  }
	    					  }
	    					  else if (infoSrvName.equals("scadsap"))
	    					  {
	    						  scadsap = jsonReader.nextString();
	    						  isScadSapFound = true;
	    					  }
	    					  else if (infoSrvName.equals("idsess"))
	    					  {
	    						  idsess = jsonReader.nextString();
	    						  isIdSessFound = true;
	    					  }
	    					  else if (infoSrvName.equals("idinst"))
	    					  {
	    						  idinst = jsonReader.nextInt();
	    						  isIdInstFound = true;
	    					  }
	    					  else if (infoSrvName.equals("Bloccata"))
	    					  {
	    						  bloccataForInst = jsonReader.nextBoolean();
	    						  isBloccataForInstFound = true;
	    						  Log.e(LOG_TAG, "Inst Bloccata: " + bloccataForInst);
	    						  if( ! bloccataForInst )
	    						  {
	    							  isMotivoBloccoForInstFound = true; // no motivo se installazione non bloccata (e' possibile averlo ma inutile)
	    						  }
	    					  }
	    					  else if (infoSrvName.equals("MotivoBlocco"))
	    					  {
	    						  motivoBloccoForInst = jsonReader.nextString();
	    						  isMotivoBloccoForInstFound = true;
	    						  Log.e(LOG_TAG, "Inst MotivoBlocco: " + motivoBloccoForInst);
	    					  }
	    					  else
	    					  {
	    						  Log.e(LOG_TAG, "skipValue JSON name: " + name);
	    						  // skipValue consumes the whole unknown value, nested objects
	    						  // included, so the next nextName lands on a name.
	    						  jsonReader.skipValue();
	    					  }
	  	        		  }
	        			  jsonReader.endObject();
	    			  }
	    			  else if (infoName.equals("app"))
	    			  {
	    				  jsonReader.beginObject();
	    				  while (jsonReader.hasNext())
	  	        		  {
	    					  String infoAppName = jsonReader.nextName();
	    					  if (infoAppName.equals("DataScadenza"))
	    					  {
	    						  dataScadenzaForApp = jsonReader.nextString();
	    						  isDataScadenzaForAppFound = true;
	    						  Log.e(LOG_TAG, "App DataScadenza: " + dataScadenzaForApp);
	    					  }
	    					  else if( infoAppName.equals("LivelloLicenza"))
	    					  {
	    						  livelloLicenzaForApp = jsonReader.nextInt();
	    						  isLivelloLicenzaForAppFound = true;
	    						  Log.e(LOG_TAG, "App LivelloLicenza: " + livelloLicenzaForApp);
	    					  }
	    					  else if (infoAppName.equals("Bloccata"))
	    					  {
	    						  bloccataForApp = jsonReader.nextBoolean();
	    						  isBloccataForAppFound = true;
	    						  Log.e(LOG_TAG, "App Bloccata: " + bloccataForApp);
	    						  if( ! bloccataForApp )
	    						  {
	    							  isMotivoBloccoForAppFound = true; // no motivo se applicazione non bloccata (e' possibile averlo ma inutile)
	    						  }
	    					  }
	    					  else if (infoAppName.equals("MotivoBlocco"))
	    					  {
	    						  motivoBloccoForApp = jsonReader.nextString();
	    						  isMotivoBloccoForAppFound = true;
	    						  Log.e(LOG_TAG, "App MotivoBlocco: " + motivoBloccoForApp);
	    					  }
	    					  else
	    					  {
	    						  Log.e(LOG_TAG, "skipValue JSON name: " + name);
	    						  jsonReader.skipValue();
	    					  }
	  	        		  }
	    				  jsonReader.endObject();
	    			  }
	    			  else
	    			  {
	    				  Log.e(LOG_TAG, "skipValue JSON name: " + name);
	    				  jsonReader.skipValue();
	    			  }
	        	  }
	    		  jsonReader.endObject();
	    	  }
	    	  else if (name.equals("nerr")) 
	          {
	    		  _nerr = jsonReader.nextInt();
	    		  isNErrFound = true;
	          }
	          else if (name.equals("idrichiesta")) 
	          {
	        	  // The value is consumed and discarded; without this the next nextName call would
	        	  // find a value where a name is expected.
	        	  jsonReader.nextString();
	          }
	          else if (name.equals("serr")) 
	          {
	        	  _serr = jsonReader.nextString();
	          }
	          else if (name.equals("pxpver")) 
	          {
	    		  pxpver = jsonReader.nextInt();
	    		  isPxpVerFound = true;
	    		  if( ! GlobalUtils.checkVersioneGestServer(pxpver) )
				  {
					  jsonReader.close();
					  throw new RuntimeException(GlobalUtils.getWarningInfoForGestServerNotUpdated(pxpver));
				  }
	          }
	          else 
	          {
	        	  // Any other top-level key ends the loop; its value and every later key stay
	        	  // unread, and the object is left open.
	        	  isBreak = true;
	          }
	    	  
	    	  if (isBreak) break;
	      }
	      
	      // controllo di aver trovato il codice di errore e sollevo l'eccezione
	      if( ! isNErrFound )
	      {
		      // A missing nerr is fatal and is raised before any listener is notified; the message
		      // adds the command when a request is known.
		      String errore = "Codice errore non trovato";
		      if (request != null)
		      {
		    	  errore += " (comando " + request.getCommand() + ")";
		      }
		      throw new RuntimeException(errore);
	      }

	      // controllo e segnalazione dello stato bloccato per installazione
	      String errore = "";
	      boolean isErroreInstBloccata = false;
	      // The message depends on the motive. Example: Bloccata true with no MotivoBlocco gives
	      // "Motivo: non trovato", and an empty MotivoBlocco gives "Motivo: non specificato".
	      if (isBloccataForInstFound)
	      {
	    	  if (bloccataForInst)
	    	  {
	    		  isErroreInstBloccata = true;
	    		  if (isMotivoBloccoForInstFound)
	    		  {
	    			  if (motivoBloccoForInst.length() > 0)
	    			  {
	    				  errore = "Installazione in stato di blocco. Motivo: " + motivoBloccoForInst;
	    			  }
	    			  else
	    			  {
	    				  errore = "Installazione in stato di blocco. Motivo: non specificato";
	    			  }
	    		  }
	    		  else
	    		  {
	    			  errore = "Installazione in stato di blocco. Motivo: non trovato";
	    		  }
	    	  }
	      }
	      else
	      {
	    	  // An absent installation block flag is only logged, and only when logging is enabled
	    	  // in Preferences.
	    	  String warn = "Stato blocco installazione non trovato";
	    	  if (request != null)
		      {
	    		  warn += " (comando " + request.getCommand() + ")";
		      }
	    	  if (Preferences.getInstance().getLogEnabled())
	    	  {
	    		  Log.d(LOG_TAG,  warn); // e' informativo ma non gestito con segnalazione d'errore
	    	  }
	      }
	      
	      // Listeners hear the new server state, block flag included, before the block exception
	      // below aborts the parse. Event fields are set only for keys found; the others keep the
	      // defaults of SrvChangeEvent.
	      if (_srvChangeListener != null)
	      {
	    	  // verifico se c'e' qualcosa di cui notificare gli activity ascoltatori
	    	  if(isPxpVerFound || isScadSapFound || isIdInstFound || isIdSessFound || isBloccataForInstFound || isMotivoBloccoForInstFound)
	    	  {
	    		  final MSxChannel.SrvChangeEvent event = new MSxChannel.SrvChangeEvent();
	    		  if (isPxpVerFound)
	    			  event.pxpver = pxpver;
	    		  if (isScadSapFound)
	    			  event.scadsap = scadsap;
	    		  if (isIdInstFound)
	    			  event.idinst = idinst;
	    		  if (isIdSessFound)
	    			  event.idsess = idsess;
	    		  if (isBloccataForInstFound)
	    			  event.bloccata = bloccataForInst;
	    		  if (isMotivoBloccoForInstFound)
	    			  event.motivoBlocco = motivoBloccoForInst; 		
	    		  callSrvChangeListener(event);
	    	  }
	      }

          // se bloccato lo segnalo
	      if (errore.length() > 0)
	      {
	    	  // Throws InstBlockedException with the full message and the raw motive, so the
	    	  // app-block checks that follow are skipped.
	    	  if(isErroreInstBloccata)
	    	  {
	    		  throw new InstBlockedException(errore, motivoBloccoForInst);
	    	  }
	    	  else
	    	  {
	    		  throw new RuntimeException(errore);
	    	  }
	      }
	      
	      
	      // controllo e segnalazione dello stato bloccato per applicazione
	      if (isCommandForApp)
	      {
	    	  errore = "";
	    	  boolean isErroreAppBloccata = false;
		      if (isBloccataForAppFound)
		      {
		    	  if (bloccataForApp)
		    	  {
		    		  isErroreAppBloccata = true;
		    		  if (isMotivoBloccoForAppFound)
		    		  {
		    			  if (motivoBloccoForApp.length() > 0)
		    			  {
		    				  errore = "App in stato di blocco. Motivo: " + motivoBloccoForApp;
		    			  }
		    			  else
		    			  {
		    				  errore = "App in stato di blocco. Motivo: non specificato";
		    			  }
		    		  }
		    		  else
		    		  {
		    			  errore = "App in stato di blocco. Motivo: non trovato";
		    		  }
		    	  }
		      }
		      else
		      {
		    	  String warn = "Stato blocco App non trovato";
		    	  if (request != null)
			      {
		    		  warn += " (comando " + request.getCommand() + ")";
			      }
		    	  if (Preferences.getInstance().getLogEnabled())
		    	  {
		    		  Log.d(LOG_TAG,  warn); // e' informativo ma non gestito con segnalazione d'errore
		    	  }
		      }
		      
		      // As for the server listener, the app listener is notified before the app block
		      // exception is thrown.
		      if (_appChangeListener != null)
		      {
		    	  // verifico se c'e' qualcosa di cui notificare gli activity ascoltatori
		    	  if(isDataScadenzaForAppFound || isLivelloLicenzaForAppFound || isBloccataForAppFound || isMotivoBloccoForAppFound)
		    	  {
		    		  final MSxChannel.AppChangeEvent event = new MSxChannel.AppChangeEvent();
		    		  if (isDataScadenzaForAppFound)
		    			  event.dataScadenza = dataScadenzaForApp;
		    		  if( isLivelloLicenzaForAppFound )
		    			  event.livelloLicenza = livelloLicenzaForApp;
		    		  if (isBloccataForAppFound)
		    			  event.bloccata = bloccataForApp;
		    		  if (isMotivoBloccoForAppFound)
		    			  event.motivoBlocco = motivoBloccoForApp;
		    		  callAppChangeListener(event);
		    	  }
		      }

	          // se bloccato lo segnalo
		      if (errore.length() > 0)
		      {
		    	  if(isErroreAppBloccata)
		    	  {
		    		  // Carries both the composed message and the raw motive, which may be empty.
		    		  throw new AppBlockedException(errore, motivoBloccoForApp);
		    	  }
		    	  else
		    	  {
		    		  throw new RuntimeException(errore);
		    	  }
		      }
	      }
	      
	      if( ! isBreak ) // se la lettura e' stata interrotta l'oggetto non viene chiuso
	      {
	    	  jsonReader.endObject();
	      }
	      jsonReader.close();
	}
	
	/**
	 * Defaults to processJson true; only readResultFileAsString passes false.
	 */
	public void setContentString(String response, String contentType, String charset)
	{
		// di default elaboro il contenuto JSON
		this.setContentString(response, contentType, charset, true);
	}

	/**
	 * Stores the text and parses it by type. For text/plain, "nerr=2idrichiesta=..." cuts at index
	 * 6 and sets _nerr to 2, and "serr=A|B" sets _serr to "A\nB". Other text is trimmed at
	 * idrichiesta, while nerr and serr bodies leave _result as the full response. Empty or null
	 * type or response stores the fields only.
	 */
	public void setContentString(String response, String contentType, String charset, boolean processJson)
	{
		_result = response;
		_resultContentType = contentType;
		_resultCharset = charset;
		
		if (contentType != null && contentType.length() > 0 && response != null && response.length() > 0)
		{
			if ( contentType.startsWith("text/plain") )
			{
				// The cut point is the first "idrichiesta"; when it is absent the whole remaining
				// text is used.
				int suffixIndex = response.indexOf("idrichiesta");
				if( suffixIndex == -1) 
				{
					// 'idrichiesta' non trovato: nessun taglio della risposta
					suffixIndex = response.length(); 
				}
				if (response.startsWith("nerr="))
				{
					_nerr = Integer.parseInt(response.substring("nerr=".length(), suffixIndex).replace('|', '\n'));
				}
				else if (response.startsWith("serr="))
				{
					String error = response.substring("serr=".length(), suffixIndex).replace('|', '\n');
					_serr = error;
				}
				else
				{
					_result = response.substring(0, suffixIndex);
				}
			}
			else if (contentType.startsWith("application/json"))
			{
				if(processJson)
				{
					// JSON is parsed with no request, so app block checks are skipped, and any
					// exception is stored rather than thrown.
					try{ setErrJson(new StringReader(response), null); } catch(Exception e){ _httpException = e; }
				}
			}
			else if ( contentType.startsWith("text/xml") )
			{
				try
				{	
					final String namespace = null;
				    final String tag_errore = "errore"; 
				    final String tag_message = "message";

				    _xmlMessage = null;
				    
					// Encodes _result, which equals response here, with the given charset; an
					// encoding failure is caught by the outer handler.
					ByteArrayInputStream is = new ByteArrayInputStream(_result.getBytes(charset));
					XmlPullParser xmlPullParser = Xml.newPullParser();
					try 
					{
						// A null encoding lets the parser detect it from the stream or the XML
						// declaration.
						xmlPullParser.setInput(is, null);
						xmlPullParser.nextTag();
						// The root element must be <errore>, otherwise require throws and the
						// exception is stored.
						xmlPullParser.require(XmlPullParser.START_TAG, namespace, tag_errore);
						// Whitespace text between children is neither START_TAG nor END_TAG and is
						// passed over. Each child is consumed through its own end tag, so the
						// first END_TAG seen here closes <errore>. A child holding nested elements
						// fails its END_TAG require and ends parsing with a stored exception.
						for(;;) // ciclo su ogni tag figlio
						{
							int next = xmlPullParser.next();
							if( next == XmlPullParser.END_TAG ) {
								break;
							}
							
							if( xmlPullParser.getEventType() == XmlPullParser.START_TAG) 
							{
								String name = xmlPullParser.getName();
								if( name.equals(tag_message) )
								{
									xmlPullParser.require(XmlPullParser.START_TAG, namespace, tag_message);
								    String humanMessage = readText(xmlPullParser);
								    _xmlMessage = humanMessage;
									xmlPullParser.require(XmlPullParser.END_TAG, namespace, tag_message);
								}
								else 
								{
									// skippo tutto il tag interno in ogni caso
									xmlPullParser.require(XmlPullParser.START_TAG, namespace, name);
									readText(xmlPullParser); // legge il contenuto dell'eventuale tag
									xmlPullParser.require(XmlPullParser.END_TAG, namespace, name);
								}
							}
						}
					}
					catch(Exception e){ _httpException = e; }

					is.close();
				}
				catch(Exception e)
				{
					_httpException = e;
				}
			}
			else
			{
				Log.e(LOG_TAG, "ContentType non gestito: " + contentType);
			}
		}
	}

	/**
	 * Returns the text of a text-only element and leaves the parser on its end tag. For an empty
	 * element such as <message/>, next() already lands on END_TAG, so "" is returned.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String result = "";
		if(parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
	
	/**
	 * Records the absolute path only for JSON; other types keep just the content type and do not
	 * read the file.
	 */
	public void setContent(File responseFile, String contentType)
	{
		_resultContentType = contentType;
		if (contentType.startsWith("application/json"))
		{
			try
			{
				_resultPath = responseFile.getAbsolutePath();					
			}
			catch(Exception e)
			{
				_httpException = e;
			}
		}
	}
	
	/**
	 * Reads the response code first, because the session check below calls isHttpSuccessful, which
	 * depends on it. Any failure is stored in _httpException, and header and socket logging still
	 * run in the finally block when enabled.
	 */
	public void setHttp(HttpURLConnection conn)
	{
		try
		{
			_isHttpRequest = true;
			
			// codice della risposta (senza passare per InputStream)
			_httpResponseCode = conn.getResponseCode();
			
			_httpResponseMessage = conn.getResponseMessage();
			
			_httpRequestHeaderHost = conn.getRequestProperty("Host");
			_httpResponseHeaderLocation = conn.getHeaderField("Location");
			
			_httpRequestHeaderCookie = conn.getRequestProperty("Cookie");
			
			try //anche se potrebbe sollevare un eccezione nn la rendo tale ma solo un warning
			{
				final String clientDateString = conn.getRequestProperty("Date");
				_httpRequestHeaderDate = clientDateString;
				final String serverDateString = conn.getHeaderField("Date");
				_httpResponseHeaderDate = serverDateString;
				// The US locale makes English day and month names parse on any device. Both dates
				// go through one formatter and time zone, so their difference is unaffected by the
				// device zone. A missing request Date makes parse fail, which is logged, and the
				// skew stays 0.
				final SimpleDateFormat sdf = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				final Date clientDate = sdf.parse (clientDateString);
				final Date serverDate = sdf.parse (serverDateString);
				final long diff = clientDate.getTime() - serverDate.getTime(); // positiva se la data del client e' in anticipo
				_httpDiffHeaderDateMillis = diff;
				if( _httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED && Math.abs(_httpDiffHeaderDateMillis) > MAX_DIFF_DATE_MILLIS ) 
				{
					double diffSeconds = diff / 1000L;
					Log.e(LOG_TAG, "Confronto date. Client: " + clientDateString +
							", server: " + serverDateString + " (diff " + diffSeconds + " secondi)");
				}
			}
			catch (Exception e) 
			{
				Log.e(LOG_TAG, "Eccezione confronto date. " + Log.getStackTraceString(e));
			}
			
			// verifica cookie di sessione:
			// se la richiesta aveva un cookie e la risposta non ne imposta uno nuovo la sessione e' la stessa,
			// altrimenti e' una nuova sessione e salvo il cookie di risposta
			if (isHttpSuccessful() == true)
			{
				// Example: the request sent a Cookie and the reply has no Set-Cookie, so the same
				// session continues. Any other combination marks a new session and stores
				// Set-Cookie, possibly null. Only the presence of each cookie is logged, never its
				// value.
				final String requestCookie = conn.getRequestProperty("Cookie");
				final String responseCookie = conn.getHeaderField("Set-Cookie");
				
				final boolean log = Preferences.getInstance().getLogEnabled();
				if(log) Log.d(LOG_TAG, "Request Cookie: " + (requestCookie != null ? "presente" : "null"));
				if(log) Log.d(LOG_TAG, "Response Cookie: " + (responseCookie != null ? "presente" : "null"));
				
				if (requestCookie != null && responseCookie == null)
				{
					_isNewSession = false;
				}
				else
				{
					_isNewSession = true;
					_setCookie(responseCookie);
				}
			}
		}
		catch(Exception e)
		{
			_httpException = e;
		}
		finally
		{
			final boolean log = Preferences.getInstance().getLogEnabled();
			if(log) logHttpProtocol(conn); // recupero header di request e response e visualizo stato socket
			if(log) logHttpSocket(conn);
		}
	}
	
	/**
	 * Static, so it is shared by all instances; each logged response compares its socket with the
	 * one seen by the previous logged response of any instance.
	 */
	private static String _lastSocketId = null;
	/**
	 * Updated only by logHttpSocket, which runs only when logging is enabled; otherwise it keeps
	 * its initial true.
	 */
	private boolean _isNewSocket = true;
	// recupero lo stato della connessione e confronto il socket
	// non restituisce nessuna eccezione se manca
	private void logHttpSocket(HttpURLConnection conn) 
	{
		try {
			Method method;

			// getDeclaredMethod finds only methods declared by that exact runtime class, not
			// inherited ones; when any step is missing, the exception is caught and logged, never
			// propagated.
			method = conn.getClass().getDeclaredMethod("getHttpEngine"); 
			method.setAccessible(true);
			Object httpEngine = method.invoke(conn);
			
			method = httpEngine.getClass().getDeclaredMethod("getConnection");
			Object httpConnection = method.invoke(httpEngine);
			
			method = httpConnection.getClass().getDeclaredMethod("getSocket");
			method.setAccessible(true);
			Object socket = method.invoke(httpConnection);
			
			if(!socket.toString().equals(_lastSocketId)){
				_isNewSocket = true;
			}
			else{
				_isNewSocket = false;
			}

			Log.w(LOG_TAG, "Old Socket HTTP: " + _lastSocketId);
			Log.w(LOG_TAG, "New Socket HTTP: " + socket + " hash: " + socket.hashCode());
			
			_lastSocketId = socket.toString();
		}
		catch (Exception e) {
			final boolean log = Preferences.getInstance().getLogEnabled();
			if(log) Log.w(LOG_TAG, "Eccezione nel recupero socket HTTP: " + e);
		} 
	}
	
	/**
	 * Uses the same reflective chain to read request and response header objects and log them as
	 * text. Any missing method or null object ends in the catch block.
	 */
	private void logHttpProtocol(HttpURLConnection conn) {
		try {
			String info = "********** HTTP Info ********** ";
			
            Method method;

            method = conn.getClass().getDeclaredMethod("getHttpEngine"); 
            method.setAccessible(true);
            Object httpEngine = method.invoke(conn);

            method = httpEngine.getClass().getDeclaredMethod("getRequestHeaders");
            Object requestHeaders = method.invoke(httpEngine);

            method = requestHeaders.getClass().getDeclaredMethod("getHeaders");
            Object headerObject = method.invoke(requestHeaders);          

            method = headerObject.getClass().getDeclaredMethod("toHeaderString");
            Object headerString = method.invoke(headerObject);          
            
            info = info + "\n1. Request Header:\n" + headerString;

            method = httpEngine.getClass().getDeclaredMethod("getResponseHeaders");
            Object responsetHeaders = method.invoke(httpEngine);

            method = responsetHeaders.getClass().getDeclaredMethod("getHeaders");
            headerObject = method.invoke(responsetHeaders);          

            method = headerObject.getClass().getDeclaredMethod("toHeaderString");
            headerString = method.invoke(headerObject);          
            
            info = info + "\n2. Response Header:\n" + headerString;
            
            info = info + "********************";
            
            Log.w(LOG_TAG, info);
        } catch (Exception e) {
        	final boolean log = Preferences.getInstance().getLogEnabled();
        	if(log) Log.w(LOG_TAG, "Eccezione nel recupero header di richiesta e risposta: " + e);
        } 
	}
	
	/**
	 * Logs each ';'-separated part of a cookie string with a running number starting at 1; a null
	 * string logs nothing.
	 */
	private void _setCookieNew(String newCookie)
	{
		int count = 1;
		if(newCookie != null)
		{
			StringTokenizer tk = new StringTokenizer(newCookie, ";");
			while (tk.hasMoreTokens()) {
				Log.d(LOG_TAG, "Response cookie number " + count + ": " + tk.nextToken().trim());
				count++;
			}
		}
	}
	
	private void _setCookie(String newCookie)
	{
		_httpCookie = newCookie;
	}
	
	public boolean isNewSession()
	{
		return _isNewSession;
	}
	
	public String getHTTPCookie()
	{
		return _httpCookie;
	}
	
	public String getHttpRequestHeaderCookie()
	{
		return _httpRequestHeaderCookie;
	}
	
		public int getHTTPResponseCode()
	{
		return _httpResponseCode;
	}
	
	public String getHTTPResponseMessage()
	{
		return _httpResponseMessage;
	}
	
	/**
	 * Example: code 401 with message "Unauthorized" gives "401 Unauthorized".
	 */
	public String getHTTPResponse()
	{
		return _httpResponseCode + " " + _httpResponseMessage;
	}

	// _httpException -> ogni altra elaborazione del protocollo non andata correttamente
	public Throwable getHTTPException() {
		return _httpException;
	}
	public boolean isErrore504()
	{
		return (_httpResponseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
	}
	public boolean isException()
	{
		return (_httpException != null);
	}
	
	/**
	 * Needs both a 3xx code and a non-blank Location. Example: 302 with Location "   " gives
	 * false.
	 */
	public boolean isHttpRedirected()
	{
		return _httpResponseCode >= 300 && _httpResponseCode <= 399
				&&
				_httpResponseHeaderLocation!=null && _httpResponseHeaderLocation.trim().length() > 0 
		;
	}
	
	public String getHttpRequestHeaderHost()
	{
		return _httpRequestHeaderHost;
	}
	
	public String getHttpResponseRedirectedUrl()
	{
		return _httpResponseHeaderLocation;
	}

	/**
	 * Only 2xx codes succeed once setHttp has run; responses without HTTP data always count as
	 * successful.
	 */
	public boolean isHttpSuccessful()
	{
		boolean result = true;
		if (_isHttpRequest == true)
		{
			if      (_httpResponseCode < 200) result = false;
			else if (_httpResponseCode > 299)
			{
				result = false; // anche i redirect (3xx) non sono considerati successo
			}
		}
		return result;
	}
	
	public boolean isCmdError()
	{
		return _nerr == 1; // errore di comando
	}

	public boolean isSysError()
	{
		return _nerr == 2; // errore di sistema
	}

	/**
	 * True for a non-2xx HTTP status, nerr 1 or 2, or any stored exception.
	 */
	public boolean isError()
	{
		return isHttpSuccessful() == false || isApplicationError();
	}
	
	private boolean isApplicationError()
	{
		return isCmdError() || isSysError() || isException();
	}
	
	/**
	 * The priority order is: stored exception as a stack trace, then HTTP failure as status plus
	 * body plus a clock hint, then status plus body for nerr 1 or 2, otherwise the body alone.
	 * getResultString may read the result file to build the body.
	 */
	public String getErrorDetail()
	{
		String res;
		if (isException() == true)
		{
			res = Log.getStackTraceString(_httpException);
		}
		else if (isHttpSuccessful() == false)
		{
			String suggest = "";
			if( _httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED && Math.abs(_httpDiffHeaderDateMillis) > MAX_DIFF_DATE_MILLIS ) 
			{
				suggest += "\n\nControllare le impostazioni data e ora del dispositivo";
			}
			res = getHTTPResponse() + "\n\n" + getResultString() + suggest;
		}
		// ogni altro caso
		else
		{
			res = (isCmdError() || isSysError()) ? (getHTTPResponse() + "\n\n" + getResultString()) : getResultString();
		}
		return res;
	}
	
	public String getResultPath()
	{
		return _resultPath;
	}
	
	/**
	 * Sizes the buffer by the file's byte length, which is at least the number of chars FileReader
	 * decodes for single-byte and UTF-8 text. It re-runs setContentString with processJson false,
	 * so JSON is not parsed again while text/plain and XML are. Every error is swallowed, leaving
	 * _result as it was.
	 */
	public void readResultFileAsString()
	{
        try
        {
	        BufferedReader fin = new BufferedReader(new FileReader(new File(_resultPath)));
	        int len = (int)new File(_resultPath).length();
	        
	        // Create buffers
	        CharBuffer cb = null;
	        
	        int numr = 0;
	        
	        // Read content
        	if (numr != -1)
	        {
        		cb = CharBuffer.allocate(len);
        		fin.read(cb);
	        }
	        fin.close();
	        
	        String s = new String(cb.array(), 0, cb.position());
	        setContentString(s, _resultContentType, _resultCharset, false);
        }
        catch (Throwable t) {}
	}
	
	/**
	 * Loads lazily from _resultPath; while _result stays empty, as with an empty file, every call
	 * reads the file again.
	 */
	public String getResultString()
	{
		final String result;
		if (_result != null && _result.length() > 0)
		{
			result = _result;
		}
		else
		{
			readResultFileAsString();
			result = _result;
		}

		return result;
	}
	
	/**
	 * Each char is narrowed to its low 8 bits. Example: 'é' (U+00E9) becomes 0xE9 and '€' (U+20AC)
	 * becomes 0xAC, so the bytes match ISO-8859-1 only for chars up to U+00FF.
	 */
	public byte[] getResultByteArray()
	{
		int resultLen = _result.length();
		byte[] byteArray = new byte[resultLen];
		for(int i = 0; i < resultLen; i++){
			byte b = (byte)_result.charAt(i);
			byteArray[i] = b;
		}
		return byteArray;
	}
	
	public String getErrorString()
	{
		return getErrorString(true);
	}
	
	/**
	 * The priority order is: stored exception message, then serr for nerr 1 or 2, then the XML
	 * message, a 504 timeout text or a generic text. The non-human form appends the code or HTTP
	 * status. Example: _serr "A|B" with _nerr 1 gives "A\nB" or "A|B (1)".
	 */
	public String getErrorString(boolean isHumanReadable)
	{
		final String result;
		if (isException() == true)
		{
			if( isHumanReadable )
			{
				result = _httpException.getMessage();
			}
			else
			{
				result = _httpException.getMessage();
			}
		}
		else if (isCmdError() == true || isSysError() == true)
		{
			if( isHumanReadable )
			{
				result = _serr.replace('|', '\n');
			}
			else
			{
				result = _serr + " (" + _nerr + ")";
			}
		}
		else
		{
			if( isHumanReadable )
			{
				if( _xmlMessage!=null && _xmlMessage.length() > 0 )
				{
					result = _xmlMessage;
				}
				else if( isErrore504() )
				{
					result = "Time out scaduto durante la richiesta" + " (" + getHTTPResponse() + ")";
				}
				else
				{
					result = "Messaggio di errore non specificato" + " (" + getHTTPResponse() + ")";
				}
			}
			else
			{
				if( _xmlMessage!=null && _xmlMessage.length() > 0 )
				{
					result = _xmlMessage + " (" + getHTTPResponse() + ")";
				}
				else if( isErrore504() )
				{
					result = "Time out scaduto durante la richiesta" + " (" + getHTTPResponse() + ")";
				}
				else
				{
					result = "Messaggio di errore non specificato" + " (" + getHTTPResponse() + ")";
				}
			}
		}

		return result;
	}
	
	/**
	 * Built for logging; it includes the full body text, so the output can be long.
	 */
	public String toString()
	{
		String result = "";
		String sep = "; ";
		
		result = result + super.toString();
		result = result + sep + "_httpResponseCode = " + _httpResponseCode;
		result = result + sep + "_httpResponseMessage = '" + _httpResponseMessage + "'";
		result = result + sep + "_httpCookie = '" + _httpCookie + "'";
		result = result + sep + "_nerr = '" + _nerr + "'";
		result = result + sep + "_serr = '" + _serr + "'";
		result = result + sep + "_result = '" + _result + "'";
		
		return result;
	}
}
