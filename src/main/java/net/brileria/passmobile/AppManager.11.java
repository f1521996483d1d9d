package net.brileria.passmobile;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.Form;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.WDialogView;
import net.brileria.passmobile.gui.WFormView;
import net.brileria.passmobile.gui.WInputView;
import net.brileria.passmobile.gui.WListComponentView;
import net.brileria.passmobile.net.MSxChannel;

public class AppManager {
	public static String LOG_TAG = "PM_AppManager";

	public static AppManager instance = null;

	/**
	 * Both paths are made canonical first, so ".." segments and symlinks are resolved before
	 * comparing. The separator is appended so that "/a/b" does not count "/a/bc" as inside. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String filePath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Shows the image in a zoomable WebView inside a dialog. If the file is missing or not a
	 * regular file, the dialog stays blank white.
	 */
	public DialogView listaAnteprimaImmagineWebView(String localPathFile, Drawable realImage, Runnable cancelRunnable) {
		Activity innerActivity = GuiHandler.getInstance().getInnerAppActivity();
		String imgViewTitle = "Immagine";
		String imgViewMsg = null;
		DialogView imgView = new DialogView(innerActivity,
											imgViewTitle,
											imgViewMsg,
											true,
											false);
		final WebView webView = new WebView(innerActivity);
		webView.setWebViewClient(new WebViewClient() {});
		// File access is needed because the page loads the image from a local file URI.
		webView.getSettings().setAllowFileAccess(true);

		//other settings
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		Uri uriFileImg = GlobalUtils.getUriFromFile(new File(localPathFile), false);
		String imageStr = "image.jpg";
		// The placeholder name is swapped for the real URI string in the next step.
		String htmlDocument = "<html><head><style>img{  }</style></head><body><img src='" + imageStr + "'></img></body></html>";
		htmlDocument = htmlDocument.replace(imageStr, uriFileImg.toString());

		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imgView.setView((View) webView);
		webView.setBackgroundColor(0xFFFFFFFF);
		imgView.setCancelable(true);
		imgView.setCancelableOnTouchOutside(false);
		imgView.setOnCancelRunnable(cancelRunnable);
		imgView.show();
		imgView.setMatchParent();
		// Content is loaded only after the dialog is shown and sized.
		if (new File(localPathFile).exists() && new File(localPathFile).isFile()) {
			webView.loadDataWithBaseURL(null, htmlDocument, "text/html", "utf-8", null);
		}
		return imgView;
	}

