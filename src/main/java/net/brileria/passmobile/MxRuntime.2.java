package net.brileria.passmobile;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import java.util.ArrayList;
import net.brileria.passmobile.gui.GuiHandler;

/**
 * Bridges runtime instructions to their implementations. Each esegui method reads positional
 * parameters from llpSValPar into a ValParList and structure variables, by numeric id, from lpm
 * into a ValVarStructList. It then runs the matching implementation and writes only selected
 * results back to lpm.
 */
public class MxRuntime {
    private String _currentEventName = "";
    private long _currentInstructionModule = 0;

    /**
     * Values are kept in insertion order, so a getter's index is the position of the put that
     * stored it, counting from 0. Reading a type other than the one stored throws.
     */
    public static class ValParList {
        private class ValPar {
            String type;
            Object value;
        }
        ArrayList _values = new ArrayList();
        public int size() {
            return _values.size();
        }
        public void clear() {
            _values.clear();
        }
        private void put(Object value) {
            _values.add(value);
        }
        public void putString(String value) {
            put(value);
        }
        /**
         * Stored boxed as a Double, which getDouble unboxes.
         */
        public void putDouble(double value) {
            put(value);
        }
        /**
         * Throws IndexOutOfBoundsException for an index not yet stored.
         */
        private Object get(int iIdPar) {
            return _values.get(iIdPar);
        }
        public String getString(int iIdPar) {
            Object objValue = get(iIdPar);
            // Throws ClassCastException if a double was stored at this index.
            String value = (String) objValue;
            return value;
        }
        public double getDouble(int iIdPar) {
            Object objValue = get(iIdPar);
            // The cast unboxes a Double: a String at this index throws ClassCastException, and a
            // null throws NullPointerException.
            double value = (double) objValue;
            return value;
        }
    }

    private void eseguiWCREATELIST(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 
        getVarStruSprixDouble(lpm, 1879, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 1887, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 1882, 0, 0, 0, structValues); 
	getVarStruSprixString(lpm, 1881, 0, 0, 0, structValues); 
	getVarStruSprixString(lpm, 1933, 0, 0, 0, structValues); 
	getVarStruSprixString(lpm, 1878, 0, 0, 0, structValues); 

        // The row count 1882 has to be read before this loop. The cast truncates, so 2.9 reads
        // rows 1 and 2, and a zero or negative count reads no rows. Rows are indexed from 1.
        for (int i1=1; i1 <= (int) structValues.getDouble(1882); i1++) {
            getVarStruSprixString(lpm, 2997, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1886, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1885, i1, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 2083, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2084, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2154, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2199, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2578, i1, 0, 0, structValues); 
        }
        // Read just before its loop because the loop bound comes from it.
        getVarStruSprixDouble(lpm, 2024, 0, 0, 0, structValues); 
        for (int i1=1; i1 <= (int) structValues.getDouble(2024); i1++) {
            getVarStruSprixString(lpm, 1890, i1, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1891, i1, 0, 0, structValues); 
        }
        // reads entries until the first one that is not positive
        for (int i1=1; true; i1++) {
            getVarStruSprixDouble(lpm, 1883, i1, 0, 0, structValues); 
            // A NaN entry also ends the loop, because the negated comparison is true for it. The
            // string at the same index is read only for positive entries.
            if (!(structValues.getDouble(1883, i1, 0, 0) > 0.0)) 
                break;
            getVarStruSprixString(lpm, 1884, i1, 0, 0, structValues); 
        }
        getVarStruSprixString(lpm, 2149, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 2200, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 2201, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 2845, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 2846, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 2847, 0, 0, 0, structValues); 
        // Same scan as above with no paired string. The first non-positive or NaN entry is still
        // read but ends the scan, and nothing else bounds the loop.
        for (int i1=1; true; i1++) {
            getVarStruSprixDouble(lpm, 2285, i1, 0, 0, structValues); 
            if (!(structValues.getDouble(2285, i1, 0, 0) > 0.0)) 
                break;
        }

        getVarStruSprixString(lpm, 2280, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 2284, 0, 0, 0, structValues); 

        // Logs the first parameter before the call.
        Log.e("FN_OS - WCREATELIST", parValues.getString(0));
        WCREATELIST(lpm, parValues, structValues);

        // Only these three results go back to lpm; every value read above is input only.
        setVarStruSprixDouble(lpm, 1880, 0, 0, 0, structValues.getDouble(1880)); 
        setVarStruSprixDouble(lpm, 1892, 0, 0, 0, structValues.getDouble(1892)); 
        setVarStruSprixString(lpm, 1893, 0, 0, 0, structValues.getString(1893)); 
    }

