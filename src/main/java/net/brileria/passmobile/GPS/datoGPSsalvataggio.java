/*
 * Holds one cached reverse-geocoding result: the address and locality found for an exact
 * latitude-longitude pair, looked up by ManagerGPS before it calls the Geocoder.
 */
package net.brileria.passmobile.GPS;

public class datoGPSsalvataggio {
    private Double mlatitudine;
    private Double mlongitudine;
    private String mindirizzo;
    private String mlocalita;

    datoGPSsalvataggio(Double latitudine, Double longitudine, String indirizzo, String localita){
        mlatitudine = latitudine;
        mlongitudine = longitudine;
        mindirizzo = indirizzo;
        mlocalita = localita;
    }

    /**
     * Null-safe equality through Double.equals, so matches are exact and 0.0 differs from -0.0.
     */
    boolean checkCoordinate(Double latitudine,Double longitudine){

       return (latitudine == null ? mlatitudine == null : latitudine.equals(mlatitudine))
               && (longitudine == null ? mlongitudine == null : longitudine.equals(mlongitudine));
    }

    String getIndirizzo(){
        return mindirizzo;
    }

    String getLocalita(){
        return mlocalita;
    }
}