	/**
	 * Any failure, including no app able to handle the type, is silently ignored.
	 */
	private void listaVisualizzaFile(String pathFile) {
		File f = new File(pathFile);
		if (f.exists()) {
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			try {
				String mimeType = null;
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(f.toURI().toURL().toString()));
				Uri uriFile = GlobalUtils.getUriFromFile(new File (pathFile));
				newIntent.setDataAndType(uriFile, mimeType);
				GuiHandler.getInstance().getInnerAppActivity().startActivity(newIntent);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The order of the checks matters: drive-letter paths ("C:\x", length over 3) and paths
	 * starting with "/" are resolved first, then "~" paths, then '$' data-folder paths. A bare
	 * file name goes to the Sprix temp folder. Null or empty input is returned as is, and anything
	 * else unresolvable gives "".
	 */
	public String getClientAbsolutePathFromFilePath(String path) {
		String clientAbsolutePath;

		if (path == null || path.length() == 0)
			clientAbsolutePath = path;
		else if (path.length() > 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && path.charAt(2) == '\\')
			clientAbsolutePath = MSxChannel.getInstance().getClientAbsolutePathFromGestAbsolutePath(path); // path in cartella doc web
		else if (path.startsWith("/"))
			clientAbsolutePath = MSxChannel.getInstance().getClientAbsolutePathFromGestAbsolutePath(path); // path in cartella doc web
		else if (path.startsWith("~")) {
			// "~x" becomes <temp dir>/x. The result is discarded if it leaves the temp folder.
			clientAbsolutePath = MSxChannel.getInstance()._currentAppTempDirPath + File.separator + path.substring(1, path.length()); // path in cartella temp locale
			if (!isInsideDir(MSxChannel.getInstance()._currentAppTempDirPath, clientAbsolutePath))
				clientAbsolutePath = "";
		}
		else if (path.indexOf('$') != -1) {
			// Starts as "" so that a conversion failure returns an empty path instead of throwing.
			clientAbsolutePath = "";
			try {
				clientAbsolutePath = convertPathCartellaDati(path);

			} catch (Exception e) {

			}
		}
		else {
			// si fa il check su simbolo / e \\ perche' sul client si arriva nel caso in cui namefile non abbia un prefisso(path o ~) di conseguenza si aggiunge il path della temp locale
			clientAbsolutePath = (path.indexOf("/") == -1 && path.indexOf("\\") == -1)? MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + path : ""; // se c'è / o \\ si tratta di un path non riconosciuto al momento, si ritorna stringa vuota
		}
		return clientAbsolutePath;
	}

	/**
	 * Plays DTMF tone 3 for 250 ms at volume 100, the top of ToneGenerator's 0..100 range, on the
	 * music stream.
	 */
	public void beep() {
		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, 250);
	}

	/**
	 * Errors are written to the Sprix structure field 1050, and only for non-native requests.
	 * Native requests skip path resolution and use path as given. titleFormSign must not be null;
	 * "" skips the signature step.
	 */
	public void sprixVisualizzaFile(long lpm, int tipoEditor, String path, boolean isNativeRequest, String titleFormSign, boolean sincronizzaSign) {
		String clientAbsolutePath = path;
		if(!isNativeRequest) {
			if (path == null || path.length() == 0) {
				MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "File non specificato");
				return;
			}

			// Only the last path segment is kept and looked up in the signing-documents folder. If
			// that file does not exist, the original path is used unchanged.
			if (path.contains(GlobalSettings.FOLDER_DOCUMENTI_FIRMA)) {
				String[] splitStr = path.split(File.separator);

				if (splitStr.length > 1) {
					File fileToView = new File(MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath(), splitStr[splitStr.length - 1]);

					if (fileToView.exists()) {
						clientAbsolutePath = fileToView.getAbsolutePath();
					}
				}
			}
			else if (path.length() > 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && path.charAt(2) == '\\')
				clientAbsolutePath = MSxChannel.getInstance().getClientAbsolutePathFromGestAbsolutePath(path); // path in cartella doc web
			else if (path.startsWith("/"))
				clientAbsolutePath = MSxChannel.getInstance().getClientAbsolutePathFromGestAbsolutePath(path); // path in cartella doc web
			else if (path.startsWith("~")) {
				// Unlike getClientAbsolutePathFromFilePath, a path leaving the temp folder is
				// reported as an error here instead of becoming "".
				clientAbsolutePath = MSxChannel.getInstance()._currentAppTempDirPath + File.separator + path.substring(1, path.length()); // path in cartella temp locale
				if (!isInsideDir(MSxChannel.getInstance()._currentAppTempDirPath, clientAbsolutePath)) {
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "File non accessibile");
					return;
				}
			}
			else if (path.indexOf('$') != -1) {
				try {
					clientAbsolutePath = convertPathCartellaDati(path);
				} catch (Exception e) {
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, e.getMessage());
					return;
				}
			}
			else {
				// si fa il check su simbolo / e \\ perche' sul client si arriva nel caso in cui namefile non abbia un prefisso(path o ~) di conseguenza si aggiunge il path della temp locale
				if (path.indexOf("/") == -1 && path.indexOf("\\") == -1)
					clientAbsolutePath = MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + path; // si tratta nel caso in cui viene passato come parametro namefile
				else {
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "File non accessibile");
					return;
				}
			}

			Log.e(LOG_TAG, "VISUALIZZAFILE: " + path + " -> " + clientAbsolutePath);
		}

		File f = new File(clientAbsolutePath);
		if (f.exists()) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);

			try {
				MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						GuiHandler.getInstance().getInnerAppActivity().startActivity(intent);
					}
				};

				String mimeType = null;

				String fileUrl = MimeTypeMap.getFileExtensionFromUrl(f.toURI().toURL().toString());
				// The extension is lower-cased so that "Doc.PDF" matches the "pdf" MIME entry. An
				// unknown extension leaves mimeType null.
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileUrl.toLowerCase());

				Uri uriFile = GlobalUtils.getUriFromFile(new File(clientAbsolutePath));
				intent.setDataAndType(uriFile, mimeType);

				// From API 24 the viewer receives a content URI and needs this read grant to open
				// it.
				if (Build.VERSION.SDK_INT >= 24)
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// The signature step runs before the viewer activity is started.
				if(titleFormSign.compareTo("") != 0)
					instance.getSign(titleFormSign, clientAbsolutePath, sincronizzaSign);

				GuiHandler.getInstance().getInnerAppActivity().startActivity(intent);

			} catch (Exception ex) {
				String msgErr = ex.getMessage();
				if (!isNativeRequest)
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, msgErr);
			}
		}
		else {
			if (!isNativeRequest)
				MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "Il file non esiste");
		}
	}

	/**
	 * Only backslashes are replaced by the platform separator; for example, "doc\a.pdf" becomes
	 * "doc/a.pdf" on Android.
	 */
	public String convertFileSeparator(String path) {
		char fileSeparatorWindows = '\\';
		char fileSeparator = File.separator.charAt(0);
		if (path.indexOf(fileSeparatorWindows) != -1)
			return path.replace(fileSeparatorWindows, fileSeparator);
		return path;
	}

	/**
	 * Maps "NAME$rest" to <app dir>/NAME.mbindati/rest, splitting only at the first '$'. For
	 * example, "demo$doc\a.pdf" becomes <app dir>/demo.mbindati/doc/a.pdf. A path without '$' is
	 * returned unchanged.
	 */
	public String convertPathCartellaDati(String path) {
		String retStr = path;
		char tagRoot = '$';
		int tagRootPos = path.indexOf(tagRoot);
		if (tagRootPos != -1) {
			String nameCartellaDati = path.substring(0, tagRootPos);
			String pathFile = convertFileSeparator(path.substring(tagRootPos + 1, path.length()));

			String currentCartellaDatiDir = MSxChannel.getInstance()._currentAppDirPath;
			String pathCartellaDati = currentCartellaDatiDir + File.separator + nameCartellaDati + ".mbindati";
			if(MxRuntime.getRuntime().isCurrentModuleSprix() && MxRuntime.getRuntime().isEstensioneSprixMobile()) {
				// caso client Sprix Mobile non ancora gestito
			}
			File f = new File(pathCartellaDati);
			// The three checks throw RuntimeException, and callers show its message to the user.
			// Both the data folder and the final file must stay inside their parent, which rejects
			// names or paths containing "..".
			if(!f.exists() || !f.isDirectory())
				throw new RuntimeException("La cartella dati '" + nameCartellaDati + "' non esiste  ('" + pathCartellaDati + "')");
			if (!isInsideDir(currentCartellaDatiDir, pathCartellaDati))
				throw new RuntimeException("La cartella dati '" + nameCartellaDati + "' non accessibile");
			// A leading separator on the file part is not doubled.
			retStr = pathFile.startsWith(File.separator) ? pathCartellaDati + pathFile : pathCartellaDati + File.separator + pathFile;
			if (!isInsideDir(pathCartellaDati, retStr))
				throw new RuntimeException("File non accessibile");
		}

		return retStr;
	}

	/**
	 * The activity must have a focused view, since the overlay is sized to it.
	 */
	public void showDialogFragment(WInputView.StrutturaArticoloDialogFragment newDialogFragment) {
		Activity activity = GuiHandler.getInstance().getCurrentActivity();
		final FragmentManager fm = activity.getFragmentManager();
		// The class name is used as the fragment tag.
		final String tag = newDialogFragment.getClass().getName();

		final View viewToOverlay = activity.getCurrentFocus();
		// Black at alpha 31 of 255 dims the focused view by about 12% until the dialog signals it
		// has been shown.
		ColorDrawable overlayHover = new ColorDrawable(0xFF000000);
		overlayHover.setAlpha(31);
		overlayHover.setBounds(0,
				0,
				viewToOverlay.getWidth(),
				viewToOverlay.getHeight());
		viewToOverlay.getOverlay().add(overlayHover);
		// The dimming overlay is removed when the dialog runs this runnable.
		newDialogFragment.setShowRunnable(new Runnable() {
			@Override
			public void run() {
				viewToOverlay.getOverlay().clear();
			}
		});

		newDialogFragment.show(fm, tag);
	}

	public class fieldObj {
		ArrayList fields;
		String name;
	}

	/**
	 * Builds a new row with a single TextView on every call; convertView is not reused.
	 */
	public class TestListAdapter extends ArrayAdapter<String> {
		ArrayList<String> items;

		public TestListAdapter(Context context, ArrayList<String> values) {
			super(context, 0, values );
			items = values;
		}

		public int getCount(){
			return super.getCount();

		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			LinearLayout lay = new LinearLayout(GuiHandler.getInstance().getInnerAppActivity());
			TextView t = new TextView(GuiHandler.getInstance().getInnerAppActivity());
			t.setText(getItem(pos));
			lay.addView(t);
			return lay;
		}

		public String getItem(int pos) {
			return items.get(pos);
		}
	}

	/**
	 * Bridges Sprix runtime calls to GuiHandler for GUI work and to AppManager for file and server
	 * operations.
	 */
	static class SpxHandler implements ISpxHandler{
		private AppManager getAppManager() {return AppManager.getInstance(); }
		private GuiHandler getGuiHandler() {
			return GuiHandler.getInstance();
		}

		private SpxHandler(){
		}

		private static SpxHandler _instance = null;

		/**
		 * Created lazily on first call and then reused.
		 */
		public static SpxHandler getInstance(){
			if(_instance == null)
				_instance = new SpxHandler();
			return _instance;
		}

		@Override
		public void createSign(MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().createSign(valParList, valVarStructList);
		}

		@Override
		public void createGrafici(Handle handle, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().createGrafici(handle, valParList, valVarStructList);
		}

		@Override
		public WFormView createForm(int lpm, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().createForm(lpm, valParList, valVarStructList);
		}

		@Override
		public void printFormOption(Form formComponent, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().printFormOption(formComponent, valParList, valVarStructList);
		}

		@Override
		public void showForm(Form formComponent, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().showForm(formComponent, valParList, valVarStructList);
		}

		@Override
		public ArrayList<Integer> destroyForm(Form formComponent, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().destroyForm(formComponent, valParList, valVarStructList);
		}

		@Override
		public WInputView createInput(int lpm, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().createInput(lpm, valParList, valVarStructList);
		}

		@Override
		public void vimsgMobileJava(long ltipo, String sMsg) {
			getGuiHandler().vimsgMobileJava(ltipo, sMsg);
		}

		@Override
		public void vimsgMobileJava(long ltipo, String title, String sMsg, Runnable onOkRunnable) {
			getGuiHandler().vimsgMobileJava(ltipo, title, sMsg, onOkRunnable);
		}

		@Override
		public Object getProp(MxRuntime.Prop prop, String propNome, int lpm, int lpm1, int lpm2) {
			return getGuiHandler().getProp(prop, propNome, lpm, lpm1, lpm2);
		}

		@Override
		public void setProp(MxRuntime.Prop prop, String propNome, int lpm, int lpm1, int lpm2, Object value) {
			getGuiHandler().setProp(prop, propNome, lpm, lpm1, lpm2, value);
		}

		@Override
		public WListComponentView createList(int lpm, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().createList(lpm, valParList, valVarStructList);
		}

		@Override
		public WDialogView createDialog(int lpm, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			return getGuiHandler().createDialog(lpm, valParList, valVarStructList);
		}

		@Override
		public void showDialog(WDialogView componentView, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().showDialog(componentView, valParList, valVarStructList);
		}

		@Override
		public void call(Object obj, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().call(obj, valParList, valVarStructList);
		}

		@Override
		public void srvsyncdoc(long lpm, String chiaveDoc, String codiceConto, String nomeEtichetta, boolean conStampaDoc, String tipoStampa) {
			getAppManager().sprixSincDoc(lpm, chiaveDoc, codiceConto, nomeEtichetta, conStampaDoc, tipoStampa);
		}

		@Override
		public void srvcall(long lpm, String nomeCollage, String nomeEtichettaSprix, String nomeEtichetta, String jsonInput) {
			getAppManager().sprixExecCollageServer(lpm, nomeCollage, nomeEtichettaSprix, nomeEtichetta, jsonInput);
		}

		/**
		 * Always a non-native request with an empty signature title, so paths are resolved, errors
		 * are reported, and no signature step runs.
		 */
		@Override
		public void visualizzafile(long lpm, int tipoEditor, String path) {
			getAppManager().sprixVisualizzaFile(lpm, tipoEditor, path, false, "", false);
		}

		@Override
		public void acquisiscifile(long lpm, String uri) {
			getAppManager().sprixAcquisisciFile(lpm, uri);
		}

		@Override
		public void iterarc(int lpm, String nomeArchivio) {
			getAppManager().sprixIterarc(lpm, nomeArchivio);
		}

		public void printForm(Form formComponent, MxRuntime.ValParList valParList, MxRuntime.ValVarStructList valVarStructList) {
			getGuiHandler().printForm(formComponent, valParList, valVarStructList, "", true, false);
		}

		@Override
		public void enableGuiChangeListener() {
			getGuiHandler().enableGuiChangeListener();
		}

		@Override
		public void disableGuiChangeListener() {
			getGuiHandler().disableGuiChangeListener();
		}
	}
}
