/*
 * Runs a PrintDocumentAdapter without the system print dialog and writes its output to a file at a
 * given path. print starts layout on the adapter. When layout finishes, the callback opens the
 * file through getOutputFile and asks the adapter to write all pages into that descriptor. On
 * success the descriptor is closed and the finish runnable runs; on each failure or cancellation,
 * the error runnable, if given, gets a message through setError and is then run.
 */
package net.brileria.passmobile;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.MxPDALayoutResultCallback;
import android.print.MxPDAWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.IOException;

import net.brileria.passmobile.global.GlobalUtils;

/**
 * Classe che gestisce la stampa in PDF
 */
public class FormPrintManager {
	public FormPrintManager() { }

	/**
	 * Esegue stampa.
	 */
	public void print(String jobName, final PrintDocumentAdapter printAdapter, final PrintAttributes printAtts,
		final String pathFileStampa, final Runnable finishRunnable, final ErrorRunnable errorRunnable) {
		PrintAttributes oldAttributes = null;
		// Nothing in this method cancels the signal, so layout ends only through one of the
		// callback methods.
		CancellationSignal cancellationSignal = new CancellationSignal();
		Bundle extras = null;
		printAdapter.onLayout(oldAttributes, printAtts, cancellationSignal, new MxPDALayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				// Esegue scrittura di tutte le pagine
				PageRange[] pageRanges = new PageRange[] { PageRange.ALL_PAGES };
				ParcelFileDescriptor destinationFile = null;
				try {
					// If the file cannot be created or opened, the error is reported and onWrite
					// is never called.
					destinationFile = getOutputFile(pathFileStampa);
				} catch (Exception e) {
					if (errorRunnable != null) {
						errorRunnable.setError("Errore file stampa: " + e.getMessage());
						errorRunnable.run();
					}
					return;
				}

				// Copied into a final variable so the anonymous write callback can close the
				// descriptor on each outcome.
				final ParcelFileDescriptor outputFile = destinationFile;
				CancellationSignal writeCancellationSignal = new CancellationSignal();
				try {
					printAdapter.onWrite(pageRanges, destinationFile, writeCancellationSignal, new MxPDAWriteResultCallback() {
						@Override
						public void onWriteFinished(PageRange[] pageRanges) {
							// Closing before finishRunnable runs means no descriptor opened here
							// is still held when the runnable uses the file.
							GlobalUtils.closeQuietly(outputFile);
							if (finishRunnable != null)
								finishRunnable.run();
						}

						@Override
						public void onWriteFailed(CharSequence error) {
							GlobalUtils.closeQuietly(outputFile);
							if (errorRunnable != null) {
								errorRunnable.setError("Errore scrittura stampa: " + error);
								errorRunnable.run();
							}
						}

						@Override
						public void onWriteCancelled() {
							GlobalUtils.closeQuietly(outputFile);
							if (errorRunnable != null) {
								errorRunnable.setError("Errore layout stampa: ");
								errorRunnable.run();
							}
						}
					});
				} catch (Exception e) {
					// Covers exceptions thrown by onWrite itself rather than reported through the
					// callback, and still closes the descriptor.
					GlobalUtils.closeQuietly(outputFile);
					if (errorRunnable != null) {
						errorRunnable.setError("Eccezione scrittura stampa: " + e.getMessage());
						errorRunnable.run();
					}
				}
			}

			@Override
			public void onLayoutFailed(CharSequence error) {
				// On this path the output file was never opened, so there is nothing to close.
				if (errorRunnable != null) {
					errorRunnable.setError("Errore layout stampa: " + error);
					errorRunnable.run();
				}
			}

			@Override
			public void onLayoutCancelled() {
				if (errorRunnable != null) {
					errorRunnable.setError("Errore layout stampa: ");
					errorRunnable.run();
				}
			}
		}, extras);
	}

	/**
	 * Crea il file di output
	 */
	private ParcelFileDescriptor getOutputFile(String pathFileStampa) throws IOException {
		File path = new File(pathFileStampa);
		// The return value is ignored because an existing file is also fine: MODE_TRUNCATE empties
		// it when it is opened.
		path.createNewFile();
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(path,
			ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
		return pfd;
	}

	/**
	 * Gestor errore in stampa
	 */
	public static abstract class ErrorRunnable implements Runnable {
		/** Messaggio errore se previsto. */
		private String _error = null;

		/** Imposta errore. */
		public void setError(String error) {
			// print calls this just before run, so an implementation of run reads the message with
			// getError.
			_error = error;
		}

		/** Legge errore. */
		public String getError() { return _error; }
	}

	private static final String TAG = FormPrintManager.class.getSimpleName();
}
