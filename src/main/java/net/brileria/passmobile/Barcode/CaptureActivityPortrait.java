/*
 * Empty CaptureActivity subclass that GestioneBarcode selects as the scanner screen in portrait
 * mode.
 */
package net.brileria.passmobile.Barcode;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity { }
