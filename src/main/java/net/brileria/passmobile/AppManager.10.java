package net.brileria.passmobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;

import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.MImagePreview;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;

////////////////////////////////////////////////////////////////////////////////////
public class AppManager {
	////////////////////////////////////////////////////////////////////////////////////
	public static String LOG_TAG = "PM_AppManager";

	////////////////////////////////////////////////////////////////////////////////////
	private void sprixAcquisisciFile(final long lpm, final String nomeEtichetta) {
		// verifica parametri ------------------------------------------------------------------
		boolean esisteEtichetta = ((MxRuntime.getRuntime().esisteLabelSprix(nomeEtichetta)) );
		// The label is checked before any dialog is created, so a missing label throws without
		// showing UI.
		if (!esisteEtichetta)
			throw new RuntimeException("Etichetta '"+ nomeEtichetta +"' non trovata");

		// crea dialog -------------------------------------------------------------------------
		Activity context = GuiHandler.getInstance().getInnerAppActivity();
		final DialogView dialogListView = new DialogView(context, null, null, true, false);

		// popola dialog di lista dispositivi di acquisizione ------------------------
		// custom view
		final LinearLayout dialogListCustomView = new LinearLayout(context);
		LinearLayout.LayoutParams dialogListLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogListCustomView.setLayoutParams(dialogListLayoutLP);
		dialogListCustomView.setOrientation(LinearLayout.VERTICAL);

		final int tipoFile = 0;
		final ArrayList dispositiviDiAcquisizione = getDispositiviDiAcquisizione(tipoFile);
		ArrayList nomiDispositiviDiAcquisizione = new ArrayList();
		// Index [1] of each device entry is its display name, and it is the text of the list row.
		for (int i=0 ; i < dispositiviDiAcquisizione.size() ; i++)
			nomiDispositiviDiAcquisizione.add(((Object[])dispositiviDiAcquisizione.get(i))[1]);
		// icone dispositivi di acquisizione
		final ArrayList iconeDispositiviDiAcquisizione = new ArrayList();
		// Index [3] holds the icon resource id, in the same order as the names.
		for (int i=0 ; i < dispositiviDiAcquisizione.size() ; i++)
			iconeDispositiviDiAcquisizione.add(((Object[])dispositiviDiAcquisizione.get(i))[3]);

		final ListView listView = new ListView(context);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nomiDispositiviDiAcquisizione){
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ImageView i; TextView t;
				// A row is built only when none is recycled. Recycled rows carry their ViewHolder
				// in the tag, so no child lookup is needed.
				if(null == convertView)
				{
					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					i = new ImageView(context);
					t = new TextView(context);
					// la view restituita da super non viene usata
					View sv = super.getView(position, convertView, parent);
					if (sv != null && sv instanceof TextView) {
					}
					t.setTextAppearance(layout.getContext(), android.R.style.TextAppearance_Medium);
					int padding = GlobalUtils.dp2px(context, 8);
					t.setPadding(padding, padding, padding, padding);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					layout.addView(i, lp);
					layout.addView(t, lp);
					// hold the views to avoid findViewById
					ViewHolder viewHolder = new ViewHolder(layout, i, t);
					convertView = layout;
					convertView.setTag(viewHolder);
				}
				else
				{
					// get the views instead of recreating them
					ViewHolder viewHolder = (ViewHolder)convertView.getTag();
					i = viewHolder.imageView;
					t = viewHolder.textView;
				}
				Drawable d = GuiHandler.getInstance().getInnerAppActivity().getResources().getDrawable((Integer)iconeDispositiviDiAcquisizione.get(position));
				int iconColor = GuiHandler.getInstance().getInnerAppActivity().getResources().getColor(R.color.colorGrayAndroid);
				// SRC_ATOP paints the gray only over the icon's opaque pixels and keeps its shape.
				d.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
				i.setImageDrawable(d);
				t.setText((String)nomiDispositiviDiAcquisizione.get(position));
				return convertView;
			}

