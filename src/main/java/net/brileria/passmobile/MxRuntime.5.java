package net.brileria.passmobile;

import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;

public class MxRuntime
{
	private int _freeiterarcs;
	private ArrayList _iterarcs;
	private int _lastiterarc;

	private MxRuntimeNative _native = new MxRuntimeNative();
	private long _nativeHandle;
	private long _nativeSprixHandle;
	private ArrayList _nativeCollageHandles = new ArrayList(); // di long

	private ArrayList<Module> _collages = new ArrayList<Module>();

	private long _iterarcStartIterHandle = -1;

	// lista degli handlers hashed per id
	private HashMap _handles = new HashMap();
	private HashMap _userIds = new HashMap();

	private HashMap _listExtensions = new HashMap();

	// slot degli handle per tipo, con contatori di posti liberi e ultimo indice usato
	private ArrayList _wforms = new ArrayList();
	private ArrayList _winputs = new ArrayList();
	private ArrayList _wlists = new ArrayList();
	private ArrayList _wdialogs = new ArrayList();
	private ArrayList _graphs = new ArrayList();
	private int _freewforms;
	private int _lastwform;
	private int _freewinputs;
	private int _lastwinput;
	private int _freewlists;
	private int _lastwlist;
	private int _freewdialogs;
	private int _lastwdialog;
	private int _freegraphs;
	private int _lastgraph;

	public int leggiValoreStatoStopTabExt(long listHandler, int iQualeCampo)
	{
		int iRetVal = _native.leggiValoreStatoStopTabExt(_nativeHandle, listHandler, iQualeCampo);
		String erroreStringa = getErroreStringa();
		// Errors here are logged, not thrown, and the native value is returned either way.
		if (erroreStringa.length() > 0)
		{
			Log.e("MxRuntime", Log.getStackTraceString(new RuntimeException(erroreStringa)));
		}

		return iRetVal;
	}

