package net.brileria.passmobile.GPS;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Receives position fixes from the LocationManager and passes them to ManagerGPS.
 */
public class LocationListener implements android.location.LocationListener
{
    // ------------------ LocationManager ------------------

    // Manager per la gestione del GPS
    private LocationManager mlocationManager;

    // true se va inviato un solo dato, false se no
    private boolean minvioSingolo;

    // true se è richiesta la lettura dei dati GPS, false se no
    private boolean mgetGpsData;

    // ------------------ Costruttore ------------------

    LocationListener(LocationManager locationManager, boolean invioSingolo) {
        mlocationManager = locationManager;
        minvioSingolo = invioSingolo;
        mgetGpsData = false;
    }

    // ------------------ Set ------------------

    public void setInvioSingolo(boolean invioSingolo) {
        minvioSingolo = invioSingolo;
    }
    public void setGetGpsData(boolean getGpsData) { mgetGpsData = getGpsData; }

    // ------------------ Override ------------------

    @Override
    public void onLocationChanged(final Location loc) {

        // For a single send or an explicit read, updates stop after the first fix.
        if(minvioSingolo || mgetGpsData)
        {
            mlocationManager.removeUpdates(this);
        }

        // An explicit read is sent on the callback thread. Otherwise a background thread sends,
        // started only when no localization is active, so that fixes arriving close together do
        // not start parallel sends.
        if(mgetGpsData)
        {
            ManagerGPS.getInstance().sendGPSData(loc.getLatitude(), loc.getLongitude(), mgetGpsData);
        }
        else
        {
            // se nessuno ha chiamato già sendGpsData
            if(!ManagerGPS.getInstance().isLocalizzazioneAttiva())
            {
                // setto che la localizzazione è ATTIVA
                ManagerGPS.getInstance().setLocalizzazioneAttiva();

                // creo il thread x spedire i dati
                Thread t1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // mgetGpsData is read when the thread runs, not when the thread was
                        // created.
                        ManagerGPS.getInstance().sendGPSData(loc.getLatitude(), loc.getLongitude(), mgetGpsData);
                    }
                });

                // lancio il thread
                t1.start();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        int a = 0;
        int i = a + 1;
    }

    @Override
    public void onProviderEnabled(String provider) {
        int a = 0;
        int i = a + 1;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        int a = 0;
        int i = a + 1;
    }
}
