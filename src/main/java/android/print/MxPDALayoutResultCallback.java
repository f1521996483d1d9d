package android.print;

/**
 * Helper class per gestire la stampa dei form in PDA
 */
public class MxPDALayoutResultCallback extends PrintDocumentAdapter.LayoutResultCallback { }
