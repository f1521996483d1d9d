package net.brileria.passmobile;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's web engine as far as printing goes: a page loads at once (the client's callbacks
 * run), and its print adapter lays the page out on the attributes it is given (kept in
 * {@link #printed}) and writes the loaded file into the print destination.
 */
@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {
    public static PrintAttributes printed;

    @Implementation
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        String page = Uri.parse(getLastLoadedUrl()).getPath();
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                    LayoutResultCallback callback, Bundle extras) {
                printed = attributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                    WriteResultCallback callback) {
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(Files.readAllBytes(Paths.get(page)));
                } catch (Exception e) {
                    callback.onWriteFailed(e.getMessage());
                    return;
                }
                callback.onWriteFinished(pages);
            }
        };
    }
}
