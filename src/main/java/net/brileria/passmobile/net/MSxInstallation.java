/*
 * Models one configured server installation on the device, with its logins, companies, apps,
 * archives and script files, and stores the installation row in a local database built from
 * bundled SQL assets. An installation owns a list of Login objects, each Login owns Azienda
 * objects and each Azienda owns App objects, so preference resets cascade down that chain. The
 * static nested App class reads an app folder's app.info and its .marc files into Archivio and
 * Sprix records, then orders the archives so that each one comes after the archives it depends on.
 * Most setters that take values reported by the server return whether anything changed, so the
 * caller can decide whether to persist. createDatabase runs the table-creation script against the
 * same database file that save and remove open, and each of these opens and closes that file
 * within the call.
 */
package net.brileria.passmobile.net;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import net.brileria.passmobile.MSxObjectBuilder;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSxInstallation
{
	/**
	 * Only getGiorniDaUltimoControlloRemoto logs under this tag; every other log call in this file
	 * uses the literal "PassMobile".
	 */
	private static final String LOG_TAG = "PM_" + MSxInstallation.class.getSimpleName();

	public static final String nomeDatabase = "mexapp.db";
	public static final String nomeConfigFile = "passmobile.json";

	public static final String assetPathCreateTable = "sql/createTable.sql";
	public static final String assetPathInsertIntoServer = "sql/insertIntoServer.sql";

	/**
	 * Resolved once, when the class is initialised, and shared by pathDatabase and pathConfigFile.
	 * save, remove and createDatabase append nomeDatabase to it with no separator inserted in
	 * between.
	 */
	public static final String pathRoot = MFileHandler.getPublicDirInSDCard();
	public static final String pathDatabase = pathRoot;
	public static final String pathConfigFile = pathRoot;

	/**
	 * Only remove builds its DELETE from this table name; the INSERT used by save comes entirely
	 * from the asset script.
	 */
	public String tableName = "server";
	/**
	 * Row key: the first placeholder that save fills and the WHERE value in remove.
	 * CopyInstallation leaves it untouched.
	 */
	public int id;

	public boolean isLive = true;
	public String dominio = "";

	public String indirizzo = "";
	/**
	 * getUrl appends a port only when this differs from -1.
	 */
	public int porta = GlobalSettings.PORT_UNDEFINED;

	public String indirizzoMxServer = "";
	public int portaMxServer = GlobalSettings.PORT_UNDEFINED;

	public boolean isSicuro = true;

	public boolean useAlias = false;
	public boolean isSicuroAlias = true;
	public String indirizzoAlias = "";
	public int portaAlias = GlobalSettings.PORT_UNDEFINED;
	public String _indirizzoPortaMxServer;

	/**
	 * pxpver, idinst and scadsap start at -1, -1 and an empty string, and are replaced through
	 * setPxpVer, setIdInst and setScadSap, which report whether the value changed.
	 */
	public int pxpver = -1;
	public int idinst = -1;
	public String scadsap = "";

	public boolean bloccata = false;
	public boolean bloccoRemoto = false;
	public String motivoBlocco = "";

	public boolean isSelezionato = false;
	/**
	 * Raw list of Login instances. resetPreferita and toJson cast every element to Login, so any
	 * other type stored through setLogins fails with ClassCastException there.
	 */
	private List logins = new ArrayList();
	private boolean misPreferita = false;

	/**
	 * Copies the connection, alias, licence, block and selection fields plus the preferred flag
	 * from another installation. id, tableName, the MxServer address and port, and the logins list
	 * are not copied, so the receiver keeps its own row key and its own logins.
	 */
	public void CopyInstallation(MSxInstallation copy_installation)
	{
		idinst = copy_installation.idinst;
		scadsap = copy_installation.scadsap;
		pxpver = copy_installation.pxpver;
		isLive = copy_installation.isLive;
		dominio = copy_installation.dominio;
		indirizzo = copy_installation.indirizzo;
		porta = copy_installation.porta;
		isSicuro = copy_installation.isSicuro;
		useAlias = copy_installation.useAlias;
		isSicuroAlias = copy_installation.isSicuroAlias;
		indirizzoAlias = copy_installation.indirizzoAlias;
		portaAlias = copy_installation.portaAlias;
		isSelezionato = copy_installation.isSelezionato;
		bloccata = copy_installation.bloccata;
		motivoBlocco = copy_installation.motivoBlocco;
		bloccoRemoto = copy_installation.bloccoRemoto;

		misPreferita = copy_installation.isPreferita();
	}

	/**
	 * Starts a cascade: clears this flag, then each Login clears its own flag and calls
	 * resetPreferita on its companies, which in turn clear the flag on every app they hold.
	 */
	public void resetPreferita()
	{
		misPreferita = false;
		for (Object login : logins)
		{
			((Login) login).resetPreferita();
		}
	}

	public boolean isPreferita()
	{
		return misPreferita;
	}

	public void setPreferita(boolean pred)
	{
		misPreferita = pred;
	}

	/**
	 * GlobalUtils turns the scadsap date into a day count. isScaduta reads a negative count as
	 * expired.
	 */
	public long getGiorniAllaScadenza()
	{
		long res = GlobalUtils.getGiorniAllaScadenza(scadsap);
		return res;
	}

	/**
	 * Zero days left still counts as valid. For example, a count of 0 gives false and a count of
	 * -1 gives true.
	 */
	public boolean isScaduta()
	{
		boolean res;
		if (getGiorniAllaScadenza() >= 0)
		{
			res = false;
		}
		else
		{
			res = true;
		}
		return res;
	}

	public void setBloccata(boolean bloccata)
	{
		this.bloccata = bloccata;
	}

	public void setBloccoRemoto(boolean bloccoRemoto)
	{
		this.bloccoRemoto = bloccoRemoto;
	}

	public void setMotivoBlocco(String motivoBlocco)
	{
		this.motivoBlocco = motivoBlocco;
	}

	public boolean isBloccata()
	{
		return bloccata;
	}

	public String getMotivoBlocco()
	{
		return motivoBlocco;
	}

	public boolean isBloccoRemoto()
	{
		return bloccoRemoto;
	}

	/**
	 * Returns true if the blocked flag, the reason or the remote flag differs from before. When
	 * unblocking, the reason passed in is ignored and the stored reason is cleared. For example,
	 * with the current state (true, "X", false), calling (false, "Y", false) returns true and
	 * leaves the reason as "".
	 */
	public boolean setBloccata(boolean bloccata, String motivoBlocco, boolean bloccoRemoto)
	{
		boolean ret = false;

		ret = ret | (this.bloccata != bloccata);

		setBloccata(bloccata);

		if (bloccata)
		{
			ret = ret | !this.motivoBlocco.equals(motivoBlocco);
			setMotivoBlocco(motivoBlocco);
		}
		else
		{
			ret = ret | !this.motivoBlocco.equals("");
			setMotivoBlocco("");
		}

		ret = ret | (this.bloccoRemoto != bloccoRemoto);
		setBloccoRemoto(bloccoRemoto);

		return ret;
	}

	/**
	 * Stores the value either way and returns whether it differed from the previous one.
	 * setScadSap and setIdInst below follow the same pattern.
	 */
	public boolean setPxpVer(int pxpVer)
	{
		boolean ret = false;
		ret = ret | (this.pxpver != pxpVer);
		this.pxpver = pxpVer;
		return ret;
	}

	public boolean setScadSap(String scadSap)
	{
		boolean ret = false;
		ret = ret | !this.scadsap.equals(scadSap);
		this.scadsap = scadSap;
		return ret;
	}

	public boolean setIdInst(int idInst)
	{
		boolean ret = false;
		ret = ret | (this.idinst != idInst);
		this.idinst = idInst;
		return ret;
	}

	public String toJsonString()
	{
		JSONObject json = toJson();
		return json.toString();
	}

	/**
	 * Writes the connection and alias settings, the selection flag and one entry per login.
	 * pxpver, idinst, scadsap, the block fields and id are not part of the output. Any
	 * JSONException is rethrown unchecked.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();

		try
		{
			json.put("isLive", this.isLive);
			json.put("dominio", this.dominio);
			json.put("isSicuro", this.isSicuro);
			json.put("indirizzo", this.indirizzo);
			json.put("porta", this.porta);
			json.put("useAlias", this.useAlias);
			json.put("isSicuroAlias", this.isSicuroAlias);
			json.put("indirizzoAlias", this.indirizzoAlias);
			json.put("portaAlias", this.portaAlias);
			json.put("isSelezionato", this.isSelezionato);

			JSONArray jsonLogins = new JSONArray();
			for (int i = 0; i < this.logins.size(); i++)
			{
				// Login.toJson is private but reachable here because Login is an inner class of
				// this one. It returns a String, so the array holds that text rather than a nested
				// JSONObject.
				jsonLogins.put(((Login) this.logins.get(i)).toJson());
			}
			json.put("logins", jsonLogins);

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return json;
	}

	public void saveToJsonFile(String pathJson)
	{
	}

	public static MSxInstallation loadFromJsonFile(String pathJson)
	{
		String json = "";
		return fromJson(json);
	}

	private static MSxInstallation fromJson(String json)
	{
		MSxInstallation res = new MSxInstallation();
		return res;
	}

	/**
	 * Fills the asset INSERT with this object's fields, then executes it on the main database. The
	 * database is closed even when the query throws, and any failure, including a missing asset,
	 * comes back as a RuntimeException.
	 */
	public void save()
	{
		boolean isNew = true;
		if (isNew)
		{
			String cmd;
			StringBuffer insertInto = new StringBuffer();

			AssetManager assetManager = MGlobal.getContext().getResources().getAssets();

			try
			{
				// Reads the asset one byte at a time and appends each byte as one char.
				InputStream is = assetManager.open(assetPathInsertIntoServer);

				int chr;
				while ((chr = is.read()) != -1)
				{
					insertInto.append((char) chr);
				}

				is.close();

				cmd = insertInto.toString();

				// Each call below replaces the leftmost remaining '?', so the order of these calls
				// must match the column order of the asset statement. The order is id, isLive,
				// indirizzo, porta, indirizzoAlias, portaAlias, dominio, isSelezionato.
				String placeHolderSql = "?";

				// Every value is turned into text and quoted, so numbers and booleans are also
				// sent as string literals. For example, isLive true becomes 'true' and porta 443
				// becomes '443'.
				cmd = replaceFirstPlaceHolder(cmd, placeHolderSql, "" + id);
				cmd = replaceFirstPlaceHolder(cmd, placeHolderSql, "" + isLive);
				cmd = replaceFirstPlaceHolder(cmd, placeHolderSql, "" + indirizzo);
				cmd = replaceFirstPlaceHolder(cmd, placeHolderSql, "" + porta);
				cmd = replaceFirstPlaceHolder(cmd, placeHolderSql, "" + indirizzoAlias);
				cmd = replaceFirstPlaceHolder(cmd, placeHolderSql, "" + portaAlias);

				cmd = replaceFirstPlaceHolder(cmd, placeHolderSql, "" + dominio);

				cmd = replaceFirstPlaceHolder(cmd, placeHolderSql, "" + isSelezionato);

				MxDBNative db = new MxDBNative();

				String pathDB = pathDatabase + nomeDatabase;
				Log.e("PassMobile", "Apertura database principale: " + pathDB);
				db.apriDB(pathDB);

				try
				{
					Log.e("PassMobile", "Esegui query di salvataggio: " + cmd);
					db.eseguiQuery(cmd);
				}
				finally
				{
					db.chiudiDB();
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Replaces only the first occurrence of the placeholder's first character and leaves the text
	 * unchanged when it is absent. For example, "VALUES (?, ?)" with the value O'K becomes "VALUES
	 * ('O''K', ?)".
	 */
	private String replaceFirstPlaceHolder(String s, String placeHolder, String value)
	{
		int index = s.indexOf(placeHolder.charAt(0));
		if (index != -1)
		{
			// Single quotes are doubled so the value stays inside the SQL string literal
			s = s.substring(0, index) + "'" + value.replace("'", "''") + "'" + s.substring(index + 1, s.length());
		}
		return s;
	}

	private void removeLogins()
	{
		for (int i = 0; i < logins.size(); i++)
		{
			Login l = (Login) logins.get(i);
			l.remove();
		}
	}

	/**
	 * Deletes this installation's row by id, using the same open, execute and close-in-finally
	 * pattern as save.
	 */
	public void remove()
	{
		String cmd;

		cmd = "DELETE FROM " + tableName + " WHERE id = " + id + ";";

		MxDBNative db = new MxDBNative();

		String pathDB = pathDatabase + nomeDatabase;
		Log.e("PassMobile", "Apertura database principale: " + pathDB);
		db.apriDB(pathDB);

		try
		{
			Log.e("PassMobile", "Esegui query di salvataggio: " + cmd);
			db.eseguiQuery(cmd);
		}
		finally
		{
			db.chiudiDB();
		}
	}

	/**
	 * Login, Azienda and SottoAzienda are inner classes, so they need an enclosing installation.
	 * These factories supply it; App is static and could be built without one.
	 */
	public Login createLogin()
	{
		Login res = new Login();
		return res;
	}

	public Azienda createAzienda()
	{
		Azienda res = new Azienda();
		return res;
	}

	public App createApp()
	{
		App res = new App();
		return res;
	}

	public String getUrl()
	{
		String url;

		if (isSicuro)
		{
			url = "https://";
		}
		else
		{
			url = "http://";
		}
		url += indirizzo;
		if (porta != -1)
		{
			url += ":" + porta;
		}

		url += GlobalSettings.HTTP_SERVER_CONTEXT;

		return url;
	}

	/**
	 * Opens the database before reading the asset, so the finally block can close it on every
	 * path. A failure is logged with its stack trace and then rethrown unchecked.
	 */
	public static void createDatabase()
	{
		MxDBNative db = new MxDBNative();

		String pathDB = pathDatabase + nomeDatabase;
		Log.e("PassMobile", "Apertura database principale: " + pathDB);
		db.apriDB(pathDB);

		//- Creo il buffer per salvare il contenuto dell'asset
		StringBuffer createTable = new StringBuffer();

		//- Apro l'asset
		AssetManager assetManager = MGlobal.getContext().getResources().getAssets();

		try
		{
			// - Apro la stream verso l'asset
			InputStream is = assetManager.open(assetPathCreateTable);

			// - Leggo l' asset
			int chr;
			while ((chr = is.read()) != -1)
			{
				createTable.append((char) chr);
			}
			//- Chiudo la stream verso l'asset
			is.close();

			String createTableCmd = createTable.toString();

			// Statements are split on every ';' in the script. Each piece is trimmed, and pieces
			// that are empty, such as the text after the last ';', are skipped.
			StringTokenizer cmdTokenizer = new StringTokenizer(createTableCmd, ";");
			while (cmdTokenizer.hasMoreTokens())
			{
				String cmd = cmdTokenizer.nextToken().trim();
				// A piece that begins with "--" is skipped as a whole, including any statement
				// that follows the comment line before the next ';'.
				if (cmd.length() > 0 && !cmd.startsWith("--"))
				{
					Log.e("PassMobile", "Esecuzione creazione tabella: " + cmd);
					db.eseguiQuery(cmd);
				}
			}

		}
		catch (Exception e)
		{
			Log.e("PassMobile",
			      "Errore esecuzione creazione tabelle database principale: " + Log.getStackTraceString(e));
			throw new RuntimeException(e);
		}
		finally
		{
			db.chiudiDB();
		}
	}

	/**
	 * Returns the field itself, not a copy, so changes made by the caller show up in this
	 * installation.
	 */
	public List<Login> getLogins()
	{
		return logins;
	}

	public void setLogins(List logins)
	{
		this.logins = logins;
	}

	/**
	 * Static description of one installed app: its licence and block state, its local or remote
	 * origin and its inner install state, plus the archives (.marc) and script files (.es) listed
	 * in its app.info. createFromPath fills it from disk, and getArchiviInOrdine gives the
	 * archives in dependency order.
	 */
	public static class App
	{
		public static final String APP = "App";

		public static final String APPINFO_FILENAME = "app.info";

		public static final String APPINFO_SECTION_ID = "ID";
		public static final String APPINFO_SECTION_ARCHIVIOMOBILE_PREFIX = "ArchivioMobile";
		public static final String APPINFO_SECTION_SPRIXMOBILE_PREFIX = "SprixMobile";
		public static final String APPINFO_SECTION_CONTROLLOAPP_PREFIX = "CollageControlloMobile";
		public static final String APPINFO_SECTION_ESTENSIONECOLLAGEMOBILE_PREFIX = "EstensioneCollageMobile";
		public static final String APPINFO_SECTION_ESTENSIONESPRIXMOBILE_PREFIX = "EstensioneSprixMobile";

		public static final String MARC_FILE_EXTENSION = ".marc";
		public static final String SPRIX_FILE_EXTENSION = ".es";

		public static final String MARC_SECTION_ID = "ID";
		public static final String MARC_SECTION_TABELLA_PREFIX = "Tabella";
		public static final String MARC_SECTION_CAMPO_PREFIX = "Campo";

		public static final int STATO_UNKNOWN = 0;
		public static final int STATO_ONLY_LOCAL = 1;
		public static final int STATO_LOCAL_REMOTE_NOT_UPDATED = 2;
		public static final int STATO_LOCAL_REMOTE_UPDATED = 3;
		public static final int STATO_ONLY_REMOTE = 4;
		public static final int STATO_BLOCKED = 5;

		public static final String STATO_UNKNOWN_STRING = "";
		public static final String STATO_ONLY_LOCAL_STRING = "Da disinstallare";
		public static final String STATO_LOCAL_REMOTE_NOT_UPDATED_STRING = "Da aggiornare";
		public static final String STATO_LOCAL_REMOTE_UPDATED_STRING = "Aggiornata";
		public static final String STATO_ONLY_REMOTE_STRING = "Da installare";

		public static final int SYNC_TYPE_UNKNOWN = 0;
		public static final int SYNC_TYPE_INITIAL = 1;
		public static final int SYNC_TYPE_BIDIRECTIONAL = 2;
		public static final int SYNC_TYPE_POSTUPDATE = 3;

		public static final String ORIGINE_UNKNOWN = "";
		public static final String ORIGINE_LOCAL = "L";
		public static final String ORIGINE_REMOTE = "R";
		public static final String ORIGINE_LOCAL_REMOTE = "LR";

		public static final String STATE_INNER_NOT_INSTALLED = "NI";
		public static final String STATE_INNER_INSTALLED_NODATA = "I";
		public static final String STATE_INNER_INSTALLED_WITHDATASTRUCT = "IDS";
		public static final String STATE_INNER_INSTALLED_WITHDATAVALUES = "IDV";
		public static final String STATE_INNER_UPDATED_COPIED = "UC";
		public static final String STATE_INNER_UPDATED_DOWNLOADED = "UD";
		public static final String STATE_INNER_UPDATED_WITHDBCOPIED = "U";
		public static final String STATE_INNER_UPDATED_WITHDATAVALUES = "UDV";
		public static final String STATE_INNER_UPDATED_WITHDATASTRUCT = "UDS";

		/**
		 * Holds one of the STATE_INNER_* codes and starts at not installed. getSyncType maps it to
		 * a synchronisation kind.
		 */
		private String innerState = STATE_INNER_NOT_INSTALLED;
		/**
		 * Holds one of the ORIGINE_* codes. getState combines it with aggiornata, and
		 * setAggiornata(true) forces it to "LR".
		 */
		public String origine = ORIGINE_UNKNOWN;

		public String percorso;
		public String percorsoZip;
		public String percorsoJson;
		public String percorsoDatabase;
		public String percorsoDownload;
		public boolean aggiornata = false;
		public boolean isOnline = false;

		public String motivoWarning = "";

		public String dataScadenza = "";
		public int livelloLicenza = -1;
		public boolean bloccata = false;
		public boolean bloccoRemoto = false;
		public String motivoBlocco = "";
		public String dataControlloRemoto = "";

		public String codice = "";
		public String chkApp = "";
		public String nome = "";
		public String versione = "";
		public String versionePrec = "";
		public boolean isSelected = false;

		private List marcFileNames = new ArrayList();
		private List sprixFileNames = new ArrayList();

		private List archivi = new ArrayList();
		private List sprix = new ArrayList();

		private boolean mispreferita = false;

		public boolean isPreferita()
		{
			return mispreferita;
		}

		public void setPreferita(boolean pred)
		{
			mispreferita = pred;
		}

		/**
		 * IDS maps to INITIAL, IDV and UDV map to BIDIRECTIONAL, and UDS maps to POSTUPDATE. Every
		 * other code, including I, U, UC, UD and NI, gives SYNC_TYPE_UNKNOWN.
		 */
		public int getSyncType()
		{
			String innerState = getInnerState();

			int res = SYNC_TYPE_UNKNOWN;

			if (innerState.equals(STATE_INNER_INSTALLED_NODATA))
			{
			}
			if (innerState.equals(STATE_INNER_INSTALLED_WITHDATASTRUCT))
			{
				res = SYNC_TYPE_INITIAL;
			}
			else if (innerState.equals(STATE_INNER_INSTALLED_WITHDATAVALUES)
			         || innerState.equals(STATE_INNER_UPDATED_WITHDATAVALUES))
			{
				res = SYNC_TYPE_BIDIRECTIONAL;
			}
			else
			{
				if (innerState.equals(STATE_INNER_UPDATED_WITHDBCOPIED))
				{
				}
				if (innerState.equals(STATE_INNER_UPDATED_WITHDATASTRUCT))
				{
					res = SYNC_TYPE_POSTUPDATE;
				}
			}
			return res;
		}

		/**
		 * "L" gives ONLY_LOCAL and "R" gives ONLY_REMOTE. "LR" gives UPDATED or NOT_UPDATED
		 * depending on aggiornata, and anything else, including the empty string left by
		 * resetState, gives UNKNOWN. STATO_BLOCKED is never returned.
		 */
		public int getState()
		{
			int stato = STATO_UNKNOWN;

			if (origine.equals(ORIGINE_LOCAL))
			{
				stato = STATO_ONLY_LOCAL;
			}
			else if (origine.equals(ORIGINE_REMOTE))
			{
				stato = STATO_ONLY_REMOTE;
			}
			else if (origine.equals(ORIGINE_LOCAL_REMOTE))
			{
				if (aggiornata)
				{
					stato = STATO_LOCAL_REMOTE_UPDATED;
				}
				else
				{
					stato = STATO_LOCAL_REMOTE_NOT_UPDATED;
				}
			}

			return stato;
		}

		public String getInnerState()
		{
			return innerState;
		}

		public void setInnerState(String innerState)
		{
			this.innerState = innerState;
		}

		/**
		 * Translates getState into the Italian label shown to the user. Because getState never
		 * yields STATO_BLOCKED, the default branch only covers UNKNOWN.
		 */
		public String getStateDescription()
		{
			String res;

			int stato = getState();

			switch (stato)
			{
				case STATO_ONLY_LOCAL:
					res = STATO_ONLY_LOCAL_STRING;
					break;

				case STATO_ONLY_REMOTE:
					res = STATO_ONLY_REMOTE_STRING;
					break;

				case STATO_LOCAL_REMOTE_NOT_UPDATED:
					res = STATO_LOCAL_REMOTE_NOT_UPDATED_STRING;
					break;

				case STATO_LOCAL_REMOTE_UPDATED:
					res = STATO_LOCAL_REMOTE_UPDATED_STRING;
					break;

				case STATO_UNKNOWN:
				default:
					res = STATO_UNKNOWN_STRING;
					break;
			}

			return res;
		}

		public String getCodice()
		{
			return codice;
		}

		public String getChkApp()
		{
			return chkApp;
		}

		public String getNome()
		{
			return nome;
		}

		public String getVersione()
		{
			return versione;
		}

		public String getVersionePrec()
		{
			return versionePrec;
		}

		public boolean isSelected()
		{
			return isSelected;
		}

		public void setChkApp(String chkApp)
		{
			this.chkApp = chkApp;
		}

		public void setCodice(String codice)
		{
			this.codice = codice;
		}

		public void setNome(String nome)
		{
			this.nome = nome;
		}

		public void setVersionePrec(String versione)
		{
			this.versionePrec = versione;
		}

		public void setVersione(String versione)
		{
			this.versione = versione;
		}

		public void setSelected(boolean selected)
		{
			isSelected = selected;
		}

		public String getOrigine()
		{
			return origine;
		}

		public void setOrigine(String origine)
		{
			this.origine = origine;
		}

		public Boolean getAggiornata()
		{
			return aggiornata;
		}

		/**
		 * Setting true also marks the app as present both locally and remotely. Setting false
		 * leaves origine unchanged, and a null argument throws when it is unboxed.
		 */
		public void setAggiornata(Boolean aggiornata)
		{
			this.aggiornata = aggiornata;
			if (aggiornata)
			{
				this.origine = ORIGINE_LOCAL_REMOTE;
			}
		}

		public void setLivelloLicenza(int livelloLicenza)
		{
			this.livelloLicenza = livelloLicenza;
		}

		public void setDataScadenza(String dataScadenza)
		{
			this.dataScadenza = dataScadenza;
		}

		public void setBloccata(boolean bloccata)
		{
			this.bloccata = bloccata;
		}

		public void setBloccoRemoto(boolean bloccoRemoto)
		{
			this.bloccoRemoto = bloccoRemoto;
		}

		/**
		 * An empty argument stores today's date as yyyyMMdd in the device's default time zone. The
		 * return value tells whether the stored date changed. For example, calling with "" twice
		 * on the same day returns true, then false.
		 */
		public boolean setDataControlloRemoto(String dataControlloRemoto)
		{
			String oldDataControlloRemoto = this.dataControlloRemoto;
			if (!dataControlloRemoto.isEmpty())
			{
				this.dataControlloRemoto = dataControlloRemoto;
			}
			else
			{
				Date now = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				String nowString = formatter.format(now);
				this.dataControlloRemoto = nowString;
			}
			return !this.dataControlloRemoto.equals(oldDataControlloRemoto);
		}

		public void setMotivoBlocco(String motivoBlocco)
		{
			this.motivoBlocco = motivoBlocco;
		}

		public void setMotivoWarning(String motivoWarning)
		{
			this.motivoWarning = motivoWarning;
		}

		/**
		 * Same change tracking as the installation's three-argument setBloccata. In addition, the
		 * remote check date is updated only while a remote block is active, and a changed date
		 * also counts as a change.
		 */
		public boolean setBloccata(boolean bloccata, String motivoBlocco, boolean bloccoRemoto,
		                           String dataControlloRemoto)
		{
			boolean ret = false;

			ret = ret | (this.bloccata != bloccata);

			setBloccata(bloccata);

			if (bloccata)
			{
				ret = ret | !this.motivoBlocco.equals(motivoBlocco);
				setMotivoBlocco(motivoBlocco);
			}
			else
			{
				ret = ret | !this.motivoBlocco.equals("");
				setMotivoBlocco("");
			}

			ret = ret | (this.bloccoRemoto != bloccoRemoto);
			setBloccoRemoto(bloccoRemoto);

			if (bloccoRemoto)
			{
				ret = ret | setDataControlloRemoto(dataControlloRemoto);
			}

			return ret;
		}

		/**
		 * Always refreshes the remote check date, so an empty date argument stamps today. Its
		 * change flag is combined with the expiry and licence-level checks.
		 */
		public boolean setLicenza(String dataScadenza, int livelloLicenza, String dataControlloRemoto)
		{
			boolean ret = false;

			ret = ret | !this.dataScadenza.equals(dataScadenza);
			setDataScadenza(dataScadenza);

			ret = ret | (this.livelloLicenza != livelloLicenza);
			setLivelloLicenza(livelloLicenza);

			ret = ret | setDataControlloRemoto(dataControlloRemoto);

			return ret;
		}

		public int getLivelloLicenza()
		{
			return livelloLicenza;
		}

		public String getDataScadenza()
		{
			return dataScadenza;
		}

		public boolean isBloccata()
		{
			return bloccata;
		}

		public String getMotivoBlocco()
		{
			return motivoBlocco;
		}

		public String getMotivoWarning()
		{
			return motivoWarning;
		}

		public boolean isBloccoRemoto()
		{
			return bloccoRemoto;
		}

		public String getDataControlloRemoto()
		{
			return dataControlloRemoto;
		}

		/**
		 * Counts whole days from local midnight of the stored yyyyMMdd date to now, using integer
		 * division, so partial days are dropped. An empty or null date, or one that does not
		 * parse, throws RuntimeException.
		 */
		public long getGiorniDaUltimoControlloRemoto()
		{
			long milliseconds_for_one_day = 24 * 60 * 60 * 1000;

			String dataUltimoControllo = getDataControlloRemoto();

			if (dataUltimoControllo == null || dataUltimoControllo.isEmpty())
			{
				throw new RuntimeException(
						"Data controllo remoto non valorizzata: " + dataUltimoControllo);
			}

			Date date2 = null;

			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			try
			{
				date2 = format.parse(dataUltimoControllo);
				date2.setTime(date2.getTime());
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}

			Date now = new Date();

			long milli_date1 = now.getTime();
			long milli_date2 = date2.getTime();

			// For example, if the stored date is today and it is now 23:00, the difference is
			// 82,800,000 ms. Divided by 86,400,000 that gives 0; thirty-six hours after midnight
			// gives 1.
			long res = (milli_date1 - milli_date2) / milliseconds_for_one_day;

			SimpleDateFormat formatterLong = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm:ss.SSS Z",
			                                                      Locale.ITALY);
			SimpleDateFormat formatterShort = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm:ss.SSS Z",
			                                                       Locale.ITALY);

			String nowString = formatterLong.format(now);
			String dataUltimoControlloString = formatterShort.format(date2);

			Log.e(LOG_TAG, "DataOra corrente: " + nowString + " vs DataOra controllo remoto: "
			               + dataUltimoControlloString + " => " + res + " gg");

			return res;
		}

		/**
		 * Same rule as the installation's expiry check, but it reads dataScadenza instead of
		 * scadsap.
		 */
		public long getGiorniAllaScadenza()
		{
			long res = GlobalUtils.getGiorniAllaScadenza(getDataScadenza());
			return res;
		}

		public boolean isScaduta()
		{
			boolean res;
			if (getGiorniAllaScadenza() >= 0)
			{
				res = false;
			}
			else
			{
				res = true;
			}
			return res;
		}

		/**
		 * Text for logging the licence and block state; string values are wrapped in single
		 * quotes.
		 */
		public String getInfo()
		{
			String res = "(";
			res += "dataScadenza: '" + getDataScadenza() + "'";
			res += ", livelloLicenza: " + getLivelloLicenza();
			res += ", bloccata: " + isBloccata();
			res += ", motivoBlocco: '" + getMotivoBlocco() + "'";
			res += ", bloccoRemoto: " + isBloccoRemoto();
			res += ", dataControlloRemoto: '" + getDataControlloRemoto() + "'";

			res += ")";
			return res;
		}

		/**
		 * Sets origine to the empty string, which equals ORIGINE_UNKNOWN, so getState reports
		 * STATO_UNKNOWN until the origin is set again.
		 */
		public void resetState()
		{
			this.origine = "";
			this.aggiornata = false;
		}

		public void createDatabase()
		{
		}

		private void removeFiles()
		{
		}

		private void removeArchivi()
		{
		}

		public void remove()
		{
		}

		/**
		 * Returns null when the .marc file for the archive name is missing in the current app
		 * directory. Otherwise it returns the file parsed as INI.
		 */
		public MxDBObject getMarcFromArcName(String marcFileName)
		{
			MxDBObject res;

			String marcFilePath = getMarcPathFromArcName(marcFileName);
			File f = new File(marcFilePath);
			if (f.exists())
			{
				MSxObjectBuilder objectBuilder = new MSxObjectBuilder();

				res = objectBuilder.createFromIni(marcFilePath);
			}
			else
			{
				res = null;
			}

			return res;
		}

		/**
		 * Searches a .marc structure for the field that matches fieldName, loading the structure
		 * from arcName when marc is null. It returns the first matching section, or null when
		 * nothing matches or the file is missing.
		 */
		public MxDBObject getMarcFieldFromSprixName(String arcName, String fieldName,
		                                            MxDBObject marc)
		{
			MxDBObject res = null;

			if (marc == null)
			{
				marc = getMarcFromArcName(arcName);
			}

			if (marc == null)
			{
				return res;
			}

			String[] marcSections = marc.getPropertyNames();

			boolean isReadWriteArc = false;
			for (int j = 0; j < marcSections.length; j++)
			{

				MxDBObject propertyValue = (MxDBObject) marc.getPropertyValue(marcSections[j]);

				// The ID section sets whether later field sections are matched with the read-write
				// rules. Sections are visited in the order of getPropertyNames, so a field seen
				// before the ID section is matched with the read-only rule.
				if (propertyValue.getName().startsWith(MARC_SECTION_ID))
				{
					String tipoArc = (String) propertyValue
							.getPropertyValue("Tipo");
					if (tipoArc.equals(Archivio.TIPO_TABELLA))
					{
						isReadWriteArc = false;
					}
					else if (tipoArc.equals(Archivio.TIPO_ARCHIVIO))
					{
						isReadWriteArc = true;
					}
					else
					{
						// A Tipo other than "T" or "A" stops the search with an exception. A
						// missing Tipo makes the equals call throw a NullPointerException.
						throw new RuntimeException("Tipo archivio non gestito: " + tipoArc);
					}
				}
				else if (propertyValue.getName()
				                      .startsWith(MARC_SECTION_TABELLA_PREFIX + "_1_"
				                                  + MARC_SECTION_CAMPO_PREFIX + "_"))
				{
					// Only fields of the first table, whose sections start with
					// "Tabella_1_Campo_", are compared.
					String codice = (String) propertyValue
							.getPropertyValue("Codice");
					String spxStrut = (String) propertyValue
							.getPropertyValue("SpxStrut");
					String spxDiz = (String) propertyValue
							.getPropertyValue("SpxDiz");

					String prefixSpxStrut = "_";
					if (isReadWriteArc)
					{

						boolean searchMetadata = true;

						// && binds tighter than ||, so this matches either a name starting with
						// "_" that equals SpxStrut, or any name that equals SpxDiz. For example,
						// "_CLI" matches SpxStrut "_CLI", while "CLI" can only match SpxDiz or, on
						// the next branch, Codice.
						if (fieldName.startsWith(prefixSpxStrut) && spxStrut != null
						    && spxStrut.equals(fieldName) || spxDiz != null
						                                     && spxDiz.equals(
								fieldName))
						{
							res = propertyValue;
							break;
						}
						else if (searchMetadata && codice != null && codice.equals(fieldName))
						{
							res = propertyValue;
							break;
						}
					}
					else
					{
						// For tables only SpxDiz is compared; Codice and SpxStrut are ignored.
						if (spxDiz != null && spxDiz.equals(fieldName))
						{
							res = propertyValue;
							break;
						}
					}
				}
			}

			return res;
		}

		public String getPathFromFileName(String fileName)
		{
			String res;
			res = GlobalSettings.APP_PATH + File.separator + fileName;
			return res;
		}

		/**
		 * For example, "CLIENTI" becomes the current app directory from MSxChannel plus a
		 * separator plus "clienti.marc".
		 */
		public String getMarcPathFromArcName(String arcName)
		{
			String res = MSxChannel.getInstance()._currentAppDirPath + File.separator
			             + arcName.toLowerCase() + ".marc";
			return res;
		}

		/**
		 * Besides building the File, this overwrites the global GlobalSettings.SPRIX_PATH with the
		 * chosen script's path.
		 */
		public File getSprixPathFromFileName(String sNomeFile)
		{
			GlobalSettings.SPRIX_PATH = GlobalSettings.APP_PATH + File.separator + sNomeFile;
			File f = new File(GlobalSettings.SPRIX_PATH);
			return f;
		}

		public File getExtCollagePathFromFileName(String sNomeFile)
		{
			File f = new File(GlobalSettings.APP_PATH + File.separator + sNomeFile);
			return f;
		}

		/**
		 * Asks the channel for the response file name used by the "GetVarGenerali" request, then
		 * for that file's path in the JSON directory.
		 */
		public String getVarGeneraliPath()
		{
			String fileNameJson = MSxChannel.getInstance()
			                                .getFileNameForResponseJson(
					                                new String[]{"GetVarGenerali"});
			String filePathJson = MSxChannel.getInstance()
			                                .getPathInDirJson(new String[]{fileNameJson});
			return (filePathJson);
		}

		/**
		 * Takes the company date from MSxChannel and passes it through
		 * GlobalUtils.getDataYYYYMMDDFromDDMMYYYY.
		 */
		public String getDataAziendaYYYYMMDD()
		{
			String dataAziendaSelezionata = "";
			String dataUserFormat = MSxChannel.getInstance().getDataAzienda();
			String dataArchFormat = GlobalUtils.getDataYYYYMMDDFromDDMMYYYY(dataUserFormat);
			dataAziendaSelezionata = dataArchFormat;
			return dataAziendaSelezionata;
		}

		public List getMarcFiles()
		{
			return marcFileNames;
		}

		public List getSprixFiles()
		{
			return sprixFileNames;
		}

		public List getArchiviInOrdine()
		{
			return getArchiviInOrdine(true);
		}

		/**
		 * Splits dependency names by whether an Archivio with that exact codice exists in
		 * archiviEsistenti. It returns the matching ones when esistenti is true and the rest
		 * otherwise, keeping the original order and any duplicates.
		 */
		public List getDipendenzeSuArchivi(List dipendenze, List archiviEsistenti,
		                                   boolean esistenti)
		{
			//Divido le dipendenze tra quelle su archivi presenti in archiviEsistenti
			//e quelle su archivi non presenti

			//Dipendenze su archivi esistenti
			ArrayList dipendenzeSuArchiviEsistenti = new ArrayList();
			ArrayList dipendenzeSuArchiviNonEsistenti = new ArrayList();

			for (int i = 0; i < dipendenze.size(); i++)
			{
				String nomeArchivioDipendenza = (String) dipendenze.get(i);
				boolean added = false;
				for (int j = 0; j < archiviEsistenti.size(); j++)
				{
					Archivio archivioEsistente = (Archivio) archiviEsistenti.get(j);
					if (nomeArchivioDipendenza.equals(archivioEsistente.codice))
					{
						dipendenzeSuArchiviEsistenti.add(nomeArchivioDipendenza);
						added = true;
						break;
					}
				}
				if (!added)
				{
					dipendenzeSuArchiviNonEsistenti.add(nomeArchivioDipendenza);
				}
			}

			if (!esistenti)
			{
				dipendenzeSuArchiviEsistenti = dipendenzeSuArchiviNonEsistenti;
			}

			return dipendenzeSuArchiviEsistenti;
		}

		/**
		 * Read-only tables come first in their input order, then archives with an empty dependency
		 * list. The rest are placed over repeated passes, each taking those whose dependencies are
		 * all usable. For example, with archive X depending on Y, Y depending on Z and Z not in
		 * the app: Z becomes usable at once, pass one places Y, pass two places X, giving [..., Y,
		 * X].
		 */
		public List getArchiviInOrdine(boolean includiTuttiGliArchivi)
		{
			List archiviInOrdine = new ArrayList();

			List archiviSenzaDipendenze = new ArrayList();

			List dipendenzeUsabili = new ArrayList();

			boolean primaArchiviSenzaDipendenze = true;

			List archiviDaOrdinare = new ArrayList();

			int i;

			for (i = 0; i < archivi.size(); i++)
			{
				Archivio archivio = (Archivio) archivi.get(i);

				// getDipendenze(true) always joins with ", ". The token list is therefore never
				// empty: with no real dependencies it holds one empty string. That string is not
				// an archive code unless some codice is itself empty, so it is treated as a
				// non-existing dependency, made usable, and the archive is placed on the first
				// pass.
				ArchDip arch = new ArchDip(archivio.codice,
				                           archivio.getDipendenze(true),
				                           archivio);

				// A "T" archive goes straight into the result and its code becomes usable,
				// whatever dependencies it declares.
				if (archivio.tipo.equals(Archivio.TIPO_ARCHIVIO)) // "A"
				{
					//Solo se e' un Archivio considero le dipendenze del file
					if (arch.dipendenze.size() == 0 && primaArchiviSenzaDipendenze)
					{
						//Archivi senza dipendenze, da aggiungere per primi
						Log.e("PassMobile", "Archivio senza dipendenze: " + arch.archivio);
						archiviSenzaDipendenze.add(arch.archivio);
						dipendenzeUsabili.add(arch.codice);
					}
					else
					{
						archiviDaOrdinare.add(arch);

						getDipendenzeSuArchivi(arch.dipendenze, archivi, true);

						//Le dipendenze su archivi non presenti nell'app sono considerate gia' usabili
						List dipendenzeSuArchiviNonEsistenti = getDipendenzeSuArchivi(
								arch.dipendenze, archivi, false);

						for (int j = 0; j < dipendenzeSuArchiviNonEsistenti.size(); j++)
						{
							String dipendenzaArchivioNonEsistente = (String) dipendenzeSuArchiviNonEsistenti
									.get(j);

							if (!dipendenzeUsabili.contains(dipendenzaArchivioNonEsistente))
							{
								dipendenzeUsabili.add(dipendenzaArchivioNonEsistente);
							}
						}
					}
				}
				else
				{
					Log.e("PassMobile",
					      "Archivio a sola lettura: " + arch.archivio + " (posizione "
					      + (archiviInOrdine.size() + 1) + ")");
					archiviInOrdine.add(arch.archivio);
					dipendenzeUsabili.add(arch.codice);
				}
			}

			if (primaArchiviSenzaDipendenze)
			{
				archiviInOrdine.addAll(archiviSenzaDipendenze);
			}

			List archiviDaOrdinareNew;

			// Repeats until a pass places nothing new or nothing is left. This bounds the loop
			// even when dependencies form a cycle.
			while (true)
			{
				archiviDaOrdinareNew = new ArrayList();

				for (i = 0; i < archiviDaOrdinare.size(); i++)
				{
					ArchDip arch = (ArchDip) archiviDaOrdinare.get(i);

					// Codes placed earlier in the same pass are already in dipendenzeUsabili, so
					// several levels can resolve in a single pass when the list order allows it.
					boolean b = arch.isDipendenzaOk(dipendenzeUsabili);
					if (b)
					{
						Log.e("PassMobile",
						      "Archivio con dipendenza soddisfatta: " + arch.archivio
						      + " (posizione " + (archiviInOrdine.size() + 1) + ")");
						archiviInOrdine.add(arch.archivio);
						dipendenzeUsabili.add(arch.codice);
					}
					else
					{
						archiviDaOrdinareNew.add(arch);
					}
				}

				//Esco se esaurisco gli archivi da ordinare o se non li riesco a ordinare tutti
				if (archiviDaOrdinareNew.size() == 0
				    || archiviDaOrdinareNew.size() == archiviDaOrdinare.size())
				{
					break;
				}
				Log.e("PassMobile",
				      "Archivio da ordinare nuovo: " + archiviDaOrdinareNew.size());
				archiviDaOrdinare = archiviDaOrdinareNew;
			}
			// After the loop this list is either empty or the unchanged set of archives whose
			// dependencies could not be met.
			archiviDaOrdinare = archiviDaOrdinareNew;

			Log.e("PassMobile", "Archivi rimasti con dipendenza non soddisfatta: "
			                    + archiviDaOrdinare.size());

			// With includiTuttiGliArchivi false, unresolved archives are left out of the result
			// entirely.
			if (archiviDaOrdinare.size() > 0 && includiTuttiGliArchivi)
			{
				//Inserisco comunque gli archivi con dipendenze non soddisfatte in coda
				for (i = 0; i < archiviDaOrdinare.size(); i++)
				{
					Log.e("PassMobile", "Archivio rimasto con dipendenza non soddisfatta: "
					                    + ((ArchDip) archiviDaOrdinare.get(
							i)).codice);
					archiviInOrdine.add(((ArchDip) archiviDaOrdinare.get(i)).archivio);
				}
			}
			return archiviInOrdine;
		}

		public List getArchivi()
		{
			return archivi;
		}

		public List getSprix()
		{
			return sprix;
		}

		/**
		 * Pairs an archive with its comma-separated dependency string split into trimmed names.
		 */
		private class ArchDip
		{
			public String codice;
			public List dipendenze;
			public Archivio archivio;

			public ArchDip(String codice, String dipendenze, Archivio archivio)
			{
				this.codice = codice;
				this.dipendenze = new ArrayList();
				StringTokenizer tokenizer = new StringTokenizer(dipendenze, ",");
				while (tokenizer.hasMoreTokens())
				{
					this.dipendenze.add(tokenizer.nextToken().trim());
				}
				this.archivio = archivio;
			}

			/**
			 * True only when every dependency name appears in dipendenzeUsabili, compared by
			 * equals. An empty list is accepted immediately.
			 */
			private boolean isDipendenzaOk(List dipendenzeUsabili)
			{
				boolean ok;
				Log.e("PassMobile", "Confronto dipendenze " + codice + ": " + dipendenze
				                    + " e' in: " + dipendenzeUsabili + "?");
				ok = false;
				if (dipendenze.size() == 0)
				{
					ok = true;
				}
				for (int i = 0; i < dipendenze.size(); i++)
				{
					ok = false;
					String dipendenza = (String) dipendenze.get(i);
					for (int j = 0; j < dipendenzeUsabili.size(); j++)
					{
						if (dipendenza.equals(dipendenzeUsabili.get(j)))
						{
							ok = true;
							break;
						}
					}
					if (!ok)
					{
						break;
					}
				}
				Log.e("PassMobile", "Risultato confronto dipendenze: " + ok);
				return ok;
			}
		}

		/**
		 * Reads app.info under appPath and returns the section objects whose names start with
		 * "ArchivioMobile_". Each one is marked selected, given the initial sync date, and tagged
		 * with the Tipo read from its .marc file.
		 */
		public static ArrayList getMarcFilesFromPath(String appPath)
		{
			String appInfoFilePath = appPath + File.separator + APPINFO_FILENAME;

			MSxObjectBuilder objectBuilder = new MSxObjectBuilder();

			MxDBObject app = objectBuilder.createFromIni(appInfoFilePath);

			ArrayList files = new ArrayList();

			String[] appFiles = app.getPropertyNames();
			for (int i = 0; i < appFiles.length; i++)
			{
				MxDBObject file = (MxDBObject) app.getPropertyValue(appFiles[i]);
				Log.e("PassMobile", "App file name: " + file.getName());
				if (file.getName().startsWith(APPINFO_SECTION_ARCHIVIOMOBILE_PREFIX + "_"))
				{

					// The section object is added to the list before it is changed. Since the list
					// holds the same reference, the properties set below are still visible to the
					// caller.
					file.setPropertyValue("_Selected", Boolean.valueOf(true));
					files.add(file);

					file.setPropertyValue("_DataUltimaSinc", Archivio.DATAULTIMASINC_INIZIALE);

					String marcFilePath = appPath + File.separator
					                      + (String) file.getPropertyValue("NomeFile");
					Log.e("PassMobile", "File marc: " + marcFilePath);

					MxDBObject marc = objectBuilder.createFromIni(marcFilePath);

					String[] marcSections = marc.getPropertyNames();
					for (int j = 0; j < marcSections.length; j++)
					{
						MxDBObject section = (MxDBObject) marc.getPropertyValue(marcSections[j]);
						// Only a section named exactly "ID" supplies _Tipo. If none exists, _Tipo
						// is not set.
						if (section.getName().equals(MARC_SECTION_ID))
						{
							String tipoMarc = (String) section
									.getPropertyValue("Tipo");
							Log.e("PassMobile",
							      "File marc " + file.getName() + ": " + "tipo " + tipoMarc);
							file.setPropertyValue("_Tipo", tipoMarc);
						}
					}
				}

			}

			return files;
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();

			sb.append("{");
			sb.append("codice = '" + codice + "'");
			sb.append(", ");
			sb.append("nome = '" + nome + "'");
			sb.append(", ");
			sb.append("versione = '" + versione + "'");
			sb.append(", ");
			sb.append("chkApp = '" + chkApp + "'");
			sb.append(", ");
			sb.append("percorso = '" + percorso + "'");
			sb.append(", ");
			sb.append("percorsoZip = '" + percorsoZip + "'");
			sb.append(", ");
			sb.append("marcFileNames = [");
			int i = 0;
			for (i = 0; i < marcFileNames.size(); i++)
			{
				if (i > 0)
				{
					sb.append(", ");
				}
				sb.append("'" + marcFileNames.get(i) + "'");
			}
			sb.append("]");
			sb.append(", ");
			sb.append("sprixFileNames = [");
			for (i = 0; i < sprixFileNames.size(); i++)
			{
				if (i > 0)
				{
					sb.append(", ");
				}
				sb.append("'" + sprixFileNames.get(i) + "'");
			}
			sb.append("]");
			sb.append(", ");
			sb.append("archivi = ");
			sb.append(archivi.toString());
			sb.append(", ");
			sb.append("sprix = ");
			sb.append(sprix.toString());
			sb.append("}");

			return sb.toString();
		}

		/**
		 * Builds an App from a folder containing app.info. The ID section fills the check code,
		 * name and version, then ArchivioMobile_n and SprixMobile_n sections fill the archive and
		 * script lists. Any missing or wrongly named file throws RuntimeException.
		 */
		public static App createFromPath(String path)
		{
			App app = new App();

			File appFile = new File(path);
			String appDir = appFile.getName();

			// For example, a path ending in "/ordini" gives codice "ORDINI", percorso "ordini" and
			// percorsoZip "ordini.zip".
			app.codice = appDir.toUpperCase();
			app.percorso = appDir;
			app.percorsoZip = appDir + ".zip";

			String zipPath = path + File.separator + "app.info";

			String appInfoPath = path + File.separator + "app.info";
			File appInfoFile = new File(zipPath);
			File file = new File(appInfoPath);
			if (!appInfoFile.exists() || !file.exists())
			{
				throw new RuntimeException("Errore caricamento App dal percorso " + path);
			}
			else
			{
				MSxObjectBuilder builder = new MSxObjectBuilder();
				MxDBObject appObj = builder.createFromIni(appInfoPath);

				MxDBObject appObjId = (MxDBObject) appObj.getPropertyValue(
						APPINFO_SECTION_ID);
				app.chkApp = (String) appObjId.getPropertyValue(GlobalInfo.APP_CHK_N);
				app.nome = (String) appObjId.getPropertyValue(GlobalInfo.APP_NAME_N);
				app.versione = (String) appObjId.getPropertyValue(GlobalInfo.APP_VERSION_N);

				int i = 1;
				// Numbering must be contiguous from 1: the first missing index ends the scan, so
				// ArchivioMobile_3 is ignored if ArchivioMobile_2 is absent.
				while (true)
				{
					MxDBObject appObjArchivioMobile = (MxDBObject) appObj.getPropertyValue(
							APPINFO_SECTION_ARCHIVIOMOBILE_PREFIX + "_" + i); //ArchivioMobile_1, ArchivioMobile_2, ...

					if (appObjArchivioMobile == null)
					{
						break;
					}
					else
					{
						String nomeFile = (String) appObjArchivioMobile
								.getPropertyValue("NomeFile");

						// The file must end in ".marc" and exist in the folder; otherwise loading
						// the whole app fails.
						if (nomeFile.endsWith(MARC_FILE_EXTENSION) && new File(
								path + File.separator + nomeFile).exists())
						{
							app.marcFileNames.add(nomeFile);

							Archivio arch = new Archivio();

							int indexOfExtension = nomeFile.indexOf(MARC_FILE_EXTENSION);
							//Cerco il tag principale del marc che e' il codice dell'archivio omettendo l'estensione .marc
							arch.codice = nomeFile.substring(0, indexOfExtension).toUpperCase();

							arch.nome = (String) appObjArchivioMobile
									.getPropertyValue("Nome");
							arch.nomeFile = (String) appObjArchivioMobile
									.getPropertyValue("NomeFile");
							arch.chkFile = (String) appObjArchivioMobile
									.getPropertyValue("ChkFile");

							MxDBObject marcObj = builder.createFromIni(
									path + File.separator + nomeFile);

							MxDBObject marcObjId = (MxDBObject) marcObj
									.getPropertyValue(MARC_SECTION_ID);
							arch.autoreUltimaModifica = (String) marcObjId
									.getPropertyValue("AutoreUltimaModifica");
							arch.descrizione = (String) marcObjId
									.getPropertyValue("Descrizione");
							arch.tipo = (String) marcObjId
									.getPropertyValue("Tipo");
							arch.permessi = (String) marcObjId
									.getPropertyValue("Permessi");

							// NumDipendenze and NumTabelle are required. If either is missing or
							// not a number, Integer.parseInt throws NumberFormatException.
							// NumDipendenzeSinc is optional and stays 0 when absent.
							arch.numDipendenze = Integer.parseInt((String) marcObjId
									.getPropertyValue(
											"NumDipendenze"));
							if (marcObjId.getPropertyValue("NumDipendenzeSinc")
							    != null)
							{
								arch.numDipendenzeSinc = Integer.parseInt(
										(String) marcObjId.getPropertyValue(
												"NumDipendenzeSinc"));
							}
							arch.numTabelle = Integer.parseInt((String) marcObjId
									.getPropertyValue(
											"NumTabelle"));

							// Joins ArchDip_1..ArchDip_n with ", ". For example, NumDipendenze 2
							// with ArchDip_1 "CLI" and ArchDip_2 "ART" gives "CLI, ART".
							// ArchDipSinc_n is joined the same way below.
							arch.dipendenze = "";
							int j;
							for (j = 1; j <= arch.numDipendenze; j++)
							{
								if (j > 1)
								{
									arch.dipendenze += ", ";
								}
								arch.dipendenze += (String) marcObjId.getPropertyValue(
										"ArchDip" + "_"
										+ j);
							}

							arch.dipendenzeSinc = "";
							for (j = 1; j <= arch.numDipendenzeSinc; j++)
							{
								if (j > 1)
								{
									arch.dipendenzeSinc += ", ";
								}
								arch.dipendenzeSinc += (String) marcObjId
										.getPropertyValue("ArchDipSinc" + "_"
										                  + j);
							}

							arch.tabelle = "";
							if (arch.numTabelle > 0)
							{

							}

							app.archivi.add(arch);
						}
						else
						{
							throw new RuntimeException(
									"Errore caricamento App dal percorso " + path);
						}
					}
					i++;
				}

				i = 1;
				// The script sections follow the same contiguous numbering rule, requiring a ".es"
				// file that exists in the folder.
				while (true)
				{
					MxDBObject appObjSprixMobile = (MxDBObject) appObj.getPropertyValue(
							APPINFO_SECTION_SPRIXMOBILE_PREFIX + "_" + i); //SprixMobile_1, SprixMobile_2, ...

					if (appObjSprixMobile == null)
					{
						break;
					}
					else
					{
						String nomeFile = (String) appObjSprixMobile
								.getPropertyValue("NomeFile");
						if (nomeFile.endsWith(SPRIX_FILE_EXTENSION) && new File(
								path + File.separator + nomeFile).exists())
						{
							app.sprixFileNames.add(nomeFile);

							Sprix sprix = new Sprix();

							sprix.nome = (String) appObjSprixMobile
									.getPropertyValue("Nome");
							sprix.nomeFile = (String) appObjSprixMobile
									.getPropertyValue("NomeFile");
							sprix.chkFile = (String) appObjSprixMobile
									.getPropertyValue("ChkFile");

							app.sprix.add(sprix);
						}
						else
						{
							throw new RuntimeException(
									"Errore caricamento App dal percorso " + path);
						}
					}
					i++;
				}

				Log.e("PassMobile", "Caricamento app: " + app);

			}

			return app;
		}

		/**
		 * One archive declared by an app, with its identity and descriptive fields from app.info
		 * and its .marc ID section. The dependency strings are consumed by App.getArchiviInOrdine.
		 */
		public static class Archivio
		{
			public static final String DATAULTIMASINC_INIZIALE = "00000000000000";

			public static final String TIPO_TABELLA = "T";
			public static final String TIPO_ARCHIVIO = "A";

			public String nome;
			public String nomeFile;
			public String chkFile;
			public String codice;
			/**
			 * Starting value for the last-sync timestamp, restored by resetDataUltimaSinc.
			 */
			public String _dataUltimaSinc = DATAULTIMASINC_INIZIALE;
			public String autoreUltimaModifica;
			public String descrizione;
			public String tipo;
			public String permessi;
			public int numDipendenze;
			public String dipendenze;
			public int numDipendenzeSinc;
			public String dipendenzeSinc;
			public int numTabelle;
			public String tabelle;

			public boolean isSelected;

			public String getDataUltimaSinc()
			{
				return _dataUltimaSinc;
			}

			public void setDataUltimaSinc(String dataUltimaSinc)
			{
				this._dataUltimaSinc = dataUltimaSinc;
			}

			public void resetDataUltimaSinc()
			{
				this._dataUltimaSinc = DATAULTIMASINC_INIZIALE;
			}

			/**
			 * With returnAll true the sync dependencies are appended after ", ". For example,
			 * "CLI" and "ART" give "CLI, ART", and "CLI" with an empty string gives "CLI, ".
			 */
			public String getDipendenze(boolean returnAll)
			{
				if (returnAll)
				{
					return dipendenze + ", " + dipendenzeSinc;
				}
				else
				{
					return dipendenze;
				}
			}

			@Override
			public String toString()
			{
				StringBuffer sb = new StringBuffer();

				sb.append("{");
				sb.append("nome = '" + nome + "'");
				sb.append(", ");
				sb.append("nomeFile = '" + nomeFile + "'");
				sb.append(", ");
				sb.append("chkFile = '" + chkFile + "'");
				sb.append(", ");
				sb.append("codice = '" + codice + "'");
				sb.append(", ");
				sb.append("dataUltimaSinc = '" + _dataUltimaSinc + "'");
				sb.append(", ");
				sb.append("autoreUltimaModifica = '" + autoreUltimaModifica + "'");
				sb.append(", ");
				sb.append("descrizione = '" + descrizione + "'");
				sb.append(", ");
				sb.append("tipo = '" + tipo + "'");
				sb.append(", ");
				sb.append("permessi = '" + permessi + "'");
				sb.append(", ");
				sb.append("numDipendenze = " + numDipendenze);
				sb.append(", ");
				sb.append("dipendenze = '" + dipendenze + "'");
				sb.append(", ");
				sb.append("dipendenzeSinc = '" + dipendenzeSinc + "'");
				sb.append(", ");
				sb.append("numTabelle = " + numTabelle);
				sb.append(", ");
				sb.append("tabelle = '" + tabelle + "'");

				sb.append("}");

				return sb.toString();
			}
		}

		public static class Sprix
		{
			public String nome;
			public String nomeFile;
			public String chkFile;

			@Override
			public String toString()
			{
				StringBuffer sb = new StringBuffer();

				sb.append("{");
				sb.append("nome = '" + nome + "'");
				sb.append(", ");
				sb.append("nomeFile = '" + nomeFile + "'");
				sb.append(", ");
				sb.append("chkFile = '" + chkFile + "'");

				sb.append("}");

				return sb.toString();
			}
		}
	}

	/**
	 * Plain data holder: a numeric id, a name and a selection flag.
	 */
	public class SottoAzienda
	{
		public int idSottoAziendaPass;
		public String nome;
		public boolean isSelected;
	}

	/**
	 * One company under a login, holding its dates, its selection and preference flags, and two
	 * app lists: apps and unionApps.
	 */
	public class Azienda
	{
		public String nome = "";
		public String ragioneSociale = "";
		public String dataIniziale = "";
		public String dataFinale = "";
		public String data = "";

		public boolean isSelected = false;
		private List apps = new ArrayList();
		private List unionApps = new ArrayList();
		private boolean misPreferita = false;

		public boolean isPreferita()
		{
			return misPreferita;
		}

		public void setPreferita(boolean pred)
		{
			misPreferita = pred;
		}

		/**
		 * Clears this company's flag and the preferred flag of every App in apps; unionApps is not
		 * touched.
		 */
		public void resetPreferita()
		{
			misPreferita = false;
			for (Object app : apps)
			{
				((App) app).setPreferita(false);
			}
		}

		public void clearApps()
		{
			apps.clear();
		}

		public void clearUnionApps()
		{
			unionApps.clear();
		}

		public void removeApps()
		{
		}

		public void remove()
		{
		}

		public String getNome()
		{
			return nome;
		}

		public void setNome(String nome)
		{
			this.nome = nome;
		}

		public String getRagioneSociale()
		{
			return ragioneSociale;
		}

		public void setRagioneSociale(String ragioneSociale)
		{
			this.ragioneSociale = ragioneSociale;
		}

		public String getDataIniziale()
		{
			return dataIniziale;
		}

		public void setDataIniziale(String dataIniziale)
		{
			this.dataIniziale = dataIniziale;
		}

		public String getDataFinale()
		{
			return dataFinale;
		}

		public void setDataFinale(String dataFinale)
		{
			this.dataFinale = dataFinale;
		}

		public String getData()
		{
			return data;
		}

		public void setData(String data)
		{
			this.data = data;
		}

		public boolean isSelected()
		{
			return isSelected;
		}

		public void setSelected(boolean selected)
		{
			isSelected = selected;
		}

		public List getApps()
		{
			return apps;
		}

		public void setApps(List apps)
		{
			this.apps = apps;
		}

		public List getUnionApps()
		{
			return unionApps;
		}

		public void setUnionApps(List unionApps)
		{
			this.unionApps = unionApps;
		}
	}

	/**
	 * Credentials, HTTP session data, password-expiry settings and the companies of one user on
	 * this installation.
	 */
	public class Login
	{

		private String utentePass = "";
		private String passwordPass = "";
		private int idUtentePass = -1;
		private String utenteSO = "";
		private String passwordSO = "";
		private String hostHTTP = "";
		private String authenticationHTTP = "";
		private String cookieHTTP = "";
		private String idsess = "";
		private String idsessInizioSinc = "";
		private boolean isSelezionato = false;
		private List aziende = new ArrayList();
		/**
		 * Unlike the other preferred flags this is a String, and any non-empty value means
		 * preferred.
		 */
		private String misPreferita = "";
		private String mdataUltimaModificaPassword = "";      //Format YYYYMMDD
		private String mdataScadenzaPasswordFissa = "";      //Format YYYYMMDD
		private int mggScadenzaPassworddaUltimaModifica = -1;
		private int mggPreavvisoScadenzaPassword = -1;
		private boolean misAmministratoreUno = false;

		// ---------------------------------------------------------------------------
		public String getMessaggioModificaPassword()
		{
			// The first line shows the last change date as dd/mm/yyyy. The second shows that date
			// moved forward by the expiry period in days, as returned by
			// GlobalUtils.sommaGiorniData. Both expect the stored date in yyyyMMdd.
			String messaggio = "";

			messaggio = messaggio + "La password utente non è stata modificata dal " + GlobalUtils
					.getDataDDMMYYYYFromYYYYMMDD(mdataUltimaModificaPassword) + "\n";
			messaggio = messaggio + "Occorre modificarla entro il " + GlobalUtils
					.sommaGiorniData(mdataUltimaModificaPassword,
					                 mggScadenzaPassworddaUltimaModifica) + "\n";
			messaggio = messaggio
			            + "Collegarsi a Mexal ed effettuare il cambio password prima della scadenza.";

			return messaggio;
		}

		// ---------------------------------------------------------------------------
		public String getMessaggioScadenzaPassword()
		{
			// Builds the warning for a fixed expiry date, converted from yyyyMMdd to the display
			// format.
			String messaggio = "";

			messaggio = messaggio + "La password utente scadrà il " + GlobalUtils
					.getDataDDMMYYYYFromYYYYMMDD(mdataScadenzaPasswordFissa) + "\n";
			messaggio = messaggio + "Oltre tale data non sarà più possibile l'accesso\n";
			messaggio = messaggio + "Occorre contattare un amministratore.";

			return messaggio;
		}

		/**
		 * Copies only session state, preference and selection: idsess, cookie, host, selection and
		 * the preferred value. Credentials, authentication header and companies stay as they are.
		 */
		public void CopyLogin(Login copy_login)
		{
			idsess = copy_login.idsess;
			cookieHTTP = copy_login.cookieHTTP;
			isSelezionato = copy_login.isSelezionato;
			hostHTTP = copy_login.getHostHTTP();
			//For Preferita
			misPreferita = copy_login.getPreferita();
		}

		public boolean isPreferita()
		{
			return (misPreferita.compareTo("") != 0);
		}

		public String getPreferita()
		{
			return misPreferita;
		}

		public void setPreferita(String pred)
		{
			misPreferita = pred;
		}

		public void resetPreferita()
		{
			misPreferita = "";
			for (Object az : aziende)
			{
				((Azienda) az).resetPreferita();
			}
		}

		public String getIdSessInizioSinc()
		{
			return idsessInizioSinc;
		}

		/**
		 * Snapshots the current session id so the id used when a sync started can be read later,
		 * even after setIdSess replaces it.
		 */
		public void setIdSessInizioSinc()
		{
			idsessInizioSinc = idsess;
		}

		public String getIdSess()
		{
			return idsess;
		}

		/**
		 * Returns whether the new id differs from the stored one before it is replaced.
		 */
		public boolean setIdSess(String idSess)
		{
			boolean ret = false;
			ret = ret | !idsess.equals(idSess);
			this.idsess = idSess;
			return ret;
		}

		public void removeAziende()
		{
		}

		public void remove()
		{
		}

		//Serializzazione JSON
		private String toJson()
		{
			JSONObject json = new JSONObject();

			return json.toString();
		}

		public void setIsAmministratoreUno(boolean admin1)
		{
			misAmministratoreUno = admin1;
		}

		public boolean isAmministratoreUno()
		{
			return misAmministratoreUno;
		}

		public String getUtentePass()
		{
			return utentePass;
		}

		public void setUtentePass(String utentePass)
		{
			this.utentePass = utentePass;
		}

		public String getPasswordPass()
		{
			return passwordPass;
		}

		public void setPasswordPass(String passwordPass)
		{
			this.passwordPass = passwordPass;
		}

		public int getIdUtentePass()
		{
			return idUtentePass;
		}

		public void setIdUtentePass(int idUtentePass)
		{
			this.idUtentePass = idUtentePass;
		}

		/**
		 * Stored trimmed, so padding around the yyyyMMdd text does not reach the date conversions
		 * used by the message builders.
		 */
		public void setDataUltimaModificaPassword(String data)
		{
			mdataUltimaModificaPassword = data.trim();
		}

		public void setDataScadenzaPasswordFissa(String data)
		{
			mdataScadenzaPasswordFissa = data.trim();
		}

		public void setggPreavvisoScadenzaPassword(int giorni)
		{
			mggPreavvisoScadenzaPassword = giorni;
		}

		public void setggScadenzaPassworddaUltimaModifica(int giorni)
		{
			mggScadenzaPassworddaUltimaModifica = giorni;
		}

		public int getggPreavvisoScadenzaPassword()
		{
			return mggPreavvisoScadenzaPassword;
		}

		public int getggScadenzaPassworddaUltimaModifica()
		{
			return mggScadenzaPassworddaUltimaModifica;
		}

		public String getDataUltimaModificaPassword()
		{
			return mdataUltimaModificaPassword;
		}

		public String getDataScadenzaPasswordFissa()
		{
			return mdataScadenzaPasswordFissa;
		}

		public String getUtenteSO()
		{
			return utenteSO;
		}

		public void setUtenteSO(String utenteSO)
		{
			this.utenteSO = utenteSO;
		}

		public String getPasswordSO()
		{
			return passwordSO;
		}

		public void setPasswordSO(String passwordSO)
		{
			this.passwordSO = passwordSO;
		}

		public String getHostHTTP()
		{
			return hostHTTP;
		}

		public void setHostHTTP(String hostHTTP)
		{
			this.hostHTTP = hostHTTP;
		}

		public String getAuthenticationHTTP()
		{
			return authenticationHTTP;
		}

		public void setAuthenticationHTTP(String authenticationHTTP)
		{
			this.authenticationHTTP = authenticationHTTP;
		}

		public String getCookieHTTP()
		{
			return cookieHTTP;
		}

		public void setCookieHTTP(String cookieHTTP)
		{
			this.cookieHTTP = cookieHTTP;
		}

		public boolean isSelezionato()
		{
			return isSelezionato;
		}

		public void setSelezionato(boolean selezionato)
		{
			isSelezionato = selezionato;
		}

		public List<Azienda> getAziende()
		{
			return aziende;
		}

		public void setAziende(List aziende)
		{
			this.aziende = aziende;
		}
	}
}
