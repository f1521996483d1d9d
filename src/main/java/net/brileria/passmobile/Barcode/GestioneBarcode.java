/*
 * Starts a barcode scan for a text field and routes the decoded result back into that field and
 * into the runtime. ScanBarcode stores the field and its view, then launches the ZXing scanner.
 * setBarcode, called later with the decoded text, fills the field and passes the text, split into
 * blocks, to eseguiEvento_ON_BARCODE, which writes module variables and fires ON_BARCODE. The
 * stored fields carry state between the two calls, so ScanBarcode must run first.
 */
package net.brileria.passmobile.Barcode;

import android.content.res.Configuration;
import android.view.Display;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.WInputView;

public class GestioneBarcode
{
    /**
     * Lazily creates the single shared instance on the first call; later calls return the same
     * object.
     */
    public static GestioneBarcode getInstance()
    {
        if(instance == null)
            instance = new GestioneBarcode();

        return instance;
    }

    public void ScanBarcode(EditText input, WInputView inputView)
    {
        minput = input;
        minputView = inputView;

        IntentIntegrator integrator= new IntentIntegrator(GuiHandler.getInstance().getCurrentActivity());

        if(isPortraitMode())
            integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    private boolean isPortraitMode()
    {
        boolean isPortraitMode = true;
        Display getOrient = GuiHandler.getInstance().getInnerAppActivity().getWindowManager().getDefaultDisplay();
        int orientation;

        // Only a width strictly less than the height counts as portrait; for example 1080x1920
        // gives true, while 1920x1080 and a square 1080x1080 give false.
        if(getOrient.getWidth() == getOrient.getHeight())
            orientation = Configuration.ORIENTATION_SQUARE;
        else{
            if(getOrient.getWidth() < getOrient.getHeight())
                orientation = Configuration.ORIENTATION_PORTRAIT;
            else
                orientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        isPortraitMode = false;
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortraitMode = true;

        return isPortraitMode;
    }

    public void setBarcode(String testo, String formatoBarcode){    if(minput != null){
            List<String> listaBarcode = new ArrayList<>();

            // il testo letto viene diviso in blocchi da 255 caratteri
            int batchSize = 255;
            // A 600-character text gives blocks of 255, 255 and 90 characters; an empty text gives
            // no blocks and a block count of 0.
            for (int i = 0; i < testo.length(); i += batchSize) {
                listaBarcode.add(testo.substring(i, Math.min(i + batchSize, testo.length())));
            }

            minput.setText(testo);
            minput.setError(null);

            eseguiEvento_ON_BARCODE(listaBarcode, formatoBarcode);

            minput.requestFocus();
            // Clearing the field means a second result arriving without a new ScanBarcode call is
            // ignored.
            minput = null;}}

    private void eseguiEvento_ON_BARCODE(List<String> listaBarcode, String formatoBarcode){
        if(minputView != null){int inputHId = minputView.getHandleId();

            long inputHGuru = MxRuntime.getRuntime().getHModuleById(inputHId);

            // variabili di sistema: blocchi del barcode, numero dei blocchi, formato
            for(int i = 1; i <=listaBarcode.size(); i++) {
                // Variable indexes start at 1 while list indexes start at 0, so the first block is
                // written at index 1.
                MxRuntime.getRuntime().setVarStruSprixString(inputHGuru, 2661, i, 0, 0, listaBarcode.get(i-1));
            }

            MxRuntime.getRuntime().setVarStruSprixDouble(inputHGuru, 2660, 0, 0, 0, listaBarcode.size());
            MxRuntime.getRuntime().setVarStruSprixString(inputHGuru, 2667, 0, 0, 0, formatoBarcode);

            MxRuntime.getRuntime().eseguiEventoSprixCollage("ON_BARCODE", minputView.getUserInputId(), minputView.getHandleId());}}

    public static GestioneBarcode instance = null;

    private EditText minput;
    private WInputView minputView;
}