			class ViewHolder
			{
				public ViewGroup layout;
				public TextView textView;
				public ImageView imageView;
				ViewHolder(ViewGroup layout, ImageView imageView, TextView textView)
				{
					this.layout = layout;
					this.textView = textView;
					this.imageView = imageView;
				}
			}
		};
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
				// Copia file - ogni file acquisito viene copiato in sprixTemp

				dialogListView.dismiss();

				// The dialog is already dismissed, so the device app opens without it on screen.
				try {
					final Runnable endRunnable = new Runnable() {
						public void run() {
							// imposta inizialmente come risposta evento valori vuoti
							// in maniera da non leggere mai valori precedentemente impostati
							MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "");
							MxRuntime.getRuntime().setVarStruSprixString(lpm, 2151, 0, 0, 0, "");
							Object[] returnValue = new Object[2];
							returnValue[0] = InnerAppActivity.getMxIntent().getReturnIntentValue();
							returnValue[1] = new Integer(InnerAppActivity.getMxIntent().getReturnIntentResultCode());
							int resultCode = ((Integer)returnValue[1]).intValue();

							// Any result code other than RESULT_CANCELED takes the copy path. On
							// cancel both outputs stay empty, but the label event below still
							// runs.
							if (resultCode != Activity.RESULT_CANCELED) {
								String path = (String) returnValue[0];
								if (path == null || path.equals("")) {
									String message = "Errore impostazione percorso file acquisito";
									MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, message);
								} else {
									try {

										// genera nome file
										String nomeFileInSprixTempDir = new File(path).getName();

										String pathFileInSprixTempDir = MSxChannel.getInstance()._currentAppSprixTempDirPath + File.separator + nomeFileInSprixTempDir;
										Log.e(LOG_TAG, "Copia file acquisito: " + path + " -> " + pathFileInSprixTempDir);

										if (path.startsWith("content://")) {
											ContentResolver contentResolver = GuiHandler.getInstance().getInnerAppActivity().getContentResolver();
											Uri uri = Uri.parse(path);
											MFileHandler.copyInputStream(contentResolver.openInputStream(uri), pathFileInSprixTempDir);
										} else {
											MFileHandler.copy(path, pathFileInSprixTempDir);
										}

										MxRuntime.getRuntime().setVarStruSprixString(lpm, 2151, 0, 0, 0, nomeFileInSprixTempDir);

									} catch (Exception e) {
										String message = e.getMessage();
										MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, message);
									}
								}
							}
							MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichetta, "", 0, false, true, false);
						}
					};

					// The list position is 0-based but device codes start at 1, so position + 1 is
					// passed on. For example, tapping "Galleria" at position 1 sends code 2, and
					// getMxIntentDiAcquisizione reads index 2 - 1 = 1.
					eseguiAcquisizioneFile((position + 1), tipoFile, endRunnable);

				} catch (Exception e) {
					String message = e.getMessage();
					MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, message);
					MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichetta, "", 0, false, true, false);
				}
			}
		});
		dialogListCustomView.addView(listView);
		dialogListView.setView(dialogListCustomView);

		// Back dismissal is allowed and runs the cancel runnable. Touches outside the dialog do
		// not close it.
		dialogListView.setCancelable(true);
		dialogListView.setCancelableOnTouchOutside(false);
		// Closing the dialog without choosing mirrors a cancelled acquisition: both outputs are
		// emptied and the label event still fires.
		dialogListView.setOnCancelRunnable(new Runnable() {
			public void run() {
				// imposta outputVar vuoto
				MxRuntime.getRuntime().setVarStruSprixString(lpm, 1050, 0, 0, 0, "");
				MxRuntime.getRuntime().setVarStruSprixString(lpm, 2151, 0, 0, 0, "");
				// esegui evento con eventuali condizioni impostate
				MxRuntime.getRuntime().eseguiEventoSprixCollage(nomeEtichetta, "", 0, false, true, false);
			}
		});
		dialogListView.show();
	}

	////////////////////////////////////////////////////////////////////////////////////
	public void eseguiAcquisizioneFile(
			int codiceDispositivo,
			int tipoFile,
			Runnable endRunnable) {

		try {
			// The array holds [path, "true" or "false"], with the second element built from
			// isTempFile.
			String[] path_and_isTemporaneo = acquisisciFile(codiceDispositivo, tipoFile, endRunnable);
			String path = path_and_isTemporaneo[0];
			Boolean isFileTemporaneo = path_and_isTemporaneo[1].equals("true") ? true : false;
		} catch (Exception e) {
			throw e;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	private String[] acquisisciFile(int codiceDispositivo, int tipoFile, Runnable endRunnable) {
		String path = ""; Boolean isTemporaneo = false;
		String isTemporaneoString = isTemporaneo.toString().toLowerCase();

		// esegui intent
		MxIntent mxIntent = getMxIntentDiAcquisizione(codiceDispositivo, tipoFile);
		invokeMxIntent(mxIntent, endRunnable);

		// This reads the flag set while the intent was built, so it is true only for the camera.
		isTemporaneoString = new Boolean(mxIntent.isTempFile()).toString().toLowerCase();

		return new String[] {path, isTemporaneoString};
	}

	////////////////////////////////////////////////////////////////////////////////////
	private void invokeMxIntent(MxIntent mxIntent, Runnable endRunnable) {

		// The shared MxIntent of InnerAppActivity is loaded with the invocation intent and
		// endRunnable before the activity starts. The result is delivered to that shared object,
		// which endRunnable reads back.
		MxIntent intentWithReturnValue = InnerAppActivity.getMxIntent();
		Object returnValue[] = new Object[2];
		// imposta oggetto intent corrente
		intentWithReturnValue.setInvocationIntent(mxIntent.getInvocationIntent(), mxIntent.getInvocationIntentRequestCode(), "");
		// imposta il codice alla fine dell'intent
		intentWithReturnValue.setEndRunnable(endRunnable);
		// esegui l'intent
		GuiHandler.getInstance().getInnerAppActivity().startActivityForResult(mxIntent.getInvocationIntent(), mxIntent.getInvocationIntentRequestCode());
		// recupera valori di ritorno
		returnValue[0] = intentWithReturnValue.getReturnIntentValue();
		returnValue[1] = new Integer(intentWithReturnValue.getReturnIntentResultCode());
	}

	////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Restituisce l'intent di acquisizione del dispositivo indicato
	 */
	private MxIntent getMxIntentDiAcquisizione(int codiceDispositivo, int tipoFile) {
		ArrayList dispositivi = getDispositiviDiAcquisizione(tipoFile);

		// mxIntent da restituire
		MxIntent mxIntent = null;

		// Valid codes run from 1 to the number of devices, which is 1..3 here. Zero, negative or
		// larger codes throw before any intent is built.
		if ( (codiceDispositivo <= 0) || (codiceDispositivo > dispositivi.size()) )
			throw new RuntimeException("Codice dispositivo di acquisizione '" + codiceDispositivo + "' sconosciuto");

		Object[] dispositivo = (Object[]) dispositivi.get(codiceDispositivo -1);

		// controllo che il dispositivo sia non null
		if (dispositivo != null) {
			String nomeDispositivo = (String)dispositivo[1];
			// Devices are matched by their display name, ignoring case. These strings must stay
			// identical to the names set in getDispositiviDiAcquisizione. Otherwise no branch
			// matches, mxIntent stays null and the throw at the end is reached.
			if (nomeDispositivo.equalsIgnoreCase("Fotocamera")) {
				// fotocamera
				mxIntent = new MxIntent();
				Intent intent = new Intent();
				// Request codes 1, 2 and 3 tell camera, gallery and memory card apart when the
				// result returns.
				int requestCode = 1; String requestName = "";

				mxIntent.setInvocationIntent(intent, requestCode, requestName);
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

				String nomeDirectory = MSxChannel.getInstance()._currentAppTempDirPath;
				// Example name with the empty request name used here: "acq_" + "" + "_" + digits +
				// ".jpg" gives "acq__<digits>.jpg" inside the app temp dir.
				String tempFileName = "acq_" + mxIntent.getInvocationIntentRequestNameNoSpaces() + "_" + GlobalUtils.getTimeStampWithOnlyNumbers() + ".jpg";
				String imageFilePath = nomeDirectory + File.separator + tempFileName;
				intent.putExtra(MediaStore.EXTRA_OUTPUT, GlobalUtils.getUriFromFile(new File(imageFilePath)));

				// aggiungi permessi di lettura e scrittura uri
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// imposta istanza come file temporaneo
				mxIntent.setIsTempFile(true);
			} else if (nomeDispositivo.equalsIgnoreCase("Galleria")) {
				// galleria
				checkReadExternalStorage(nomeDispositivo, true);
				mxIntent = new MxIntent();
				Intent intent = new Intent();
				int requestCode = 2; String requestName = "";

				mxIntent.setInvocationIntent(intent, requestCode, requestName);
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("image/*");
			} else if (nomeDispositivo.equalsIgnoreCase("Scheda di memoria")) {
				// memoria di massa
				checkReadExternalStorage(nomeDispositivo, true);
				mxIntent = new MxIntent();
				Intent intent = new Intent();
				int requestCode = 3; String requestName = "";
				mxIntent.setInvocationIntent(intent, requestCode, requestName);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			}
		}

		if (mxIntent != null)
			return mxIntent;
		throw new RuntimeException("Errore con dispositivo di acquisizione '" + codiceDispositivo + "'");
	}

	////////////////////////////////////////////////////////////////////////////////////
	public File[] getAvailableFilesDirs() {
		ArrayList files = new ArrayList();
		Activity activity = GuiHandler.getInstance().getCurrentActivity();

		// files dir interna
		File filesDirInternal = activity.getFilesDir();
		files.add(filesDirInternal);

		// external files dirs
		File[] externalFiles = getExternalFilesDirs(null);
		// The internal files dir always comes first, then the external dirs in the order returned.
		for (int i =0; i < externalFiles.length; i++)
			files.add(externalFiles[i]);

		File filesArray[] = (File[])files.toArray(new File[0]);
		return filesArray;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public File[] getExternalFilesDirs(StringBuilder sb) {
		// recupera le external files dir e ne scrive le informazioni nel log (e in sb, se presente)
		File[] externalFiles = ContextCompat.getExternalFilesDirs(GuiHandler.getInstance().getCurrentActivity(), null);
		// A null array is counted as zero directories for logging.
		int nr_dirs = ((externalFiles == null) ? 0 : externalFiles.length);
		Log.e(LOG_TAG, "getExternalFilesDirs: " + nr_dirs);
		for(int i = 0; i < nr_dirs ; i++) {
			File dir = externalFiles[i];
			String removableMountedVolume = "?", emulatedWhenWithoutMountedVolume = "?";
			String log = (i+1) +". ";
			if(dir != null) {
				// The per-directory removable/emulated queries exist from API 21. On older levels
				// both stay "?".
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					removableMountedVolume = "" + Environment.isExternalStorageRemovable(dir);
					emulatedWhenWithoutMountedVolume = "" + Environment.isExternalStorageEmulated(dir);
				}
				log += dir.getAbsolutePath() +
						" (removable: " + removableMountedVolume +
						", emulated: " + emulatedWhenWithoutMountedVolume + ")";
			} else {
				log+= dir;
			}
			Log.e(LOG_TAG, log);
			if (sb != null) {
				// A newline goes only between entries, never after the last one.
				if (i > 0)
					sb.append("\n");
				sb.append(log);
			}
		}

		// sostituisce le directory null con un segnaposto
		for (int i = 0; i < externalFiles.length; i++) {
			if (externalFiles[i] == null) {
				// Null entries, for volumes that are not available, become "/<null>". The array
				// keeps its length and index order, and callers get no null elements.
				externalFiles[i] = new File("/<"+ "null" +">");
			}
		}
		return externalFiles;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public boolean checkReadExternalStorage(String nomeDispositivo, boolean throwException) {
		int permStatus = ContextCompat.checkSelfPermission(GuiHandler.getInstance().getInnerAppActivity(),
				"android.permission.READ_EXTERNAL_STORAGE");
		if(permStatus != PackageManager.PERMISSION_GRANTED) {
			Log.e(LOG_TAG, "Permission android.permission.READ_EXTERNAL_STORAGE: " + permStatus);
			if (throwException)
				throw new RuntimeException("Accesso a "+ nomeDispositivo +" non consentito. Controllare autorizzazioni applicazione");
			return false;
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public boolean checkWriteExternalStorage(String nomeDispositivo, boolean throwException) {
		// Same rule as the read check: without the permission this throws or returns false,
		// depending on throwException.
		int permStatus = ContextCompat.checkSelfPermission(GuiHandler.getInstance().getInnerAppActivity(),
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if(permStatus != PackageManager.PERMISSION_GRANTED) {
			Log.e(LOG_TAG, "Permission android.permission.WRITE_EXTERNAL_STORAGE: " + permStatus);
			if (throwException)
				throw new RuntimeException("Accesso a "+ nomeDispositivo +" non consentito. Controllare autorizzazioni applicazione");
			return false;
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Restituisce i dispositivi di acquisizione
	 */
	private ArrayList getDispositiviDiAcquisizione(int tipoFile) {
		// Each device is an Object[4]: [0] a 1-based code, [1] the display name, [2] an Intent,
		// [3] a drawable resource id. List order defines the codes.
		ArrayList dispositivi = new ArrayList();
		String[] mimeLabels = getMIMETypesFromTipoFile(tipoFile);
		int codiceDispositivo = 1;

		// --- fotocamera -----------------------------
		Object[] fotocamera = new Object[4];
		// codice
		fotocamera[0] = new Integer(codiceDispositivo++);
		// nome dispositivo
		fotocamera[1] = "Fotocamera";
		Intent intentFotocamera = new Intent();
		fotocamera[2] = intentFotocamera;
		// icona
		fotocamera[3] = R.drawable.ic_photo_camera_black_24px;
		dispositivi.add(fotocamera);

		// --- galleria -----------------------------
		Object[] galleria = new Object[4];
		// codice
		galleria[0] = new Integer(codiceDispositivo++);
		// nome dispositivo
		galleria[1] = "Galleria";
		Intent intentGalleria = new Intent();
		galleria[2] = intentGalleria;
		// icona
		galleria[3] = R.drawable.ic_photo_library_black_24px;
		dispositivi.add(galleria);

		// --- scheda di memoria -----------------------------
		Object[] schedaMemoria = new Object[4];
		// codice
		schedaMemoria[0] = new Integer(codiceDispositivo++);
		// nome dispositivo
		schedaMemoria[1] = "Scheda di memoria";
		Intent intentSchedaMemoria = new Intent();
		schedaMemoria[2] = intentSchedaMemoria;
		// icona
		schedaMemoria[3] = R.drawable.ic_sd_storage_black_24px;
		dispositivi.add(schedaMemoria);

		return dispositivi;
	}

	/**
	 * ritorna la lista delle stringhe MIME supportate a seconda del tipo file (0 = file, 1 = immagine)
	 */
	private String[] getMIMETypesFromTipoFile(int tipoFile) {
		ArrayList mimeLabels = new ArrayList();
		if (tipoFile == 0) {
			mimeLabels.add("*/*");
		} else if (tipoFile == 1) {
			mimeLabels.add("image/*");
		} else
			throw new RuntimeException("Tipo file sconosciuto: " + tipoFile);
		String[] mimeTypes = (String[]) mimeLabels.toArray(new String[0]);
		return mimeTypes;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public DialogView listaAnteprimaImmagineImagePreview(String localPathFile, Drawable defaultDrawable, Runnable cancelRunnable)
	{
		Activity context = GuiHandler.getInstance().getInnerAppActivity();
		final DialogView dialogView = new DialogView(context, "Immagine", null, true, false);
		final MImagePreview imagePreview = new MImagePreview(context, context);
		final FrameLayout contentView = new FrameLayout(context);
		imagePreview.setZoomListener(new MImagePreview.ZoomListener() {
			private ViewGroup oldParent; // parent corrente dell'anteprima [FrameLayout, ScrollView]

			public void zoomChanged(int oldZoom, int newZoom)
			{
				oldParent = (ViewGroup) imagePreview.getParent();
				// The preview must leave its current parent before it is added anywhere else,
				// because a view can have only one parent.
				oldParent.removeView(imagePreview);
				// At zoom 32 the preview is wrapped in vertical and horizontal scroll views so it
				// can pan both ways. At other zoom levels it goes back directly into contentView.
				if(newZoom == 32) {
					ScrollView scrollV = new ScrollView(context);
					scrollV.addView(imagePreview);
					HorizontalScrollView scrollH = new HorizontalScrollView(context);
					scrollH.addView(scrollV);
					contentView.addView(scrollH);
				}
				else
					contentView.addView(imagePreview);
			}
		});
		contentView.addView(imagePreview);
		dialogView.setView(contentView);

		imagePreview.setBackgroundColor(Color.WHITE);
		// This is set through the class, so it changes the background for every MImagePreview, not
		// just this one.
		MImagePreview.COLOR_BACKGROUND = Color.WHITE;

		dialogView.setCancelable(true);
		dialogView.setCancelableOnTouchOutside(false);
		dialogView.setOnCancelRunnable(cancelRunnable);

		final Runnable setMatchParentRunnable = new Runnable() {
			public void run() {
				dialogView.setMatchParent();
				dialogView.setPaddingBottomEqualsToPaddingLeft();
				imagePreview.setImagePreviewToZoomMin();
			}
		};
		// Sizing and minimum zoom are applied right after show(), before the image is loaded.
		dialogView.show();
		setMatchParentRunnable.run();

		// Only an existing regular file is loaded, decoded against the screen's largest dimension.
		// A missing path or a directory shows defaultDrawable.
		if (new File(localPathFile).exists() && new File(localPathFile).isFile())
			imagePreview.loadImageFromFileWithSubsampling(localPathFile, dialogView.getScreenMaxDimension());
		else
			imagePreview.setDrawable(defaultDrawable);

		return dialogView;
	}

	////////////////////////////////////////////////////////////////////////////////////
	public DialogView listaAnteprimaImmagine(String localPathFile, Drawable defaultDrawable, Runnable cancelRunnable)
	{
		Activity context = GuiHandler.getInstance().getInnerAppActivity();
		final DialogView dialogView = new DialogView(context, "Immagine", null, true, false);

		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		ScrollView scrollView = new ScrollView(context);
		scrollView.setFillViewport(true);

		dialogView.setView(imageView);
		imageView.setBackgroundColor(Color.WHITE);

		dialogView.setCancelable(true);
		dialogView.setCancelableOnTouchOutside(false);
		dialogView.setOnCancelRunnable(cancelRunnable);

		dialogView.show();
		dialogView.setMatchParent();

		// As above, a missing path or a directory falls back to defaultDrawable.
		if (new File(localPathFile).exists() && new File(localPathFile).isFile())
			imageView.setImageURI(GlobalUtils.getUriFromFile(new File(localPathFile), false));
		else
			imageView.setImageDrawable(defaultDrawable);

		return dialogView;
	}


}// fine classe
////////////////////////////////////////////////////////////////////////////////////