	public void azzeraStatoListaTabExt(long listHandler)
	{
		int iRet = _native.azzeraStatoListaTabExt(_nativeHandle, listHandler);
		if (iRet != 0)
		{
			// The error text is read right after the failing native call and appended to the
			// return code.
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public String leggiStringaErroreSuFillList(long listHandler)
	{
		return _native.leggiStringaErroreSuFillList(_nativeHandle, listHandler);
	}
	
	private HashMap _iterarcExtensions = new HashMap();

	public void iterarcPrepare(long iterHandler)
	{
		// The extension is keyed by the iterator handle and replaces any earlier one for the same
		// handle.
		_iterarcExtensions.put(iterHandler, new ListExtension(this, iterHandler, 2));
		logIterarcExtensions();
	}

	public ListExtension getIterarcExtension(long iterHandler)
	{
		return (ListExtension)_iterarcExtensions.get(iterHandler);
	}

	public void iterarcStart(long iterHandler, long lpm, String sNomeArchivio, String sEtichettaSprixFetch, String sEtichettaSprixFiltroDati, int iBloccoCheckStopUtente)
	{
		Log.e("MxRuntime", "iterarcStart: " + iterHandler);
		// Non -1 only while the native start call is running; it is reset before the return code
		// is checked.
		_iterarcStartIterHandle = iterHandler;
		int iRet = _native.iterarcStart(_nativeHandle, lpm, iterHandler, sNomeArchivio, sEtichettaSprixFetch, sEtichettaSprixFiltroDati, iBloccoCheckStopUtente);
		
		_iterarcStartIterHandle = -1;

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public void iterarcFree(long iterHandler)
	{
		Log.e("MxRuntime", "iterarcFree: " + iterHandler);
		// The extension is dropped only after the native free succeeds; a failure throws and
		// leaves it registered.
		int iRet = _native.iterarcFree(_nativeHandle, iterHandler);

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
		
		_iterarcExtensions.remove(iterHandler);
		logIterarcExtensions();
	}

	public int leggiValoreStatoStopIterArc(long iterHandler, int iQualeCampo)
	{
		return _native.leggiValoreStatoIterArc(_nativeHandle, iterHandler, iQualeCampo);
	}

	public void aggiornaValoreStatoStopIterArc(long iterHandler, int iQualeCampo, int iValore)
	{
		int iRet = _native.aggiornaValoreStatoStopIterArc(_nativeHandle, iterHandler, iQualeCampo, iValore);

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public String getABI()
	{
		return _native.getABI();
	}
	
	public String removeAccents(String stringWithAccents)
	{
		return _native.riduciCharsetCar(_nativeHandle, stringWithAccents);
	}

	public void stopSprixExecution()
	{
		int iRet = _native.stopSprixExecution(_nativeHandle);

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public void restartSprixExecution()
	{
		int iRet = _native.restartSprixExecution(_nativeHandle);

		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public void sync_putDatiArchiviApp(
			String sNomeArchivio,
			boolean bSostituzioneDati,
			boolean bCampiCompleti,
			String sNomeArrayRecordsDaScrivere,
			String sPercorsoJsonDaDatiDaScrivere)
	{
		int iRet = _native.syncPutDatiArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				bSostituzioneDati,
				bCampiCompleti,
				sNomeArrayRecordsDaScrivere,
				sPercorsoJsonDaDatiDaScrivere);
		if (iRet != 0)
		{
			throw new RuntimeException("Errore scrittura file : (" + iRet + ") " + getErroreStringa());
		}
	}

	public void sync_delDatiArchiviApp(
			String sNomeArchivio,
			boolean bInputArrayStringhe,
			String sNomeArrayChiaviDaCancellare,
			String sNomeArrayChiaviConErrore,
			String sPercorsoJsonChiaviDaCancellare)
	{
		int iRet = _native.syncDelDatiArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				bInputArrayStringhe,
				sNomeArrayChiaviDaCancellare,
				sNomeArrayChiaviConErrore,
				sPercorsoJsonChiaviDaCancellare);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public void sync_getElencoChiaviArchiviApp(
			String sNomeArchivio,
			boolean bOutputArrayStringhe,
			String sCreatoDa,
			String sNomeArrayChiaviDaRiempire,
			String sPercorsoJsonDaCompletare,
			String sPercorsoJsonOutput)
	{
		int iRet = _native.syncGetElencoChiaviArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				bOutputArrayStringhe,
				sCreatoDa,
				sNomeArrayChiaviDaRiempire,
				sPercorsoJsonDaCompletare,
				sPercorsoJsonOutput);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public void sync_getElencoChiaviAutocodArchiviApp(
			String sNomeArchivio,
			String sNomeArrayChiaviDaRiempire,
			String sPercorsoJsonOutput)
	{
		int iRet = _native.syncGetElencoChiaviAutocodArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				sNomeArrayChiaviDaRiempire,
				sPercorsoJsonOutput);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}


	public void sync_controllaCancellaChiaviAutocodPREZ()
	{
		int iRet =  _native.syncControllaCancellaChiaviAutocodPREZ(
				_nativeHandle);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public void sync_getElencoDatiArchiviApp(
			String sNomeArchivio,
			boolean bGestisciAUTO,
			String sNomeArrayChiaviDaLeggere,
			String sPercorsoJsonChiaviDaLeggere,
			String sNomeArrayChiaviDaRiempire,
			String sPercorsoJsonDaCompletare,
			String sPercorsoJsonOutput)
	{
		int iRet = _native.syncGetElencoDatiArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				bGestisciAUTO,
				sNomeArrayChiaviDaLeggere,
				sPercorsoJsonChiaviDaLeggere,
				sNomeArrayChiaviDaRiempire,
				sPercorsoJsonDaCompletare,
				sPercorsoJsonOutput);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public void sync_getElencoMetadatiArchiviApp(
			String sNomeArchivio,
			String sNomeArrayChiaviDaLeggere,
			String sPercorsoJsonChiaviDaLeggere,
			String sNomeArrayChiaviDaRiempire,
			String sPercorsoJsonDaCompletare,
			String sPercorsoJsonOutput)
	{
		int iRet = _native.syncGetElencoMetadatiArchiviApp(
				_nativeHandle,
				sNomeArchivio,
				sNomeArrayChiaviDaLeggere,
				sPercorsoJsonChiaviDaLeggere,
				sNomeArrayChiaviDaRiempire,
				sPercorsoJsonDaCompletare,
				sPercorsoJsonOutput);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public void sync_UpdateChiaviMetadatiApp(
			String sNomeArchivio,
			int iOperativitaSuChiaveMetadati,
			String sNomeArrayChiaviSincronizzate,
			String sNomeArrayChiaviConErrore,
			String sPercorsoJsonChiaviDaLeggere,
			String sPercorsoElencoChiaviAggiornate)
	{
		int iRet = _native.syncUpdateChiaviMetadatiApp(
				_nativeHandle,
				sNomeArchivio,
				iOperativitaSuChiaveMetadati,
				sNomeArrayChiaviSincronizzate,
				sNomeArrayChiaviConErrore,
				sPercorsoJsonChiaviDaLeggere,
				sPercorsoElencoChiaviAggiornate);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ") " + getErroreStringa());
		}
	}

	public void test()
	{
		int iRet = _native.test(_nativeHandle);
		if (iRet != 0)
		{
			throw new RuntimeException("(" + iRet + ")" + getErroreStringa());
		}
	}

	private int getGenericIdFromSpecificId(int category, int type,
			int specificId)
	{
		// Generic id packs category, type and slot as category*0x10000 + type*0x1000 + specificId;
		// for example, category 1, type 3, slot 5 gives 0x13005 (77829). Slots must stay within
		// 0..0xFFF, or a slot spills into the next type's range.
		int genericId = type * 0x1000 + specificId + category * 0x10000;
		return genericId;
	}

	private int getSpecificIdFromGenericId(int category, int type, int genericId)
	{
		// Inverse of getGenericIdFromSpecificId; it is only meaningful when genericId was built
		// with the same category and type.
		int specificId = genericId - (type * 0x1000) - (category * 0x10000);
		return specificId;
	}

	/**
	 * Returns the first free slot after lastIndex, wrapping from 0xFFF back to 1 (slot 0 is never
	 * handed out by the wrap), or -1 when freeCounter is not positive or every slot probed is
	 * taken.
	 */
	public int getNextFreeIndex(ArrayList list, int freeCounter,
			int lastIndex)
	{
		int nextIndex;

		if (freeCounter <= 0)
		{
			nextIndex = -1;
		}
		else
		{
			int currentIndex = lastIndex + 1;
			boolean end = false;
			boolean found = false;
			int counter = 0;

			// The probe count is capped at 0xFFF, so a full table ends with -1 instead of looping
			// forever.
			while (!end && counter != 0xFFF)
			{
				if (currentIndex > 0xFFF)
				{
					currentIndex = 1;
				}

				counter++;

				// A slot past the end of the list counts as free, as does a slot holding null.
				if (list.size() > currentIndex && list.get(currentIndex) != null)
				{
					currentIndex++;
				}
				else
				{
					found = true;
					end = true;
				}
			}

			if (found)
			{
				nextIndex = currentIndex;
			}
			else
			{
				nextIndex = -1;
			}
		}

		return nextIndex;
	}

	/**
	 * Only category 1 uses the slot tables; category 2 types 1 and 2 always get slot 1, so at most
	 * one handle per type can exist there. Any other category or type yields -1.
	 */
	private int getNextId(int category, int type)
	{
		int specificId;

		if (category == 1)
		{
			switch (type)
			{
			case 1:
				specificId = getNextFreeIndex(_wforms, _freewforms,
						_lastwform);
				break;

			case 2:
				specificId = getNextFreeIndex(_winputs, _freewinputs,
						_lastwinput);
				break;

			case 3:
				specificId = getNextFreeIndex(_wlists, _freewlists,
						_lastwlist);
				break;

			case 4:
				specificId = getNextFreeIndex(_wdialogs, _freewdialogs,
						_lastwdialog);
				break;

			case 5:
				specificId = getNextFreeIndex(_iterarcs, _freeiterarcs,
						_lastiterarc);
				break;

			case 6:
				specificId = getNextFreeIndex(_graphs, _freegraphs,
						_lastgraph);
				break;

			default:
				specificId = -1;
				break;
			}
		}
		else if (category == 2)
		{
			switch (type)
			{
			case 1:
				specificId = 1;
				break;

			case 2:
				specificId = 1;
				break;

			default:
				specificId = -1;
				break;
			}
		}
		else
		{
			specificId = -1;
		}

		int genericId;
		// -1 is passed through unpacked so callers can test for failure.
		if (specificId == -1)
		{
			genericId = specificId;
		}
		else
		{
			genericId = getGenericIdFromSpecificId(category, type, specificId);
		}

		return genericId;
	}

	public void removeAllHandles()
	{
		// Keys are copied first because the loop removes map entries, which would break iteration
		// over the live key set.
		Integer[] keys = (Integer[]) _handles.keySet().toArray(
				new Integer[0]);
		Log.d("MxRuntime", "Rimozione handle (totale " + keys.length + ")");

		for (int i = 0; i < keys.length; i++)
		{
			Handle handle = ((Handle) _handles.get(keys[i]));

			// PMMENU and PMINFO handles survive a full reset; every other handle is released.
			if (!(handle != null && handle._userId.equals("PMMENU")) && !(handle != null && handle._userId.equals("PMINFO")))
			{
				if (handle != null)
				{
					Log.d("MxRuntime", "Rimozione handle " + keys[i] + ": " + handle._id + " " + handle._userId + " " + handle._type);
					removeHandle(handle);
				}
				else
				{
					Log.d("MxRuntime", "Rimozione handle " + keys[i] + ": null");
					// removeHandle leaves keys mapped to null, so those leftovers are dropped here
					// on a later reset.
					_handles.remove(keys[i]);
				}
			}
		}

		removeAllUserIds();
		
		// Extensions are replaced rather than cleared, so a map handed out earlier by
		// getListExtensions keeps its old contents.
		_listExtensions = new HashMap();
		_iterarcExtensions = new HashMap();
	}

	public HashMap getListExtensions()
	{
		return _listExtensions;
	}

	/**
	 * Both branches remove the key; the null check only changes the log line. PMMENU and PMINFO
	 * are kept.
	 */
	private void removeAllUserIds()
	{
		String[] keysUser = (String[]) _userIds.keySet().toArray(new String[0]);
		Log.d("MxRuntime", "Rimozione userId (totale " + keysUser.length + ")");

		for (int i = 0; i < keysUser.length; i++)
		{
			Integer handleId = ((Integer) _userIds.get(keysUser[i]));

			if (!keysUser[i].equals("PMMENU") && !keysUser[i].equals("PMINFO"))
			{
				if (handleId != null)
				{
					Log.d("MxRuntime", "Rimozione userId " + keysUser[i] + ": " + handleId);
					_userIds.remove(keysUser[i]);
				}
				else
				{
					Log.d("MxRuntime", "Rimozione userId " + keysUser[i] + ": null");
					_userIds.remove(keysUser[i]);
				}
			}
		}
	}

	/**
	 * Slots are set to null instead of removed so later slot indexes stay stable. The free counter
	 * goes back up by one.
	 */
	public void removeHandle(Handle handle)
	{
		boolean ok = true;

		int category = handle._category;
		int type = handle._type;
		int genericId = handle._id;

		if (category == 1)
		{
			switch (type)
			{
			case 1:
			{
				_wforms.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freewforms++;
				break;
			}

			case 2:
			{
				_winputs.set(getSpecificIdFromGenericId(category, type, genericId),	null);
				_freewinputs++;
				break;
			}

			case 3:
			{
				_wlists.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freewlists++;
				break;
			}

			case 4:
			{
				_wdialogs.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freewdialogs++;
				break;
			}

			case 5:
			{
				_iterarcs.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freeiterarcs++;
				break;
			}

			case 6:
			{
				_graphs.set(getSpecificIdFromGenericId(category, type, genericId), null);
				_freegraphs++;
				break;
			}

			default:
				ok = false;
				break;
			}
		}

		if (ok)
		{
			// Entries are nulled, not removed. A userId mapped to null counts as unused in
			// createHandle and gives -1 in getIdByUserId.
			_handles.put(genericId, null);
			_userIds.put(handle._userId, null);
		}
	}

	/**
	 * Handles of any category other than 1 skip the slot tables but are still entered in both
	 * maps.
	 */
	public void putHandle(Handle handle)
	{
		boolean ok = true;

		int category = handle._category;
		int type = handle._type;
		int genericId = handle._id;

		if (category == 1)
		{
			switch (type)
			{
			case 1:
			{
				// Grows the list by one so set() at specificId has room; the list never shrinks,
				// because removal only nulls slots.
				_wforms.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_wforms.set(specificId, handle);
				_freewforms--;
				// The next automatic search starts just after this slot.
				_lastwform = specificId;
				break;
			}

			case 2:
			{
				_winputs.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_winputs.set(specificId, handle);
				_freewinputs--;
				_lastwinput = specificId;
				break;
			}

			case 3:
			{
				_wlists.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_wlists.set(specificId, handle);
				_freewlists--;
				_lastwlist = specificId;
				break;
			}

			case 4:
			{
				_wdialogs.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_wdialogs.set(specificId, handle);
				_freewdialogs--;
				_lastwdialog = specificId;
				break;
			}

			case 5:
			{
				_iterarcs.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_iterarcs.set(specificId, handle);
				_freeiterarcs--;
				_lastiterarc = specificId;
				break;
			}

			case 6:
			{
				_graphs.add(null);
				int specificId = getSpecificIdFromGenericId(category, type, genericId);
				_graphs.set(specificId, handle);
				_freegraphs--;
				_lastgraph = specificId;
				break;
			}

			default:
				ok = false;
				break;
			}
		}

		if (ok)
		{
			_handles.put(genericId, handle);
			_userIds.put(handle._userId, handle._id);
		}
	}

	public Handle createMenuHandle()
	{
		StringBuilder error = new StringBuilder();
		// Category 2 type 1 with module 0; this shares the fixed slot used by getNextId for that
		// type.
		Handle handle = createHandle(0, 2, 1, "PMMENU", error);
		
		return handle;
	}

	public Handle createInfoHandle()
	{
		StringBuilder error = new StringBuilder();
		Handle handle = createHandle(0, 2, 2, "PMINFO", error);
		
		return handle;
	}

	public Handle createHandle(long lpm, int category, int type, String userId, StringBuilder error)
	{
		Handle handle = createHandle(lpm, category, type, userId, false, -1, error);
		
		return handle;
	}

	public Handle createHandle(long lpm, int category, int type, String userId, boolean useIdOnServer, int idOnServer, StringBuilder error)
	{
		// userIds are upper-cased, so uniqueness and lookup ignore case; a null userId throws
		// here.
		String s = userId.toUpperCase();

		Handle handle = new Handle();

		handle._hModule = lpm;
		handle._category = category;
		handle._type = type;
		handle._userId = s;

		// A userId still bound to a live handle is rejected, and the method returns null.
		if (_userIds.get(s) != null)
		{
			String message = "Identificatore Sprix gia' in uso ('" + s + "')";
			// error is optional; callers passing null only get the log line.
			if (error != null)
			{
				error.append(message);
			}
			Log.e("MxRuntime", "createHandle: " + message);
			handle = null;
		}
		else if (!useIdOnServer)
		{
			int id = getNextId(category, type);
			if (id != -1)
			{
				handle._id = id;
				putHandle(handle);
			}
			else
			{
				String message = "Identificatore automatico non disponibile";
				if (error != null)
				{
					error.append(message);
				}
				Log.e("MxRuntime", "createHandle: " + message);
				handle = null;
			}
		}
		else
		{
			// The server-supplied id is used as given, with no range check and no search for a
			// free slot.
			handle._id = idOnServer;
			putHandle(handle);
		}

		return handle;
	}

	public Handle getHandleById(int id)
	{
		Handle handle = (Handle) _handles.get(id);
		
		return handle;
	}

	public long getHModuleById(int id)
	{
		Handle handle = (Handle)_handles.get(id);
		// 0 means no handle with that id is registered.
		return handle != null ? handle._hModule : 0;
	}

	public int getIdByUserId(String userId)
	{
		String s = userId.toUpperCase();

		Integer handleId = (Integer) _userIds.get(s);
		
		// -1 means the userId is unknown or was released.
		return handleId != null ? (int) handleId : -1;
	}
	
	public boolean isHModuleSprix(long handle)
	{
		return (handle == _nativeSprixHandle);
	}

	public boolean isHModuleCollage(long handle)
	{
		boolean b = false;
		for (int i = 0; i < _nativeCollageHandles.size(); i++)
		{
			// The list holds boxed Long values; each one is unboxed for the comparison.
			long h = (long)_nativeCollageHandles.get(i);
			
			if (handle == h)
			{
				b = true;
				break;
			}
		}
		return b;
	}

	private Module _sprix;

	public String getCodiceAppEstensione()
	{
		return _sprix != null ? _sprix.getCodiceAppEstensione() : "";
	}

	public String getCodiceAppEstensioneCollageMobile()
	{
		String codiceAppEstensione;

		long instructionNativeHandle = getRuntime().getCurrentInstructionModule();
		// _nativeCollageHandles and _collages are read as parallel lists, so the same index must
		// refer to the same collage in both.
		int index = _nativeCollageHandles.indexOf(instructionNativeHandle);
		if (index != -1)
		{
			Module collage = _collages.get(index);
			codiceAppEstensione = collage.getCodiceAppEstensione();
		}
		else
		{
			codiceAppEstensione = "";
		}

		return codiceAppEstensione;
	}

	public boolean isEstensioneSprixMobile()
	{
		// Without a loaded _sprix module this is false.
		return  _sprix != null && _sprix.type == 2;
	}

	public Object getObjectById(int id)
	{
		Handle handle = getHandleById(id);
		
		return handle == null ? null : handle._object;
	}

	public void disattivaGuiChangeListener()
	{
		getSpxHandler().disableGuiChangeListener();
	}

	public void attivaGuiChangeListener()
	{
		getSpxHandler().enableGuiChangeListener();
	}

	public String getGuiChanges()
	{
		return "";
	}
}