    private void eseguiBEEP(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 

        Log.e("FN_OS - BEEP", "" + parValues.getString(0));
        BEEP(lpm, parValues, structValues);
    }
    private void eseguiGETSIGN(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 

        Log.e("FN_OS - GETSIGN", "" + parValues.getString(0));
        GETSIGN(lpm, parValues, structValues);
        // GETSIGN's only result is copied back as a string.
        setVarStruSprixString(lpm, 2936, 0, 0, 0, structValues.getString(2936));
    }

    private void eseguiWSHOWFORM(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues); 

        Log.e("FN_OS - WSHOWFORM", "" + parValues.getDouble(0));
        WSHOWFORM(lpm, parValues, structValues);

        // Only these two results are copied back after the call.
        setVarStruSprixDouble(lpm, 1870, 0, 0, 0, structValues.getDouble(1870)); 
        setVarStruSprixString(lpm, 1871, 0, 0, 0, structValues.getString(1871)); 

    }

    private void eseguiWPRTFORMOPT(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues); 

        Log.e("FN_OS - WPRTFORMOPT", "" + parValues.getDouble(0));
        WPRTFORMOPT(lpm, parValues, structValues);

        // Only these two results are copied back after the call.
        setVarStruSprixDouble(lpm, 2844, 0, 0, 0, structValues.getDouble(2844)); 
        setVarStruSprixString(lpm, 2843, 0, 0, 0, structValues.getString(2843)); 

    }

    private void eseguiWSHOWDIALOG(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues); 

        // Logged as an int, so a fractional value shows truncated.
        Log.e("FN_OS - WSHOWDIALOG", "" + (int) parValues.getDouble(0));
        WSHOWDIALOG(lpm, parValues, structValues);

        // Only these two results are copied back after the call.
        setVarStruSprixDouble(lpm, 2071, 0, 0, 0, structValues.getDouble(2071)); 
        setVarStruSprixString(lpm, 2072, 0, 0, 0, structValues.getString(2072)); 

    }

    private void eseguiWCREATEINPUT(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 
        // If any read throws, the implementation is not called. Both numeric results get -1 and
        // 1877 gets the exception message, which can be null.
        try {
            getVarStruSprixString(lpm, 2998, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 3070, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1872, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 1873, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1874, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1932, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1984, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1983, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2662, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2663, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 1985, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 1986, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 1987, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 2081, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2082, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 2839, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2155, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2253, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2286, 0, 0, 0, structValues); 
            getVarStruSprixDouble(lpm, 2287, 0, 0, 0, structValues); 
            getVarStruSprixString(lpm, 2308, 0, 0, 0, structValues); 

        } catch (Exception e) {
            setVarStruSprixDouble(lpm, 1875, 0, 0, 0, -1.0); 
            setVarStruSprixDouble(lpm, 1876, 0, 0, 0, -1.0); 
            setVarStruSprixString(lpm, 1877, 0, 0, 0, e.getMessage()); 
            return;
        }

        Log.e("FN_OS - WCREATEINPUT", parValues.getString(0));
        WCREATEINPUT(lpm, parValues, structValues);

        setVarStruSprixDouble(lpm, 1875, 0, 0, 0, structValues.getDouble(1875)); 
        setVarStruSprixDouble(lpm, 1876, 0, 0, 0, structValues.getDouble(1876)); 
        setVarStruSprixString(lpm, 1877, 0, 0, 0, structValues.getString(1877)); 

    }

    private void eseguiWGET(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues); 
        getVarStruSprixString(lpm, 1914, 0, 0, 0, structValues); 

        StringBuilder errorCheck = new StringBuilder();
        if (!checkIstruzione(lpm, 244, "WGET", errorCheck)) {
            structValues.putDouble(1920, -1);
            structValues.putString(1921, errorCheck.toString());
        } else {

            WGET(lpm, parValues, structValues, true);

            // If a result is missing or of the wrong type, writes already made are overwritten.
            // The results become 0, an empty string, error 1.0 and the exception message.
            try {

                setVarStruSprixDouble(lpm, 1918, 0, 0, 0, structValues.getDouble(1918)); 
                setVarStruSprixString(lpm, 1919, 0, 0, 0, structValues.getString(1919)); 
                setVarStruSprixDouble(lpm, 1920, 0, 0, 0, structValues.getDouble(1920)); 
                setVarStruSprixString(lpm, 1921, 0, 0, 0, structValues.getString(1921)); 

            } catch (Exception e) {

                setVarStruSprixDouble(lpm, 1918, 0, 0, 0, 0.0); 
                setVarStruSprixString(lpm, 1919, 0, 0, 0, ""); 
                setVarStruSprixDouble(lpm, 1920, 0, 0, 0, 1.0); 
                setVarStruSprixString(lpm, 1921, 0, 0, 0, e.getMessage()); 

            }

        }

    }

    private void eseguiWGETOID(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 

        StringBuilder errorCheck = new StringBuilder();
        if (!checkIstruzione(lpm, 271, "WGETOID", errorCheck)) {
            structValues.putDouble(1920, -1);
            structValues.putString(1921, errorCheck.toString());
        } else {

            // Shares the WGET implementation. False is passed here, where the first parameter was
            // read as a string rather than a double as in eseguiWGET.
            WGET(lpm, parValues, structValues, false);

            // Same fallback as in eseguiWGET.
            try {
                setVarStruSprixDouble(lpm, 1918, 0, 0, 0, structValues.getDouble(1918)); 
                setVarStruSprixString(lpm, 1919, 0, 0, 0, structValues.getString(1919)); 
                setVarStruSprixDouble(lpm, 1920, 0, 0, 0, structValues.getDouble(1920)); 
                setVarStruSprixString(lpm, 1921, 0, 0, 0, structValues.getString(1921)); 
            } catch (Exception e) {
                setVarStruSprixDouble(lpm, 1918, 0, 0, 0, 0.0); 
                setVarStruSprixString(lpm, 1919, 0, 0, 0, ""); 
                setVarStruSprixDouble(lpm, 1920, 0, 0, 0, 1.0); 
                setVarStruSprixString(lpm, 1921, 0, 0, 0, e.getMessage()); 
            }
        }
    }
    public void eseguiACQUISISCIFILE(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues); 

        StringBuilder errorCheck = new StringBuilder();
        // A failed check only writes its message to 1050.
        if (!checkIstruzione(lpm, 288, "ACQUISISCIFILE", errorCheck)) {
            setVarStruSprixString(lpm, 1050, 0, 0, 0, errorCheck.toString()); 
        } else {

            ACQUISISCIFILE(lpm, parValues, structValues);
        }

    }
    public void eseguiGEOMAPPA(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        // Reads parameters 0 to iNumParametri - 1, all as strings; zero reads none.
        for (int p = 0; p < iNumParametri; ++p)
            getValParString(p, llpSValPar, parValues);

        // The URL is built before the check but opened only when the check passes. A failure to
        // open is shown in a modal and not rethrown.
        String sUrl = GEOMAPPA(lpm, parValues, structValues, iNumParametri);
        StringBuilder errorCheck = new StringBuilder();
        if (checkIstruzione(lpm, 286, "GEOMAPPA", errorCheck)) {
            try {
                execCommandFromProtocol(sUrl);
            } catch (Exception e) {
                String sTitoloModale = "Errore apertura URL MAP";
                String sDescrModale = e.getMessage();
                GuiHandler.getInstance().vimsgMobileJava(1, sTitoloModale, sDescrModale, null);
            }
        }
    }


    // Opens the given URI with a VIEW intent in a new task
    private void execCommandFromProtocol(String command) throws Exception
    {
        Intent exeFileIntent = new Intent();
        exeFileIntent.setAction(Intent.ACTION_VIEW);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        exeFileIntent.setFlags(flags);
        Uri data = Uri.parse(command);
        exeFileIntent.setData(data);
        // Uri.parse does not validate the string. If no activity can handle the URI, startActivity
        // throws ActivityNotFoundException to the caller.
        GuiHandler.getInstance().getInnerAppActivity().startActivity(exeFileIntent);
    }
    public void eseguiSRVSYNCDOC(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues);
        getValParString(1, llpSValPar, parValues);
        getValParString(2, llpSValPar, parValues);
        getVarStruSprixString(lpm, 2152, 0, 0, 0, structValues);
        StringBuilder errorCheck = new StringBuilder();
        if (!checkIstruzione(lpm, 273, "SRVSYNCDOC", errorCheck))
        {
            // A failed check reports error 1.0 with the check message and skips the
            // implementation.
            setVarStruSprixDouble(lpm, 2130, 0, 0, 0, 1.0);
            setVarStruSprixString(lpm, 2131, 0, 0, 0, errorCheck.toString());
        }
        else
        {
            SRVSYNCDOC(lpm, parValues, structValues);
        }
    }



    public void eseguiSRVCALL(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues);
        getValParString(1, llpSValPar, parValues);
        getValParString(2, llpSValPar, parValues);

        StringBuilder errorCheck = new StringBuilder();
        if (!checkIstruzione(lpm, 281, "SRVCALL", errorCheck))
        {
            // As in eseguiSRVSYNCDOC, a failed check writes error 1 and the message and skips the
            // call.
            setVarStruSprixDouble(lpm, 2090, 0, 0, 0, 1);
            setVarStruSprixString(lpm, 2091, 0, 0, 0, errorCheck.toString());
        }
        else
        {
            SRVCALL(lpm, parValues, structValues);

        }
    }


    public void eseguiITERARC(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues);
        getValParString(1, llpSValPar, parValues);


        StringBuilder errorCheck = new StringBuilder();
        if (!checkIstruzione(lpm, 256, "ITERARC", errorCheck))
        {
            // Same failed-check handling, with results in 2014 and 2015.
            setVarStruSprixDouble(lpm, 2014, 0, 0, 0, 1);
            setVarStruSprixString(lpm, 2015, 0, 0, 0, errorCheck.toString());
        }
        else
        {

            ITERARC(lpm, parValues, structValues);

        }
    }
    public void eseguiVISUALIZZAFILE(long lpm, long llpSValPar, int iNumParametri)
    {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParDouble(0, llpSValPar, parValues);
        getValParString(1, llpSValPar, parValues);

        StringBuilder errorCheck = new StringBuilder();
        if (!checkIstruzione(lpm, 231, "VISUALIZZAFILE", errorCheck))
        {

        }
        else
        {
            VISUALIZZAFILE(lpm, parValues, structValues);
        }
    }
    private void eseguiWSET(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        // 1914, 1918 and 1919 are inputs here; only 1920 and 1921 are written back.
        getValParDouble(0, llpSValPar, parValues); 
        getVarStruSprixString(lpm, 1914, 0, 0, 0, structValues); 
        getVarStruSprixDouble(lpm, 1918, 0, 0, 0, structValues); 
        getVarStruSprixString(lpm, 1919, 0, 0, 0, structValues); 

        StringBuilder errorCheck = new StringBuilder();
        boolean canProceed   = checkIstruzione(lpm, 245, "WSET", errorCheck);

        if (!canProceed) {
            structValues.putDouble(1920, -1);
            structValues.putString(1921, errorCheck.toString());
        } else {

            WSET(lpm, parValues, structValues);

            setVarStruSprixDouble(lpm, 1920, 0, 0, 0, structValues.getDouble(1920)); 
            setVarStruSprixString(lpm, 1921, 0, 0, 0, structValues.getString(1921)); 
        }

    }

    private void eseguiWCALL(long lpm, long llpSValPar, int iNumParametri) {
        ValParList parValues = new ValParList();
        MxRuntime.ValVarStructList structValues = new MxRuntime.ValVarStructList();

        getValParString(0, llpSValPar, parValues);
        getValParDouble(1, llpSValPar, parValues);

        // The third parameter is read only for these two names. A failed read is logged and
        // ignored, so the implementation may see just two values.
        if (parValues.getString(0).equals("SETERROR") || parValues.getString(0).equals("OPENMENU"))
        {
            try {
                getValParString(2, llpSValPar, parValues);
            } catch (Exception e) {
                Log.d("MxRuntime", "Errore lettura terzo parametro " + parValues.getString(0));
            }

        }

        Log.e("FN_OS - WCALL nome " , parValues.getString(0));
        Log.e("FN_OS - WCALL id " , parValues.getDouble(1) + "");
        WCALL(lpm, parValues, structValues);
    }

    public void eseguiFunzioneSysErr(String sFunzione, String sMessaggio, int iEsci) {

        Log.e("SYSERR JAVA", sFunzione + " - " + sMessaggio + " " + iEsci);
        String sTitoloModale = "Errore";
        // With an empty function name the message is shown alone.
        String sDescrModale = (sFunzione.length() > 0 ? (sFunzione + " - " + sMessaggio) :
                sMessaggio);
        // 0 shows a modal and returns, 1 saves the error and ends the process, and any other value
        // is only logged.
        if (iEsci == 0) {
            getSpxHandler().vimsgMobileJava(1, sTitoloModale, sDescrModale, null); 
        } else if (iEsci == 1) {
            int idProcess = android.os.Process.myPid();
            Log.d("MainActivity", "PID: " + idProcess);
            try {                
                // A failure to save is logged and does not stop the kill below.
                AppManager.getInstance().saveSyserrInfoToFile(null, sFunzione + " - " + sMessaggio, null, true);
            } catch (Exception e) {
                Log.d("MxRuntime", "Errore salvataggio syserrFile");
            }

            // Ends this app's own process, so nothing after this call runs.
            android.os.Process.killProcess(idProcess);
        }

    }

    public ISpxHandler getSpxHandler() {
        return AppManager.getInstance().getSpxHandler();
    }


    public void eseguiFunzioneSyncOld(long lpm, String codiceArchivio, int iIsAuto, int iWithPrint, String sJsonChiaveConDati) {
    }

    public long getCurrentInstructionModule() {
        return _currentInstructionModule;
    }

    public String getCurrentEventName() {
        return _currentEventName;
    }

    /**
     * Uses the module last stored in _currentInstructionModule, which starts at 0.
     */
    public boolean isCurrentModuleSprix() {
        return isHModuleSprix(_currentInstructionModule);
    }
    public boolean isCurrentModuleCollage() {
        return isHModuleCollage(_currentInstructionModule);
    }

}
