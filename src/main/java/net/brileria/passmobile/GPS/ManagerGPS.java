/*
 * Drives location tracking through a lazily created shared instance. setMinuti or getGpsData first
 * stop any running updates and ask for consent until it has been saved. startSendGPS then checks
 * permissions and enabled providers before registering the LocationListener with the system
 * LocationManager. sendGPSData takes one coordinate pair and reverse-geocodes it, or reuses a
 * cached address. For a one-off request it fills a form module's fields and raises ON_GETGPSDATA;
 * otherwise it sends the position over MSxChannel. mGestioneThread marks whether a send is in
 * progress, and mgetGpsDataInAttesa carries the requested mode across a permission prompt.
 */
package net.brileria.passmobile.GPS;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

/**
 * Gestisce la localizzazione GPS
 */
public class ManagerGPS {
    /**
     * Request code sent with every location permission request made here.
     */
    public static final int REQUEST_ID = 10;
    static String LOG_TAG = "PM_ManagerGPS";
    static int SENDGPSDATA_MINUTI_MIN = 10;
    /**
     * Interval value meaning a single send: setMinuti stops updates for it but does not start
     * tracking again.
     */
    static int SENDGPSDATA_MINUTI_INVIO_SINGOLO = -1;
    static int SENDGPSDATA_MINUTI_NOCONNECTION = 5;

    public static ManagerGPS instance;

    /**
     * Update interval in minutes. A value above zero selects periodic updates and non-single mode
     * on the listener. Zero or below means one-second updates and single-send mode.
     */
    private int mminuti = 0;
    private Thread mthread;
    /**
     * Finito while idle. Iniziato while sendGPSData runs or after setLocalizzazioneAttiva.
     * stopSendGPSData sets it back to Finito.
     */
    private GestioneThreadSendGPSData mGestioneThread = GestioneThreadSendGPSData.Finito;
    private boolean mokInvio = false;
    /**
     * getGpsData flag of a startSendGPS call held back by a permission request; permessoOttenuto
     * replays it.
     */
    private boolean mgetGpsDataInAttesa = false;

    private LocationManager mlocationManager;
    private LocationListener mlocationListener;

    ManagerGPS(){
        // coordinate di prova, usate solo quando mcontatoreTest != -1
        mlatitudiniTest.add(45.4642);
        mlatitudiniTest.add(41.9028);
        mlatitudiniTest.add(44.0678);
        mlatitudiniTest.add(43.9424);
        mlongitudiniTest.add(9.19);
        mlongitudiniTest.add(12.4964);
        mlongitudiniTest.add(12.5695);
        mlongitudiniTest.add(12.4578);
        // The two lists must stay the same length, since sendGPSData reads both with one shared
        // index.
        mcontatoreTest = -1;
    }

    /**
     * Registers the listener with every currently enabled provider. When getGpsData is true it
     * asks for one single update per provider on the main looper; otherwise it asks for repeated
     * updates at the configured interval with no minimum distance. A SecurityException is
     * swallowed, so registration simply stops at that point.
     */
    public void requestLocationUpdates(boolean getGpsData) {

        try {

            List<String> providers = mlocationManager.getProviders(true);

            // Default is 1000 ms when no interval is set; otherwise minutes become milliseconds,
            // e.g. mminuti 10 gives 10*1000*60 = 600000 ms.
            long l_minuti = 1000;
            if (mminuti>0){
                l_minuti = mminuti*1000*60;
            }
            for (int i = 0; i < providers.size(); i++) {
                if (getGpsData)
                    mlocationManager.requestSingleUpdate(providers.get(i),mlocationListener, Looper.getMainLooper());
                else
                    mlocationManager.requestLocationUpdates(providers.get(i), l_minuti, 0, mlocationListener);
            }

        } catch (SecurityException e) {

        }
    }

