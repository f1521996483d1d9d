/*
 * Java front for native database and archive routines. apriDB and apriArc store the handles that
 * the native calls return, and the other public methods pass those stored handles back. A handle
 * field stays 0 until its open method runs. So apriDB must come before eseguiQuery and chiudiDB,
 * and both apriDB and apriArc must come before creaTabelle and scriviTabelle.
 */
package net.brileria.passmobile.net;

import android.util.Log;

public class MxDBNative {

	static {
		String libraryName = "mxdbnative";
		Log.e("PassMobile", "Caricamento libreria " + libraryName);
	}

	private long _handleDB;
	private long _handleMARC;

	public static void foo() {
	}

	public void apriDB(String path) {
		_handleDB = apriDatabase(path);
	}

	public void eseguiQuery(String sql) {
		eseguiQuery(_handleDB, sql);
	}

	public void chiudiDB() {
		chiudiDatabase(_handleDB);
	}

	public void apriArc(String datPath, String tabPath) {
		_handleMARC = apriArchivio(datPath, tabPath);
	}

	/**
	 * The long returned by the native creaTabelle and scriviTabelle is not used by these wrappers.
	 */
	public  void creaTabelle() {
		Log.e("PassMobile", "creaTabelle: " + _handleDB + " " + _handleMARC);
		creaTabelle(_handleDB, _handleMARC);

	}

	public void scriviTabelle(String sql) {
		Log.e("PassMobile", "scriviTabelle: " + _handleDB + " " + _handleMARC + " " + sql);
		System.out.println("System.out.println: scriviTabelle");
		scriviTabelle(_handleDB, _handleMARC, sql);
	}

	public void chiudiArc() {
		chiudiArchivio(_handleMARC);
	}

	private native long apriDatabase(String dbPath);

	private native void chiudiDatabase(long handleDB);

	private native void eseguiQuery(long handleDB, String sql);

	private native long apriArchivio(String datPath, String tabPath);

	private native void chiudiArchivio(long handleMARC);

	private native long creaTabelle(long handleDB, long handleMARC);

	private native long scriviTabelle(long handleDB, long handleMARC, String sql);

    public native String stringFromJNI();
    public native void eseguiSprix(String libpath, String cmdtest, String Args);
}