    private final int PERMISSION_REQUEST_CODE = 200;
    /**
     * Asks for coarse and fine location together. When Android says a rationale is due, the
     * consent dialog is shown first, and the request is made only from its positive button.
     */
    @TargetApi(23)
    private void request_permission() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                GuiHandler.getInstance().getInnerAppActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (shouldProvideRationale){
            creaDialogAbilitaLocalizzazione( new Runnable() {
                public void run() {
                    ActivityCompat.requestPermissions(GuiHandler.getInstance().getInnerAppActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_ID);
                }
            });
        }
        else
            ActivityCompat.requestPermissions(GuiHandler.getInstance().getInnerAppActivity(),new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_ID);
    }

    /**
     * Takes the LocationManager from the current inner activity and builds a new listener, in
     * single-send mode unless an interval above zero is set. It must run before
     * requestLocationUpdates; startSendGPS and requestGPSData call it when the manager is still
     * null.
     */
    public void init(){

        boolean cm = true;
        if (mminuti>0){
            cm = false;
        }

        mlocationManager = (LocationManager) GuiHandler.getInstance().getInnerAppActivity().getSystemService(Context.LOCATION_SERVICE);
        mlocationListener = new LocationListener(mlocationManager, cm);

    }

    public  boolean isLocalizzazioneAttiva(){
        return  mGestioneThread == GestioneThreadSendGPSData.Iniziato;
    }

    public  void setLocalizzazioneAttiva(){
        mGestioneThread = GestioneThreadSendGPSData.Iniziato;
    }

    /**
     * Stores the new interval and always stops current updates first, so a new registration never
     * adds to an old one. The single-send value -1 only stops and starts nothing.
     */
    public void setMinuti(int minuti){

        mminuti = minuti;

        stopSendGPSData();

        if (mminuti != SENDGPSDATA_MINUTI_INVIO_SINGOLO) {
            checkAbilitazioneLocalizzazione(false);
        }

    }

    /**
     * One-off read: stops periodic updates, flags the listener if it already exists, then goes
     * through the consent and permission path with getGpsData true.
     */
    public void getGpsData(){
        stopSendGPSData();
        if (mlocationListener!=null) {
            mlocationListener.setGetGpsData(true);
        }

        checkAbilitazioneLocalizzazione(true);

    }

    public void stopSendGPSData(){

        // Both are null before init, and then there is nothing to remove.
        if (mlocationListener!=null && mlocationManager!=null) {
            mlocationManager.removeUpdates(mlocationListener);
        }

        mGestioneThread = GestioneThreadSendGPSData.Finito;
    }

    /**
     * Shows the consent dialog while the saved preference is off. Accepting stores the preference
     * and starts; declining does nothing, so the dialog appears again on the next call. Once the
     * preference is stored, starting is immediate.
     */
    public void checkAbilitazioneLocalizzazione(final boolean getGpsData){

        Runnable send = new Runnable() {
            public void run() {
                // Saving the consent before starting lets later calls skip the dialog.
                Preferences.getInstance().setSalvaLocalizzazione(true);
                Preferences.getInstance().saveInnerPreference();

                startSendGPS(getGpsData);
            }
        };

        if (!Preferences.getInstance().getSalvaLocalizzazione()) {
            creaDialogAbilitaLocalizzazione(send);

        }
        else {
            startSendGPS(getGpsData);

        }

    }

    /**
     * Builds the consent dialog, also reused for the permission rationale and for the settings
     * prompt. The negative button has no action, so only the positive button runs ok.
     */
    private void creaDialogAbilitaLocalizzazione(Runnable ok){

        //creo il messaggio dedicato alla localizzazione
        String messaggio = "\nPassMobile richiede il tracciamento della posizione anche in background al fine di poter raccogliere dati statistici e di ottimizzare alcuni processi aziendali legati alla logistica.";
        messaggio += "\n\n";
        messaggio += "Vuoi attivare la localizzazione?";

        DialogView dialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(),"Utilizzo della posizione", messaggio, false,false);

        dialog.setPositiveButton("SI", ok);

        dialog.setNegativeButton("NO", null);

        dialog.show();

    }

    /**
     * On first use it initialises; otherwise it refreshes the listener's single-send flag from the
     * current interval. It then sets the listener's getGpsData flag. Registration goes ahead only
     * if fine or coarse permission is granted and isAttivaLocalizzazione returns true.
     */
    public void startSendGPS(boolean getGpsData){


        if (mlocationManager==null){
            init();
        }
        else {
            boolean cm = true;
            if (mminuti>0){
                cm = false;
            }
            mlocationListener.setInvioSingolo(cm);
        }

        mlocationListener.setGetGpsData(getGpsData);

        if (ActivityCompat.checkSelfPermission(GuiHandler.getInstance().getInnerAppActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(GuiHandler.getInstance().getInnerAppActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Neither permission is held: the mode is remembered and permission is requested, and
            // permessoOttenuto resumes from here.
            mgetGpsDataInAttesa = getGpsData;
            request_permission();
            return;
        }

        if (!isAttivaLocalizzazione()){
            return ;
        }

        requestLocationUpdates(getGpsData);
    }

    /**
     * The permission asked by startSendGPS was granted (InnerAppActivity.onRequestPermissionsResult):
     * the request it held back goes on.
     */
    public void permessoOttenuto() {
        startSendGPS(mgetGpsDataInAttesa);
    }

    /**
     * Returns true without checking when no manager exists yet. If both the GPS and network
     * providers are off, or their checks throw, it shows a dialog whose positive button opens the
     * system location settings. It then returns false, so the caller registers nothing.
     */
    boolean isAttivaLocalizzazione(){
        boolean gps_enabled = false;
        boolean network_enabled = false;

        if (mlocationManager==null){
            return true;
        }

        try {
            gps_enabled = mlocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        try {
            network_enabled = mlocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if(!gps_enabled && !network_enabled) {
            creaDialogAbilitaLocalizzazione( new Runnable() {
                public void run() {
                    final Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    GuiHandler.getInstance().getInnerAppActivity().startActivity(i);
                }
            } );
            return false;
        }

        return true;
    }

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static ManagerGPS getInstance(){
        if (instance==null){
            instance = new ManagerGPS();
        }
        return instance;
    }
    private boolean running = true;
    private ArrayList<Double> mlatitudiniTest = new ArrayList<Double>();
    private ArrayList<Double> mlongitudiniTest = new ArrayList<Double>();
    private int mcontatoreTest = 0;
    /**
     * Cache of reverse-geocoded addresses, searched linearly by exact coordinates; entries enter
     * only through addDatoSalvato.
     */
    private  ArrayList<datoGPSsalvataggio> mListaDatiSalvati = new ArrayList<datoGPSsalvataggio>();

    /**
     * Returns the first cached entry whose coordinates match exactly, or null; a position
     * differing in any digit misses.
     */
    datoGPSsalvataggio getDatoSalvato(Double latitudine,Double longitudine){

        datoGPSsalvataggio rdato = null;

        Iterator<datoGPSsalvataggio> iterator = mListaDatiSalvati.iterator();
        while (iterator.hasNext()) {
            datoGPSsalvataggio dg = iterator.next();
            if (dg.checkCoordinate(latitudine,longitudine))
            {
                rdato = dg;
                break;
            }
        }

        return rdato;
    }

    void addDatoSalvato(Double latitudine,Double longitudine,String indirizzo,String localita){
        datoGPSsalvataggio dato = new datoGPSsalvataggio(latitudine,longitudine,indirizzo,localita);
        mListaDatiSalvati.add(dato);

    }
    /**
     * Sends one position. It first clears field 2796 of the current form module, which also
     * receives any error message. Only when both coordinates are non-zero and a form module exists
     * does it resolve an address and deliver the data. A zero coordinate or a missing form skips
     * everything, including the ON_GETGPSDATA event.
     */
    public void sendGPSData(final double latitudine,final double longitudine,boolean getgpsdata){

        mGestioneThread = GestioneThreadSendGPSData.Iniziato;

        long lpm = 0;
        if (GuiHandler.getInstance().getCurrentFormView()!=null){
            lpm = MxRuntime.getRuntime().getHModuleById(GuiHandler.getInstance().getCurrentFormView().getHandleId());
            if (lpm != 0) MxRuntime.getRuntime().setVarStruSprixString(lpm, 2796, 0, 0, 0, "");
        }
        if (latitudine!=0 && longitudine!=0 && lpm!=0 ) {
            try {

                double latitudine_send = latitudine;
                double longitudine_send = longitudine;

                // Test mode replaces the real fix with the current test pair.
                if (mcontatoreTest!=-1){
                    latitudine_send = mlatitudiniTest.get(mcontatoreTest);
                    longitudine_send = mlongitudiniTest.get(mcontatoreTest);
                }

                String indirizzo = "";
                String localita = "";

                datoGPSsalvataggio dato = getDatoSalvato(latitudine_send, longitudine_send);
                if (dato != null) {
                    indirizzo = dato.getIndirizzo();
                    localita = dato.getLocalita();

                } else {
                    // Starts as an empty list, so a swallowed Geocoder failure leaves both strings
                    // empty. getFromLocation asks for at most one result and may return null,
                    // hence the null check.
                    List<Address> addres = new ArrayList<Address>();

                    try {
                        Geocoder g = new Geocoder(GuiHandler.getInstance().getInnerAppActivity(), Locale.getDefault());
                        addres = g.getFromLocation(latitudine_send, longitudine_send, 1);
                    } catch (Exception e) {
                    }

                    if (addres != null && addres.size() > 0) {

                        indirizzo = addres.get(0).getAddressLine(0);
                        if (indirizzo == null) indirizzo = "";

                        localita = addres.get(0).getLocality();
                        if (localita == null) localita = "";
                    }
                }

                // Caps the address at 200 characters and the locality at 50 before either path
                // uses them.
                if (indirizzo.length() > 200) indirizzo = indirizzo.substring(0, 200);

                if (localita.length() > 50) localita = localita.substring(0, 50);


                if (getgpsdata){
                    String utente = "";
                    String idutente = "0";

                    Date date = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int hours = cal.get(Calendar.HOUR_OF_DAY);
                    int minutes = cal.get(Calendar.MINUTE);
                    int seconds = cal.get(Calendar.SECOND);

                    String ora = "";

                    // Builds a zero-padded HH:MM:SS string, e.g. 9 h 5 min 7 s gives 09:05:07.
                    if(hours<10) ora += "0" + hours;
                    else ora += "" + hours;

                    if(minutes<10) ora += ":0" + minutes + ":";
                    else ora += ":" + minutes + ":";

                    if(seconds<10) ora += "0" + seconds;
                    else ora += "" + seconds;

                    // All fields are written into the module before the event is raised, so the
                    // values are in place when ON_GETGPSDATA runs.
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2782, 1, 0, 0, MSxChannel.getInstance().getDataAzienda());
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2783, 1, 0, 0, ora);
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2784, 1, 0, 0, MSxChannel.getInstance().getSiglaAzienda());

                    MSxInstallation.Login login = AppManager.getInstance().getCurrentLogin();
                    // Without a login the user name stays empty and the id stays "0".
                    if (login != null) {
                        utente = login.getUtentePass();
                        idutente = ""+login.getIdUtentePass();
                    }
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2785, 1, 0, 0, utente);
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2789, 1, 0, 0, ""+latitudine_send);
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2790, 1, 0, 0, ""+longitudine_send);
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2791, 1, 0, 0, indirizzo);
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2792, 1, 0, 0, localita);
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2793, 1, 0, 0, idutente);
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2837, 1, 0, 0, GlobalInfo.APP_NAME);
                    MxRuntime.getRuntime().setVarStruSprixString(lpm, 2838, 1, 0, 0, GlobalInfo.APP_CODE);

                    MxRuntime.getRuntime().eseguiEventoSprixCollage("ON_GETGPSDATA","",0,false,true,false);


                }

                else {
                    MSxChannel.getInstance().sendGPSData(latitudine_send, longitudine_send, indirizzo, localita);
                }


                // Advances through the test pairs. After the last one (index 3 of 4) the counter
                // returns to -1, and real coordinates are used again.
                if (mcontatoreTest!=-1) {
                    mcontatoreTest++;
                    if (mcontatoreTest>mlatitudiniTest.size()-1){
                        mcontatoreTest = -1;
                    }
                }
            } catch (Exception e) {
                // dati non inviati
                Log.e(LOG_TAG, Log.getStackTraceString(e));
                // A one-off request still gets its event after a failure, with the exception
                // message already in field 2796.
                MxRuntime.getRuntime().setVarStruSprixString(lpm, 2796, 0, 0, 0, e.getLocalizedMessage());
                if (getgpsdata){
                    MxRuntime.getRuntime().eseguiEventoSprixCollage("ON_GETGPSDATA","",0,false,true,false);
                }
            }
        }

        // Reached on every path, including skipped and failed sends.
        mGestioneThread = GestioneThreadSendGPSData.Finito;
    }

    /**
     * Only makes sure the manager and listener exist; it registers nothing.
     */
    public void requestGPSData() {

        if (mlocationManager==null){
            init();
        }
    }

    /**
     * Delegates the network check to GlobalUtils.
     */
    public boolean isConnection() {
        return GlobalUtils.checkNetwork();
    }



}
