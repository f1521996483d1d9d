/*
 * Bridges the script runtime to the Android views. The runtime calls this singleton to create
 * forms, dialogs, inputs and lists, to run named functions and to read or write properties. Open
 * forms sit on a stack whose top is the visible one, mirrored by an id-to-form map. showForm
 * pushes or unwinds that stack, while back and closeForm pop it through the form's PRECLOSE and
 * CLOSE events. Printing turns a form into JSON, has the runtime render it to HTML, loads that
 * into an off-screen WebView and writes a PDF through a delegating print adapter.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.FormPrintManager;
import net.brileria.passmobile.GPS.ManagerGPS;
import net.brileria.passmobile.Handle;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.controlloApp.controlloApp;
import net.brileria.passmobile.global.GestioneInputAdattati;
import net.brileria.passmobile.global.GlobalGestioneEvento;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.grafici.Grafici;
import net.brileria.passmobile.icone.ManagerIcone;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.sprixLog.ManagerSprixLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton via getInstance. Most methods build views, dialogs or print
 * jobs on innerAppActivity, so setInnerAppActivity must have been called before them.
 */
public class GuiHandler implements IGuiHandler {

    /**
     * Filled lazily by getInstance and stays null until the first call; nothing in this class
     * resets it.
     */
    public static GuiHandler instance;
    private static String LOG_TAG = "PM_GuiHandler";
    public static final int COLOR_INPUT_OUTONLY = Color.rgb(245,245,245);
    public static final int COLOR_IMAGE_NOT_FOUND = Color.rgb(238,238,238);

    /**
     * These colours start at platform defaults, and setColors overwrites six of them from the
     * toolbar background, so any reader before setColors runs gets the defaults.
     */
    public static int COLOR_FORM_HEADER_TXT = Color.WHITE; // PROPRIEta toolbar di view
    public static int COLOR_FORM_FOOTER_TXT = Color.WHITE;
    public static int COLOR_LIST_FOOTER = Color.LTGRAY; // sfondo
    public static int COLOR_FORM_FOOTER_BUTTON_BAR = Color.WHITE; // PROPRIEta toolbar di view
    public static int COLOR_FORM_DIVIDER = Color.LTGRAY; // colore radio button list, linee tra gli input
    public static int COLOR_FORM_BUTTON_ACTION = Color.LTGRAY;
    public static int COLOR_FORM_BUTTON = Color.LTGRAY; // PROPRIEta button footer
    public static int COLOR_FORM_BUTTON_FOOTER = Color.LTGRAY;

    private Activity currentActivity;
    private InnerAppActivity innerAppActivity;
    private MainActivity myAppActivity;
    /**
     * Open forms, with the bottom at index 0 and the visible form at the end. Elements are added
     * only by showForm and removed only by the private destroyForm, which also keeps formHash in
     * step.
     */
    private ArrayList<Form> formStack = new ArrayList<>();
    /**
     * Keyed by Form.getId(). showForm uses it to tell a form already on the stack from a form it
     * has never pushed.
     */
    private HashMap<Integer, Form> formHash = new HashMap<>();
    /**
     * Last value set by enableGuiChangeListener or disableGuiChangeListener, both of which also
     * pass it on to every stacked form.
     */
    private boolean _isGuiChangeListenerEnabled = false;
    /**
     * True only while backNotUser is inside its synchronous back(false) call.
     */
    private boolean _isBackNotUser = false;
    /**
     * Set by createWebPrintJob and cleared by FormPrintDocumentAdapter.onFinish;
     * createWebPrintJobCustom doesn't set it.
     */
    PrintJob _printJob = null;

    /**
     * Creates the single GuiHandler on first use; every later call returns that same object.
     */
    public static GuiHandler getInstance() {
        if (GuiHandler.instance == null) {
            GuiHandler.instance = new GuiHandler();
        }

        return GuiHandler.instance;
    }

    @Override
    public void vimsgMobileJava(long ltipo, String title, String sMsg, Runnable okRunnable) {
        if (!GlobalSettings.isCartInput)
            innerAppActivity.vimsgMobileJava(ltipo, title, sMsg, okRunnable);
    }

    @Override
    public void vimsgMobileJava(long ltipo, String sMsg) {
        if (!GlobalSettings.isCartInput)
            innerAppActivity.vimsgMobileJava(ltipo, sMsg);
    }

    @Override
    public void createGrafici(Handle handle, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) throws RuntimeException{
        Grafici grafico = Grafici.getInstance();
        grafico.inizializza(handle,parValues,structValues);
        if (grafico.isRefreshForm())
            grafico.refreshForm();
    }

    @Override
    public WFormView createForm(int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        WFormView newFormComponent = null;
        try {
            newFormComponent = new WFormView(innerAppActivity);
            newFormComponent.init(handleId, parValues, structValues);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            newFormComponent = null;
        }

        return newFormComponent;
    }

    /**
     * Writes the form JSON to the app temp dir and has the runtime merge it with a head template
     * into stampa.html. isOpt picks headopt.html, the template used with custom page and font
     * sizes. The stampa.html path is returned on success; a failing step throws a RuntimeException.
     */
    public String formJsonStringToHtmlString(String jsonString, boolean isOpt) {
        try {
            // verifica che il JSON sia valido
            new JSONObject(jsonString);
            // The JSON is stored as UTF-8 bytes, so the file the runtime reads holds UTF-8 text.
            byte[] fileContentByteArray = jsonString.getBytes("UTF-8");
            MSxChannel.getInstance().writeByteArrayToFileInDir(fileContentByteArray, "form.json", MSxChannel.getInstance()._currentAppTempDirPath);
            // The head template is copied out of the app assets into the same temp dir before
            // formJsonToHtml runs, because the runtime merges that copy. printForm takes this
            // plain branch.
            if (!isOpt) {
                AppManager.getInstance().copyAssetToDirectory(getInnerAppActivity(), "print/head.html", MSxChannel.getInstance()._currentAppTempDirPath + "/head.html");
                MxRuntime.getRuntime().formJsonToHtml("~form.json", "~head.html", "~stampa.html");
            } else {
                // printFormOption takes this branch; its JSON also carries the page size and font
                // entries added by formToJsonString.
                AppManager.getInstance().copyAssetToDirectory(getInnerAppActivity(), "print/headopt.html", MSxChannel.getInstance()._currentAppTempDirPath + "/headopt.html");
                MxRuntime.getRuntime().formJsonToHtml("~form.json", "~headopt.html", "~stampa.html");
            }
        }
        catch (Exception e) {
            // Any failure is rethrown wrapped with its cause kept. That includes a null jsonString
            // left by a failed formToJsonString, which fails the validity check.
            throw new RuntimeException("Errore nella conversione del form in HTML", e);
        }

        // Reached only when every step succeeded; formJsonToHtml is what writes the file at this
        // path.
        return MSxChannel.getInstance()._currentAppTempDirPath + "/stampa.html";
    }

    /**
     * Writes form.json and head.html into the database temp dir rather than the app temp dir, has
     * the runtime render stampa.html there, and returns that path. Exceptions inside are caught
     * and dropped, so the path is returned even when rendering failed.
     */
    public String formJsonStringToHtmlString2(String jsonString) {
        String fullHtmlString = "<html>";
        fullHtmlString += "<meta charset=\"UTF-8\">";
        fullHtmlString += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
        fullHtmlString += "<head>";
        fullHtmlString += "<style type=\"text/css\">";
        fullHtmlString += "body { font-family: helvetica;font-size:medium; }";
        fullHtmlString += "div { word-wrap: break-word;}";
        fullHtmlString += ".form_title { font-size:xx-large; }";
        fullHtmlString += ".form_header { font-size:x-large;  margin-top:0.5em; }";
        fullHtmlString += ".form_footer { font-size:x-large;  margin-top:0.5em; }";
        fullHtmlString += ".display_inline { display: inline; }";
        fullHtmlString += ".display_inline_block { display: inline-block; }";
        fullHtmlString += ".input_text_des { margin-top:0.5em; color: grey; }";
        fullHtmlString += ".input_text_value { }";
        fullHtmlString += ".input_button_value { margin-top:0.5em; margin-right:0.5em; padding-top:0.2em; padding-bottom:0.2em; border:0.2em solid #e6e6e6; border-radius: 0.5em; background-color:#e6e6e6}";
        fullHtmlString += ".button_container { padding-top:0.5em; padding-bottom:0.5em; }";
        fullHtmlString += ".listitem_des { display: block; background-color: yellow; }";
        fullHtmlString += ".listitem_value { display: block; }";
        fullHtmlString += "</style></head>";
        fullHtmlString += "<body>";

        boolean startButtonContainerTag = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            byte[] fileContentByteArray = jsonString.getBytes("UTF-8");
            MSxChannel.getInstance().writeByteArrayToFileInDir(fileContentByteArray, "form.json", MSxChannel.getInstance()._currentDatabaseTempDirPath);

            AppManager.getInstance().copyAssetToDirectory(getInnerAppActivity(), "print/head.html", MSxChannel.getInstance()._currentDatabaseTempDirPath + "/head.html");
            MxRuntime.getRuntime().formJsonToHtml("~form.json", "~head.html", "~stampa.html");


            JSONArray jsonArray = jsonObject.getJSONArray("Form");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = (JSONObject) jsonArray.get(i);
                String objectType = (String) jObj.get("type");
                String defStartTag = "div";
                String defEndTag = "/div";
                String title = "";
                String header = "";
                String footer = "";
                if (objectType.equals("FORM")) {
                    title = jObj.optString("_WFTITLE$", null);
                    header = jObj.optString("_WFHDRTXT$", null);
                    footer = jObj.optString("_WFFTRTXT$", null);
                    if (title != null)
                        fullHtmlString += "<" + defStartTag + " class='form_title'>" + title + "<"+ defEndTag + ">";
                    if (header != null)
                        fullHtmlString += "<" + defStartTag + " class='form_header'>" + header + "<"+ defEndTag + ">";
                    if (footer != null)
                        fullHtmlString += "<" + defStartTag + " class='form_footer'>" + footer + "<"+ defEndTag + ">";
                }
                else if (objectType.equals("INPUT")) {
                    String inputType = jObj.optString("_WITYPE$");
                    String des = jObj.optString("_WIDES$");
                    String value = jObj.optString("_WIVALUE$");
                    if (value == "")
                        value = "&nbsp;";
                    if (inputType.equals("TEXT") || inputType.equals("DATE"))
                    {
                        if (startButtonContainerTag) {
                            startButtonContainerTag = false;
                            fullHtmlString += "</div>";
                        }
                        fullHtmlString += "<" + defStartTag + " class='input_text_des'>" + des + "<"+ defEndTag + ">";
                        fullHtmlString += "<" + defStartTag + " class='input_text_value'>" + value + "<"+ defEndTag + ">";
                    }
                    else if (inputType.equals("BUTTON")) {
                        if (!startButtonContainerTag) {
                            startButtonContainerTag = true;
                            fullHtmlString += "<div class=\"button_container\">";
                        }
                        fullHtmlString += "<" + defStartTag + " class='input_button_value display_inline_block'>" + value + "<"+ defEndTag + ">";
                    }
                }
            }

        }
        catch (Exception e) {}
        finally {
            if (startButtonContainerTag) {
                fullHtmlString += "</div>";
            }
            fullHtmlString += "</body></html>";
        }

        return MSxChannel.getInstance()._currentDatabaseTempDirPath + "/stampa.html";
    }

    /**
     * Serialises a form into the JSON read by the HTML renderer: one object whose "Form" array
     * holds, in order, the optional page height, width and font entries, then title, header, one
     * entry per input or list in child order, and footer last. Each element is tagged FORM, INPUT
     * or LIST under "type". Any exception leaves the result null.
     */
    public String formToJsonString(WFormView formComponent, String height, String width, String font) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        Activity context = GuiHandler.getInstance().getInnerAppActivity();

        String jsonString = null;

        try {
            String typeName = "type";
            // height and width are copied as strings. printForm passes null for all three page
            // arguments, so only printFormOption adds these entries.
            if (height != null) {
                JSONObject heightpx = new JSONObject();
                heightpx.put(typeName, "FORM");
                heightpx.put("_WPHEIGHT$", height);
                jsonArray.put(heightpx);
            }
            if (width != null) {
                JSONObject widthpx = new JSONObject();
                widthpx.put(typeName, "FORM");
                widthpx.put("_WPWIDTH$", width);
                jsonArray.put(widthpx);
            }
            if (font != null) {
                // font is titolo:header:testo:footer, and each part is added only if present. For
                // example, "18:14:12:10" adds _WPDMFONTTESTO=12 first, then titolo 18, header 14
                // and footer 10, so the array order is testo, titolo, header, footer.
                String[] listFont = font.split(":");
                if (listFont.length > 2) {
                    String fonttesto = listFont[2];
                    JSONObject fontpx = new JSONObject();
                    fontpx.put(typeName, "FORM");
                    fontpx.put("_WPDMFONTTESTO", fonttesto);
                    jsonArray.put(fontpx);
                }
                if (listFont.length > 0) {
                    String fonttitolo = listFont[0];
                    JSONObject fontpx = new JSONObject();
                    fontpx.put(typeName, "FORM");
                    fontpx.put("_WPDMFONTTITOLO", fonttitolo);
                    jsonArray.put(fontpx);
                }
                if (listFont.length > 1) {
                    String fontheader = listFont[1];
                    JSONObject fontpx = new JSONObject();
                    fontpx.put(typeName, "FORM");
                    fontpx.put("_WPDMFONTHEADER", fontheader);
                    jsonArray.put(fontpx);
                }
                if (listFont.length > 3) {
                    String fontfooter = listFont[3];
                    JSONObject fontpx = new JSONObject();
                    fontpx.put(typeName, "FORM");
                    fontpx.put("_WPDMFONTFOOTER", fontfooter);
                    jsonArray.put(fontpx);
                }
            }
            JSONObject title = new JSONObject();
            title.put(typeName, "FORM");
            title.put("_WFTITLE$", formComponent.getTitle());
            JSONObject header = new JSONObject();
            header.put(typeName, "FORM");
            header.put("_WFHDRTXT$", formComponent.getHeaderText());
            JSONObject footer = new JSONObject();
            footer.put(typeName, "FORM");
            footer.put("_WFFTRTXT$", formComponent.getFooterText());
            // Only WInputView and WListComponentView children produce JSON; a child of any other
            // type is skipped without an entry.
            ArrayList<Object> list = formComponent.getChildrenList(false);

            // Title and header go in before the children and the footer after them, which gives
            // the renderer top-to-bottom order.
            jsonArray.put(title);
            jsonArray.put(header);
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObj = new JSONObject();
                Object l = list.get(i);
                if (l instanceof WInputView) {
                    WInputView winput = (WInputView) l;
                    jsonObj.put(typeName, "INPUT");
                    jsonObj.put("_WITYPE$", winput.getType());
                    jsonObj.put("_WIDES$", winput.getPropDes());
                    jsonObj.put("_WIVALUE$", winput.getValue());
                    jsonObj.put("_WILENCAR", winput.getPropLenCar());
                    jsonObj.put("_WILINE$", winput.getPropLine());
                    jsonObj.put("_WIIMGH$", winput.getImgh());
                    String mstrICORef = "";
                    // For an image input the value is an icon label. Its bundled drawable is
                    // embedded inline as a Base64 PNG, so the HTML needs no separate image file.
                    // An empty file name leaves _WLICOREF$ as an empty string.
                    if (winput.isImage()) {
                        String mstrLabel = winput.getValue();
                        String fileName = ManagerIcone.getInstance().getNomeFile(mstrLabel);
                        Bitmap mbmpIcona = null;
                        if (!fileName.equals("")) {
                            // The drawable is cast to BitmapDrawable, so icon resources must be
                            // bitmaps. A ClassCastException here ends the whole serialisation, and
                            // the method returns null.
                            Drawable drawable = context.getResources().getDrawable(ManagerIcone.getInstance().getDrawableId(fileName, context));
                            BitmapDrawable draw = (BitmapDrawable) drawable;
                            mbmpIcona = draw.getBitmap();
                        }
                        if (mbmpIcona != null) {

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 has no effect. NO_WRAP
                            // keeps the Base64 text on one line inside the JSON string.
                            mbmpIcona.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] bytes = baos.toByteArray();
                            mstrICORef = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        }
                    }
                    jsonObj.put("_WLICOREF$", mstrICORef);
                    // Only CHECKBOX and IMAGE inputs get a measured label length; every other
                    // input type sends 0.
                    if (winput.getType().compareTo("CHECKBOX") == 0||winput.getType().compareTo("IMAGE") == 0)
                        jsonObj.put("_WILENDESC", GestioneInputAdattati.getInstance().getLunghezzaLabel(winput));
                    else
                        jsonObj.put("_WILENDESC", 0);
                    jsonArray.put(jsonObj);
                }
                else if (l instanceof WListComponentView) {
                    // A list becomes a LIST entry whose LISTITEMS is an array of rows. Each row is
                    // an array of TEXT input objects, one per field.
                    WListComponentView wlist = (WListComponentView) l;
                    jsonObj.put(typeName, "LIST");

                    JSONArray listItemsJsonArray = new JSONArray();
                    int listItemCount = wlist.getAdapter().getCount();
                    ArrayList<String> listItemFieldDes = wlist.getPropCampiRigaDes();
                    ArrayList<Integer> listItemFieldLenCar = wlist.getPropCampiRigaLenCar();
                    ArrayList<String> listItemFieldLine = wlist.getPropCampiRigaLine();
                    ArrayList<String> listItemFieldICO = wlist.getPropCampiRigaICO();
                    // The field count comes from the description list. The length, line and
                    // icon-flag lists, and every row's field list, are indexed with the same k, so
                    // each must hold at least that many entries.
                    int listItemFieldCount = listItemFieldDes.size();
                    // Rows come from the adapter, so only the rows it currently holds are printed.
                    // For example, 3 rows of 2 fields give LISTITEMS as 3 arrays of 2 objects
                    // each.
                    for (int j = 0; j < listItemCount; j++) {
                        JSONArray listItemJsonArray = new JSONArray();
                        int position = j;
                        WListComponentView.Riga riga = wlist.getAdapter().getItem(position);
                        ArrayList<String> rigacampi = riga.getCampiRiga();
                        for (int k = 0; k < listItemFieldCount; k++) {
                            JSONObject jsonObjList = new JSONObject();
                            jsonObjList.put(typeName, "INPUT");
                            jsonObjList.put("_WITYPE$", "TEXT");
                            jsonObjList.put("_WIDES$", listItemFieldDes.get(k));
                            jsonObjList.put("_WILENCAR", listItemFieldLenCar.get(k));
                            jsonObjList.put("_WILINE$", listItemFieldLine.get(k));
                            String value = rigacampi.get(k);
                            jsonObjList.put("_WIVALUE$", value);
                            String mstrICORef = "";
                            String mstrLabel = listItemFieldICO.get(k);
                            jsonObjList.put("_WLICOFLG$", mstrLabel);

                            // The icon flag "S" marks the field value as an icon label, which is
                            // embedded the same way as for image inputs. Any other flag leaves
                            // _WLICOREF$ empty.
                            if (mstrLabel.equals("S")) {
                                String fileName = ManagerIcone.getInstance().getNomeFile(value);
                                if (!fileName.equals("")) {
                                    Drawable drawable = context.getResources().getDrawable(ManagerIcone.getInstance().getDrawableId(fileName, context));
                                    BitmapDrawable draw = (BitmapDrawable) drawable;
                                    Bitmap bitmap = draw.getBitmap();

                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    byte[] bytes = baos.toByteArray();
                                    mstrICORef = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                }
                            }
                            jsonObjList.put("_WLICOREF$", mstrICORef);
                            listItemJsonArray.put(jsonObjList);
                        }
                        listItemsJsonArray.put(listItemJsonArray);
                    }
                    jsonObj.put("LISTITEMS", listItemsJsonArray);

                    jsonArray.put(jsonObj);
                }
            }
            jsonArray.put(footer);
            jsonObject.put("Form", jsonArray);

            // Pretty-printed with an indent of 3 spaces; this text is what
            // formJsonStringToHtmlString stores as form.json.
            jsonString = jsonObject.toString(3);
        } catch (Exception e) {

        }

        return jsonString;
    }

    /**
     * Pops the top of formStack whatever formComponent is, after calling destroy() on
     * formComponent, then removes formComponent's map entry. Callers pass the current top form so
     * that stack and map stay matched.
     */
    private void destroyForm(Form formComponent) {
        int size = formStack.size();
        formComponent.destroy();
        formStack.remove(size - 1);
        formHash.remove(formComponent.getId());
    }

    /**
     * Acts only when formComponent is the bottom form of the stack. It then destroys every form
     * from the top down and resets the toolbar to the current script name, with the left menu
     * button enabled. Any other form, or an empty stack, changes nothing; parValues and
     * structValues are not read.
     */
    public void closeForm(Form formComponent, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        int size = formStack.size();
        if (size < 1)
            return;
        else if (size >= 1) {
            Form firstForm = formStack.get(0);
            if (formComponent == firstForm) {
                Form currentForm = formStack.get(size - 1);
                // The loop ends when the stack is empty. For example, with 3 forms it destroys
                // index 2, then 1, then 0.
                while (size > 0) {
                    destroyForm(currentForm);
                    size = formStack.size();
                    if (size > 0)
                        currentForm = formStack.get(size - 1);
                    else
                        currentForm = null;
                }
                if (innerAppActivity != null && innerAppActivity.getToolbarActionBar() != null) {
                    if (GlobalInfo.CURRENT_SPRIX_NAME != null) {
                        innerAppActivity.getToolbarActionBar().setTitle(GlobalInfo.CURRENT_SPRIX_NAME);
                        innerAppActivity.getLeftMenuInnerApp().enableOpenCloseLeftMenuButton(true);
                    }
                }
            }
            else
                return;

        }

    }

    @Override
    public void createSign(MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        String title = parValues.getString(0);
        String typeOp = structValues.getString(2945);
        int formid = (int) structValues.getDouble(2946);
        String filedoc = structValues.getString(2948);
        String viewdoc = structValues.getString(2947);

        boolean sincronizza = true;
        boolean cancella = false;
        boolean getFile = false;

        if (typeOp.compareTo("GET") == 0)
            getFile = true;

        // Only operations other than GET are validated. NOSYNC clears sincronizza, and DEL sets
        // cancella, which skips the existence checks below.
        if (getFile == false) {
            if (typeOp.compareTo("") == 0)
                typeOp = "SYNC";
            if (typeOp.compareTo("NOSYNC") == 0)
                sincronizza = false;
            if (typeOp.compareTo("DEL") == 0)
                cancella = true;

            if (cancella == false) {
                // With a document name, the file must already exist in the script temp dir.
                // Without one, formid must be non-zero and resolve to a runtime handle, or a
                // RuntimeException is thrown.
                if (filedoc.compareTo("") != 0) {
                    // controllo se il file esiste nella directory
                    File filepdf = new File(MSxChannel.getInstance()._currentAppSprixTempDirPath, filedoc);

                    if (!filepdf.exists())
                        throw new RuntimeException("GETSIGN : File documento non presente");
                } else {
                    if (formid == 0)
                        throw new RuntimeException("GETSIGN : Form id non esistente");
                    Handle fileformhandle = MxRuntime.getRuntime().getHandleById(formid);
                    if (fileformhandle == null) {
                        throw new RuntimeException("GETSIGN : Form id non esistente");
                    }
                }
            }

            // An empty view flag defaults to "S", which selects the branches below that display
            // the document.
            if (viewdoc.compareTo("") == 0)
                viewdoc = "S";
        }

        // Unknown operations pass validation and fail only at the default branch. For example,
        // typeOp "", filedoc "", formid 12 with a valid handle and viewdoc "" becomes SYNC with
        // viewdoc "S", so printForm runs with showform and sincronizza both true.
        switch (typeOp) {
            case "GET":
                AppManager.getInstance().getFileSignFromName(structValues);
                break;
            case "DEL":
                AppManager.getInstance().deleteFileSign(filedoc);
                break;
            case "SYNC":
            case "NOSYNC":
                // With no document file, the form behind formid is printed to PDF. title is passed
                // as titoloForm, so printForm's finish step requests a signature when title is
                // non-empty. The method returns here.
                if (filedoc.compareTo("") == 0) {
                    Handle currentFormHandle = MxRuntime.getRuntime().getHandleById(formid);
                    if (viewdoc.compareTo("S") == 0)
                        printForm((Form) currentFormHandle._object, null, null, title, true, sincronizza);
                    else // invio file di stampa in pausa
                        printForm((Form) currentFormHandle._object, null, null, title, false, sincronizza);
                    return;
                }
                // With a document file, viewdoc "S" opens it through sprixVisualizzaFile. Any
                // other value requests the signature directly, without displaying the file first.
                String pathFileStampa = new File(MSxChannel.getInstance()._currentAppSprixTempDirPath) + File.separator + filedoc;
                AppManager instanceAppManagerSignBySxPayment = AppManager.getInstance();
                if (viewdoc.compareTo("S") == 0)
                    instanceAppManagerSignBySxPayment.sprixVisualizzaFile(0L, 0, pathFileStampa, true, title, sincronizza);
                else // invio file di stampa in pausa
                    instanceAppManagerSignBySxPayment.getSign(title, pathFileStampa, sincronizza);
                break;
            default:
                throw new RuntimeException("GETSIGN : Tipo operazione non supportato");

        }
    }

    @Override
    public void printFormOption(Form formComponent, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        String heightmm = structValues.getString(2840);
        String widthmm = structValues.getString(2841);
        String font = structValues.getString(2842);

        // A form not found on the stack is destroyed after the HTML has been written and the load
        // started. The WebView only needs the stampa.html file by then.
        boolean destroyFormAfterPrint = false;
        if (!isFormInsideStack(formComponent))
            destroyFormAfterPrint = true;

        Log.e(LOG_TAG, "Print form. Destroy form after print: " + destroyFormAfterPrint);

        // The WebView is never added to a layout; it only renders stampa.html for printing. File
        // access is enabled so it can load the local file URI.
        WebView webView = new WebView(innerAppActivity);
        webView.getSettings().setAllowFileAccess(true);
        final String userAgent = webView.getSettings().getUserAgentString();
        // onPageFinished runs after the load started at the end of this method, so the print job
        // starts only from the loaded page.
        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                String jobName = "printform";
                String documentName = "stampa";
                boolean showGUI = false;

                if (showGUI) {
                    createWebPrintJob(view, jobName, documentName);
                }
                else {
                    // The timestamp gives each print its own stp_<digits>.pdf file in the app temp
                    // dir instead of reusing one name.
                    String timeStamp = net.brileria.passmobile.global.GlobalUtils.getTimeStampWithOnlyNumbers();
                    final String pathFileStampa = new File(MSxChannel.getInstance()._currentAppTempDirPath) + File.separator + "stp_" + timeStamp + ".pdf";

                    final Runnable finishRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // From Android N the read-grant flag is added so that the viewer app
                            // receiving the URI is allowed to open the file.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                            Uri uri = net.brileria.passmobile.global.GlobalUtils.getUriFromFile(new File(pathFileStampa));
                            intent.setDataAndType(uri, "application/pdf");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            getInstance().getInnerAppActivity().startActivity(intent);
                        }
                    };
                    // On failure, the error text is shown with the WebView user agent appended,
                    // which identifies the WebView that rendered the page.
                    FormPrintManager.ErrorRunnable errorRunnable = new FormPrintManager.ErrorRunnable() {
                        @Override
                        public void run() {
                            String title = "Errore stampa";
                            String message = getError();
                            message += " (" + userAgent + ")";
                            GuiHandler.getInstance().vimsgMobileJava(1L, title, message, null);
                        }
                    };

                    // heightmm and widthmm were already validated before the load began, so these
                    // parseInt calls do not throw here.
                    createWebPrintJobCustom(view, jobName, documentName, pathFileStampa, finishRunnable, errorRunnable,
                            Integer.parseInt(heightmm), Integer.parseInt(widthmm));
                }

            }
        };
        webView.setWebViewClient(webViewClient);


        // These checks run after the WebView is set up but before any HTML is generated, so a bad
        // value throws before anything is loaded.
        try
        {
            Integer.parseInt(heightmm);
        }
        catch(Exception e)
        {
            throw new RuntimeException("_WPHEIGHT$ in formato non corretto");
        }
        try
        {
            Integer.parseInt(widthmm);
        }
        catch(Exception e)
        {
            throw new RuntimeException("_WPWIDTH$ in formato non corretto");
        }

        // Four colon-separated parts are required. For example, "18:14:12" throws the format
        // error, while "18:14:12:x" throws the footer error. Parts beyond the fourth are not
        // checked.
        String[] dimfont = font.split(":");
        if(dimfont.length<4)
            throw new RuntimeException("Dimensioni font in formato non corretto {titolo}:{header}:{testo}:{footer}");
        else
        {
            String[] fonts=font.split(":");

            try
            {
                Integer.parseInt(fonts[0]);
            }
            catch(Exception e)
            {
                throw new RuntimeException("font titolo in formato non corretto");
            }
            try
            {
                Integer.parseInt(fonts[1]);
            }
            catch(Exception e)
            {
                throw new RuntimeException("font header in formato non corretto");
            }
            try
            {
                Integer.parseInt(fonts[2]);
            }
            catch(Exception e)
            {
                throw new RuntimeException("font testo in formato non corretto");
            }
            try
            {
                Integer.parseInt(fonts[3]);
            }
            catch(Exception e)
            {
                throw new RuntimeException("font footer in formato non corretto");
            }

        }

        // formComponent is cast to WFormView, so only that form type can be printed here.
        String jsonFormString = formToJsonString((WFormView)formComponent, heightmm, widthmm, font);
        String htmlDocument = formJsonStringToHtmlString(jsonFormString, true);
        File targetPrintDocumentFile = new File(htmlDocument);
        Uri uriFile = net.brileria.passmobile.global.GlobalUtils.getUriFromFile(targetPrintDocumentFile, false);
        webView.loadUrl(uriFile.toString());

        // Uses the three-argument destroyForm, which calls destroy() but leaves formStack and
        // formHash untouched, matching a form that was not on the stack.
        if (destroyFormAfterPrint)
            destroyForm(formComponent, null, null);
    }
    /**
     * Prints a form to an A4 PDF in the app temp dir. A non-empty titoloForm passes the finished
     * PDF to AppManager.getSign with sincronizzaSign, and showform true also opens it in a PDF
     * viewer. The PRINTFORM function passes "" and true, so it only shows the file.
     */
    public void  printForm(Form formComponent, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues, final String titoloForm, final boolean showform, final boolean sincronizzaSign) {
        boolean destroyFormAfterPrint = false;
        if (!isFormInsideStack(formComponent))
            destroyFormAfterPrint = true;

        Log.e(LOG_TAG, "Print form. Destroy form after print: " + destroyFormAfterPrint);

        WebView webView = new WebView(innerAppActivity);
        webView.getSettings().setAllowFileAccess(true);
        final String userAgent = webView.getSettings().getUserAgentString();
        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                String jobName = "printform";
                String documentName = "stampa";
                boolean showGUI = false;

                if (showGUI) {
                    createWebPrintJob(view, jobName, documentName);
                }
                else {
                    String timeStamp = net.brileria.passmobile.global.GlobalUtils.getTimeStampWithOnlyNumbers();
                    final String pathFileStampa = new File(MSxChannel.getInstance()._currentAppTempDirPath) + File.separator + "stp_" + timeStamp + ".pdf";

                    final Runnable finishRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The signature request comes before the viewer intent. With showform
                            // false and titoloForm empty, the PDF is written and nothing further
                            // happens.
                            if (titoloForm.compareTo("")!=0) {
                                AppManager instanceAppManager = AppManager.getInstance();
                                instanceAppManager.getSign(titoloForm,pathFileStampa,sincronizzaSign);
                            }
                            if (showform) {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                Uri uri = net.brileria.passmobile.global.GlobalUtils.getUriFromFile(new File(pathFileStampa));
                                intent.setDataAndType(uri, "application/pdf");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }

                                getInstance().getInnerAppActivity().startActivity(intent);
                            }
                        }

                    };
                    FormPrintManager.ErrorRunnable errorRunnable = new FormPrintManager.ErrorRunnable() {
                        @Override
                        public void run() {
                            String title = "Errore stampa";
                            String message = getError();
                            message += " (" + userAgent + ")";
                            GuiHandler.getInstance().vimsgMobileJava(1L, title, message, null);
                        }
                    };

                    // Passing 0 for both sizes keeps the ISO A4 media size in
                    // createWebPrintJobCustom.
                    createWebPrintJobCustom(view, jobName, documentName, pathFileStampa, finishRunnable, errorRunnable, 0, 0);
                }

            }
        };
        webView.setWebViewClient(webViewClient);

        // No page size or fonts are passed, so the JSON has no page entries and the plain
        // head.html template is used.
        String jsonFormString = formToJsonString((WFormView)formComponent, null, null, null);
        String htmlDocument = formJsonStringToHtmlString(jsonFormString, false);
        File targetPrintDocumentFile = new File(htmlDocument);
        Uri uriFile = net.brileria.passmobile.global.GlobalUtils.getUriFromFile(targetPrintDocumentFile, false);
        webView.loadUrl(uriFile.toString());

        if (destroyFormAfterPrint)
            destroyForm(formComponent, null, null);
    }

    /**
     * Hands the WebView to the system print dialog with default attributes, wrapping its adapter
     * so that onFinish can clear _printJob. From Lollipop the document name is passed to the
     * adapter; older versions use the no-argument form.
     */
    private void createWebPrintJob(WebView webView, String jobName, String documentName) {
        PrintManager printManager = (PrintManager) innerAppActivity.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printDocumentAdapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printDocumentAdapter = webView.createPrintDocumentAdapter(documentName);
        } else {
            printDocumentAdapter = webView.createPrintDocumentAdapter();
        }
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        PrintAttributes attributes = builder.build();

        PrintDocumentAdapter targetPrintDocumentAdapter = new FormPrintDocumentAdapter(printDocumentAdapter);
        PrintJob printJob = printManager.print(jobName, targetPrintDocumentAdapter, attributes);
        _printJob = printJob;
    }

    /**
     * Builds attributes for direct PDF output through FormPrintManager instead of the system
     * dialog: A4 unless both sizes are positive, portrait, 300 dpi, no margins and monochrome. The
     * output goes to pathFileStampa, and finishRunnable and errorRunnable are passed along with
     * it.
     */
    private void createWebPrintJobCustom(WebView webView, String jobName, String documentName, String pathFileStampa, Runnable finishRunnable, FormPrintManager.ErrorRunnable errorRunnable, int height, int width) {
        FormPrintManager printManager = new FormPrintManager();

        PrintDocumentAdapter printDocumentAdapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printDocumentAdapter = webView.createPrintDocumentAdapter(documentName);
        } else {
            printDocumentAdapter = webView.createPrintDocumentAdapter();
        }
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.ISO_A4;
        // For a custom size, each millimetre value is multiplied by 42 and rounded to give the
        // size in thousandths of an inch that MediaSize takes. For example, width 80 and height
        // 200 give 3360 by 8400. A zero or negative value in either keeps A4.
        if(height>0&&width>0)
        {
            float widthc=((float)width)*(float)(42.0);
            float heightc=((float)height)*(float)(42.0);
            int widthmil=Math.round(widthc);
            int heightmil=Math.round(heightc);
            mediaSize=new PrintAttributes.MediaSize("COIL", "COIL", widthmil, heightmil);
        }
        // asPortrait makes height the longer side, so a custom size wider than it is tall has its
        // sides swapped.
        mediaSize = mediaSize.asPortrait();

        builder.setMediaSize(mediaSize);
        builder.setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300));
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        PrintAttributes attributes = builder.build();

        PrintDocumentAdapter targetPrintDocumentAdapter = new FormPrintDocumentAdapter(printDocumentAdapter);
        printManager.print(jobName, targetPrintDocumentAdapter, attributes, pathFileStampa, finishRunnable, errorRunnable);
    }

    /**
     * Walks the stack from the top and skips the run of topmost forms whose handle module is
     * moduloCollage. The first form below that run is then checked. Its handle id is returned only
     * if at least one collage form was skipped and the form belongs to moduloSprix; otherwise the
     * result is -1.
     */
    public int getIDFormSprixForShowFormInCollage(long moduloSprix, long moduloCollage) {
        int idFormSprix = -1;
        boolean createdForm = false;
        // Example: bottom-to-top modules [5, 7, 7] with moduloCollage 7 and moduloSprix 5 return
        // the id of the module-5 form. If the top form is module 5, the loop breaks at once and
        // returns -1.
        for (int i = formStack.size() - 1; i >= 0; i--) {
            WFormView form = (WFormView) formStack.get(i);
            Handle h = MxRuntime.getRuntime().getHandleById(form.getHandleId());
            if (h._hModule == moduloCollage) {
                createdForm = true;
                continue;
            }

            if (createdForm && h._hModule == moduloSprix) {
                idFormSprix = form.getHandleId();
            }


            break;
        }

        return idFormSprix;
    }

    /**
     * True only when exactly one form is on the stack and it is this same object; a form at the
     * bottom of a deeper stack gives false.
     */
    public boolean isFirstForm(Form formComponent) {
        // CASO PRIMO FORM ALL'INTERNO SPRIX
        boolean isFirst = false;
        int size = formStack.size();
        if (size == 1 && formStack.get(0) == formComponent)
            isFirst = true;

        return isFirst;
    }

    @Override
    public void showForm(Form formComponent, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        Form existsForm = formHash.get(formComponent.getId());
        if (existsForm != null) {
            // CASO RITORNO AD UN FORM ESISTENTE
            int size = formStack.size();
            // Returning to an existing form destroys every form above it, top first, through the
            // private destroyForm, so their map entries go too. With a single form on the stack
            // nothing is popped, and that form is made visible.
            if (size > 1) {
                Form currentForm = formStack.get(size - 1);
                while (formComponent.getId() != currentForm.getId()) {
                    destroyForm(currentForm);
                    size = formStack.size();
                    currentForm = formStack.get(size - 1);
                }
            }
            // After the unwinding the target is on top, so prevForm here is the form being
            // returned to.
            Form prevForm = formStack.get(size - 1);
            prevForm.setVisible(true);
        } else {
            // CASO FORM MAI CREATO
            int size = formStack.size();
            // A new form first hides the current top, then is pushed, added to the map and shown.
            if (size != 0) {
                Form prevForm = formStack.get(size - 1);
                prevForm.setVisible(false);
            }
            formStack.add(formComponent);
            formHash.put(formComponent.getId(), formComponent);
            size = formStack.size();
            formComponent.show();
        }
    }

    /**
     * Compares by reference, scanning from the top; an empty stack gives false.
     */
    public boolean isFormInsideStack(Form form) {
        boolean presente = false;
        int size = formStack.size();
        if (size > 0)
        {
            for (int i = size - 1; i >= 0; i--) {
                Form f = formStack.get(i);
                if(f==form)
                    return true;
            }
        }
        return presente;
    }

    /**
     * Runs the close sequence for the top form, then afterCloseEventRunnable. A form not created
     * by the script is closed directly. For a script form, a PRECLOSE handler that returns a
     * non-empty message turns the close into a confirm dialog; otherwise the CLOSE event runs
     * first, if a handler exists. An empty stack does nothing, not even the callback.
     */
    public void eseguiCloseEventOnCurrentForm(Runnable afterCloseEventRunnable, boolean isBack)
    {
        int size = formStack.size();
        if (size >= 1) {
            final WFormView currentForm = (WFormView) formStack.get(size - 1);
            if (!currentForm.isFormCreatedBySprix()) {
                currentForm.close();
                afterCloseEventRunnable.run();
            }
            else {
                // Label names are built from the form's user id, and each event runs only if the
                // runtime reports that label as existing.
                final String labelEventoPreclose = MxRuntime.getLabelFromEvent("PRECLOSE", currentForm.getUserInputId());
                final boolean esisteLabelEventoPreclose = MxRuntime.getRuntime().esisteLabelSprix(labelEventoPreclose);

                final String labelEventoClose = MxRuntime.getLabelFromEvent("CLOSE", currentForm.getUserInputId());
                final boolean esisteLabelEventoClose = MxRuntime.getRuntime().esisteLabelSprix(labelEventoClose);

                final Runnable backRunnableWithEvent = new Runnable() {
                    @Override
                    public void run() {
                        if(esisteLabelEventoClose)
                            MxRuntime.getRuntime().eseguiEventoSprixCollage("CLOSE", currentForm.getUserInputId(), currentForm.getHandleId());
                        afterCloseEventRunnable.run();
                    }
                };
                boolean eseguiBackRunnableWithEvent = true;
                if (esisteLabelEventoPreclose) {
                    // isBack is passed to the PRECLOSE handler. An empty returned message lets the
                    // close go ahead without asking.
                    final String precloseMessage = currentForm.eseguiEventoPreclose(labelEventoPreclose, isBack);
                    if(precloseMessage.length()>0) {
                        eseguiBackRunnableWithEvent = false;
                        String title = "Attenzione";
                        String message = precloseMessage;
                        message += "\n\nConfermi uscita e perdita delle modifiche effettuate?";
                        DialogView alertDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(),title, message, false, false);
                        // Esci runs the same CLOSE-then-callback path. Rimani keeps the form and
                        // only refreshes the left menu's script items, so the callback does not
                        // run.
                        alertDialog.setPositiveButton("Esci", new Runnable() {
                            @Override
                            public void run() {
                                backRunnableWithEvent.run();
                            }
                        });
                        alertDialog.setNegativeButton("Rimani", new Runnable() {
                            @Override
                            public void run() {
                                // Reset del menu dopo rimani
                                if (innerAppActivity != null) {
                                    innerAppActivity.getLeftMenuInnerApp().refreshMenuSprixItem();
                                }
                            }
                        });
                        alertDialog.show();
                    }
                }
                if (eseguiBackRunnableWithEvent)
                    backRunnableWithEvent.run();
            }
        }

    }

    /**
     * The flag is set only for the duration of back(false). Anything that runs after back returns,
     * such as a PRECLOSE dialog button, sees false again.
     */
    public void backNotUser() {
        _isBackNotUser = true;
        back(false);
        _isBackNotUser = false;
    }

    public boolean isBackNotUser() {
        return _isBackNotUser;
    }

    /**
     * Pops the top form: input events are blocked and focus is cleared first, then the close
     * sequence runs. With one form or none, nothing is closed.
     */
    public void back(boolean isBackUser) {
        InnerAppActivity instance = GuiHandler.getInstance().getInnerAppActivity();
        if (instance != null) {
            instance.setblockOutEvent();
            instance.clearFocus();
        }
        // size is captured now, so the callback reads index size-2, the form that sat just below
        // the closed one when back was called.
        final int size = formStack.size();
        if (size > 1) {
            Runnable afterCloseRunnable = new Runnable() {
                @Override
                public void run() {
                    Form prevForm = formStack.get(size - 2);
                    // showForm finds prevForm in formHash and destroys every form above it, which
                    // removes the closed form from the stack. That form's background threads are
                    // then started again.
                    showForm(prevForm, null, null);
                    if (prevForm != null && prevForm instanceof WFormView) {
                        // RIPRENDO THREAD SFONDO
                        ((WFormView)prevForm).startBackgroundThreads();
                    }
                }
            };
            eseguiCloseEventOnCurrentForm(afterCloseRunnable, isBackUser);
        }

    }

    @Override
    public ArrayList<Integer> destroyForm(Form formComponent, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        formComponent.destroy();
        return ((WFormView)formComponent).getChildrenIdList();
    }

    @Override
    public WDialogView createDialog(int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        WDialogView newDialogComponent = new WDialogView(innerAppActivity);
        newDialogComponent.init(handleId, parValues, structValues);

        return newDialogComponent;
    }

    @Override
    public void showDialog(WDialogView dialogView, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        dialogView.show();
    }

    @Override
    public WInputView createInput(int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        WInputView newInputComponent = new WInputView();
        newInputComponent.init(handleId, parValues, structValues);
        WFormView parentForm = (WFormView) newInputComponent.getParentForm();
        if(parentForm == null || !parentForm.esisteEventoShow()) {
            boolean visualizza = true;
            Object parentObject = MxRuntime.getRuntime().getObjectById(newInputComponent.getParentId());
            if (parentObject != null && parentObject instanceof WListComponentView) {
                visualizza = false;
            }
            if (visualizza)
                newInputComponent.show();
        }

        return newInputComponent;
    }

    @Override
    public WListComponentView createList(int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        WListComponentView newListComponent = new WListComponentView();
        newListComponent.init(handleId, parValues, structValues);
        WFormView parentForm = (WFormView) newListComponent.getParentForm();
        if(parentForm == null || !parentForm.esisteEventoShow()) {
            newListComponent.show();
        }

        return newListComponent;
    }

    /**
     * Unlike createList, a menu is shown right after init regardless of any SHOW event.
     */
    public WListComponentView createMenu(int handleId, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues)
    {
        WListComponentView newListComponent=new WListComponentView();
        newListComponent.init(handleId,parValues,structValues);
        newListComponent.show();
        return newListComponent;
    }

    /**
     * Shows a list dialog of either the given sub-actions or, when actions is null or empty, the
     * footer buttons, so footerButtons must then be non-null. title heads the dialog.
     */
    public void showSubActionsOrFooterButtons(String title, String message, ArrayList<ActionObject> actions, ArrayList<ButtonView> footerButtons)
    {
        final boolean showActions = actions != null && actions.size() > 0;
        Activity context = GuiHandler.getInstance().getInnerAppActivity();
        final DialogView dialogListView = new DialogView(context, title, null, true, false);

        LinearLayout dialogListCustomView = new LinearLayout(context);
        LinearLayout.LayoutParams dialogListLayoutLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        dialogListCustomView.setLayoutParams(dialogListLayoutLP);
        dialogListCustomView.setOrientation(LinearLayout.VERTICAL);
        ArrayList<String> nomiAzioni = new ArrayList<>();
        if (showActions) {

            for (int i = 0; i < actions.size(); i++) {
                ActionObject action = actions.get(i);
                nomiAzioni.add(action.getValue(true));
            }
        }
        else {
            for (int i = 0; i < footerButtons.size(); i++) {
                nomiAzioni.add(footerButtons.get(i).getText());
            }
        }
        ListView listView = new ListView(context);
        // Rows follow the live state: an action is enabled when its input is not out-only, and a
        // footer button when the button itself is enabled. getView greys out disabled rows.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, nomiAzioni) {
            @Override
            public boolean isEnabled(int position) {
                super.isEnabled(position);
                boolean b;
                if (showActions) {
                    int handle = actions.get(position).getHandleId();
                    Handle h = MxRuntime.getRuntime().getHandleById(handle);
                    WInputView wi = (WInputView) h._object;
                    b = !wi.isOutOnly();
                }
                else {
                    ButtonView footerButton = footerButtons.get(position);
                    b = footerButton.isEnabled();
                }
                return b;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (isEnabled(position))
                    v.setEnabled(true);
                else
                    v.setEnabled(false);

                return v;
            }

        };
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before anything runs. A sub-action fires the script
                // PRESS event only if its input is still not out-only and the mandatory-field
                // check passes; a footer button runs its own click runnable.
                dialogListView.dismiss();
                if (showActions) {
                    int handle = actions.get(position).getHandleId();
                    Handle h = MxRuntime.getRuntime().getHandleById(handle);
                    WInputView wi = (WInputView) h._object;
                    if (!wi.isOutOnly()) {
                        String userId = wi.getUserInputId();
                        if (wi.checkCampiObbligatori())
                            MxRuntime.getRuntime().eseguiEventoSprixCollage("PRESS", userId, handle);
                    }
                }
                else {
                    ButtonView footerButton = footerButtons.get(position);
                    footerButton.performClickRunnable();
                }
            }
        });
        dialogListCustomView.addView(listView);
        dialogListView.setView(dialogListCustomView);
        // The back key closes the dialog, but touching outside it does not.
        dialogListView.setCancelable(true);
        dialogListView.setCancelableOnTouchOutside(false);
        dialogListView.show();
    }

    /**
     * Called when a toolbar action is pressed, and an unknown handle is ignored. An action without
     * children fires PRESS after the mandatory-field check. An action with children opens the
     * sub-action dialog under the menu item's title.
     */
    public void actionPushed(int handle, MenuItem menuItem) {
        Handle h = MxRuntime.getRuntime().getHandleById(handle);
        if (h == null)
            return;
        WInputView wi = (WInputView) h._object;
        String userId = wi.getUserInputId();
        if (innerAppActivity != null) {
            innerAppActivity.clearFocus();
        }
        if (!wi.getActionObject().hasChildren()) {
            if (wi.checkCampiObbligatori())
                MxRuntime.getRuntime().eseguiEventoSprixCollage("PRESS", userId, handle);
        }
        else {
            String title = menuItem.getTitle().toString();
            showSubActionsOrFooterButtons(title, "", wi.getActionObject().getChildren(), null);
        }
    }

    public void showErrDialog(ErrorView errorComponent) {
        errorComponent.show();
    }

    @Override
    public void call(Object component, MxRuntime.ValParList parValues, MxRuntime.ValVarStructList structValues) {
        String func = parValues.getString(0);
        if (func.equals("REFRESHLIST")) {
            ((WListComponentView) component).refreshList();
        }
        else if (func.equals("PRINTFORM")) {
            // funzione di stampa
            printForm((Form)component, null, null,"",true, false);
        }
        else if (func.equals("FOCUSINPUT"))
        {
            GlobalGestioneEvento gge = GlobalGestioneEvento.getInstance();
            // checkErroreIstruzione is given code 247 and the instruction name, and a true result
            // throws. While a form is being created, the focus step is skipped without error.
            if (gge.checkErroreIstruzione(247, "FOCUSINPUT", (WInputView)component))
                throw new RuntimeException("Impossibile eseguire FOCUSINPUT in creazione / apertura di un nuovo form");
            if (!gge.isCreateForm()) {
                Integer currentFormId = GuiHandler.getInstance().getCurrentFormView().getHandleId();
                Integer compFormId = ((WFormView) ((WInputView)component).getParentForm()).getHandleId();
                // The ids are compared as Integer objects with equals, so ids outside the
                // small-integer cache still match. The input must belong to the form on top of the
                // stack.
                if (!currentFormId.equals(compFormId))
                    throw new RuntimeException("Impossibile eseguire FOCUSINPUT su input non appartenente al form corrente");
                gge.setEventoOutDisabilitato(((WInputView)component).getHandleId());
                ((WInputView)component).focusInput();
            }
        }
        else if (func.equals("CLOSEFORM"))
        {

            Form f = (Form)component;
            // CLOSEFORM goes through closeForm, so it has an effect only when the component is the
            // bottom form.
            closeForm(f, null, null);
        }
        else if (func.equals("OPENMENU"))
        {
            // OPENMENU takes the script name from string 2, SETERROR a non-empty message from
            // string 2, and SENDGPSDATA a minute count from number 1, truncated to int.
            String sprixname = parValues.getString(2);

            GuiHandler.getInstance().getInnerAppActivity().getLeftMenuInnerApp().OpenMenu(sprixname);
        }
        else if (func.equals("SETERROR"))
        {
            if (parValues.getString(2).compareTo("") == 0)
                throw new RuntimeException("Il messaggio di errore non può essere vuoto");
            ((WInputView)component).setError(parValues.getString(2));
        }
        else if (func.equals("SENDGPSDATA"))
        {
            int minuti = (int)parValues.getDouble(1);
            ManagerGPS gps = ManagerGPS.getInstance();
            gps.setMinuti(minuti);
        }
        else if (func.equals("GETGPSDATA"))
        {
            ManagerGPS gps = ManagerGPS.getInstance();
            gps.getGpsData();
        }

    }

    @Override
    public void enableGuiChangeListener() {
        _isGuiChangeListenerEnabled = true;

        int size = formStack.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                WFormView formView = (WFormView) formStack.get(i);
                formView.enableGuiChangeListener();
            }
        }


    }

    @Override
    public void disableGuiChangeListener() {
        _isGuiChangeListenerEnabled = false;

        int size = formStack.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                WFormView formView = (WFormView) formStack.get(i);
                formView.disableGuiChangeListener();
            }
        }
    }

    public boolean isGuiChangeListenerEnabled() {
        return _isGuiChangeListenerEnabled;
    }

    /**
     * Pure pass-through: the component reads or writes its own property, and this handler adds
     * nothing.
     */
    @Override
    public Object getProp(MxRuntime.Prop component, String name,
                          int propIdx, int struct,
                          int pointer) {
        return component.getProp( name,  propIdx,  struct, pointer);

    }

    @Override
    public void setProp(MxRuntime.Prop component, String name,
                        int propIdx, int struct,
                        int pointer, Object value) {
        component.setProp(name, propIdx, struct, pointer, value);
    }

    public void setInnerAppActivity(InnerAppActivity innerAppActivity) {
        this.innerAppActivity = innerAppActivity;
    }

    /**
     * Derives form colours from the toolbar background, only when the toolbar exists and its
     * background is a plain ColorDrawable; otherwise the previous values stay. Header text, footer
     * text and list footer get the fixed light grey rgb(237,237,237), while the footer button bar,
     * buttons and dividers take the toolbar colour. COLOR_FORM_BUTTON_ACTION and
     * COLOR_FORM_BUTTON_FOOTER are not changed here.
     */
    public void setColors() {
        boolean useIOSColors = true;
        Toolbar toolbar = innerAppActivity.getToolbarActionBar();
        if (toolbar != null) {
            Drawable drawable = toolbar.getBackground();
            if (drawable instanceof ColorDrawable) {
                int toolbarBackgroundColor = ((ColorDrawable) drawable).getColor();
                int backgroundColorDivider = toolbarBackgroundColor;
                int headerAndFooterBackgroundColor = toolbarBackgroundColor;
                if (useIOSColors)
                    headerAndFooterBackgroundColor = Color.rgb(237, 237, 237);

                COLOR_FORM_HEADER_TXT = headerAndFooterBackgroundColor; // PROPRIEta toolbar di view
                COLOR_FORM_FOOTER_TXT = headerAndFooterBackgroundColor;
                COLOR_FORM_FOOTER_BUTTON_BAR = toolbarBackgroundColor; // PROPRIEta toolbar di view
                COLOR_FORM_BUTTON = backgroundColorDivider; // PROPRIEta button footer

                COLOR_FORM_DIVIDER = backgroundColorDivider; // colore radio button list, linee tra gli input
                COLOR_LIST_FOOTER = headerAndFooterBackgroundColor; // sfondo

                boolean debug = false;
                if (debug) {
                    backgroundColorDivider = Color.LTGRAY;
                    COLOR_FORM_HEADER_TXT = backgroundColorDivider; // PROPRIEta toolbar di view
                    COLOR_FORM_FOOTER_TXT = backgroundColorDivider;
                    COLOR_FORM_FOOTER_BUTTON_BAR = backgroundColorDivider; // PROPRIEta toolbar di view
                    COLOR_FORM_BUTTON = backgroundColorDivider; // PROPRIEta button footer
                    COLOR_FORM_DIVIDER = backgroundColorDivider; // colore radio button list, linee tra gli input
                    COLOR_LIST_FOOTER = backgroundColorDivider; // sfondo
                }
            }
        }
    }

    public void setMyAppActivity(MainActivity myAppActivity) {
        this.myAppActivity = myAppActivity;
    }

    public InnerAppActivity getInnerAppActivity() {
        return innerAppActivity;
    }

    /**
     * Returns the top of the stack cast to WFormView, or null when no form is open. The per-form
     * helpers below act only on this form.
     */
    public WFormView getCurrentFormView() {
        return formStack.size() > 0?(WFormView) formStack.get(formStack.size() - 1):null;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * Destroys every form from the top down, then sets the toolbar to the app name and resets the
     * developer-dialog toolbar state. With 3 forms, size becomes 1, 0 and then -1 after each pop,
     * and -1 ends the loop with the stack empty. An empty stack skips the loop but still resets
     * the toolbar.
     */
    public void destroyAllForms() {
        int size = formStack.size();
        if (size > 0) {
            Form currentForm = formStack.get(size - 1);
            do {
                destroyForm(currentForm);
                size = formStack.size();
                size -= 1;
                if (size >= 0)
                    currentForm = formStack.get(size);
            } while (size >= 0);
        }
        setActionBarForFirstView();
        WFormView.resetToolbarDeveloperDialog();
    }

    /**
     * Needs innerAppActivity and its toolbar; the whole reset is skipped when GlobalInfo.APP_NAME
     * is null.
     */
    private void setActionBarForFirstView() {
        if (GlobalInfo.APP_NAME != null) {
            innerAppActivity.getToolbarActionBar().setTitle(GlobalInfo.APP_NAME);
            innerAppActivity.getLeftMenuInnerApp().enableOpenCloseLeftMenuButton(true);

            int numChild = innerAppActivity.getLayoutForForm().getChildCount();
            for (int i = 0; i < numChild; i++) {
            }

        }
    }

    /**
     * Unlike the helpers below, this covers every stacked form, not just the top one. Each input
     * child has its character length re-applied to its view through setLenCarToGui.
     */
    public void changeOrientation() {
        int size = formStack.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                WFormView formView = (WFormView) formStack.get(i);
                ArrayList<Integer> formChild = formView.getChildrenIdList();
                for (Integer inp : formChild) {
                    Object obj = MxRuntime.getRuntime().getObjectById(inp);
                    if (obj instanceof WInputView) {
                        ((WInputView) obj).setLenCarToGui();
                    }
                }
            }
        }
    }

    /**
     * Applies the font-size change to the current form's inputs only. Children are resolved by id
     * through the runtime, and non-input children are skipped.
     */
    public void cambiaDimensioneCarattereInput() {
        WFormView currentForm = getCurrentFormView();
        if (currentForm != null) {
            ArrayList<Integer> formChild = currentForm.getChildrenIdList();
            for (Integer inp : formChild) {
                Object obj = MxRuntime.getRuntime().getObjectById(inp);
                if (obj instanceof WInputView) {
                    ((WInputView) obj).cambiaDimensioneCarattere();
                }
            }
        }
    }

    /**
     * Reads the saved label-position preference for each input and applies it; only the top form
     * is updated.
     */
    public void changeFormLabelPosition() {
        WFormView currentForm = getCurrentFormView();
        if (currentForm != null) {
            ArrayList<Integer> formChild = currentForm.getChildrenIdList();
            for (Integer inp : formChild) {
                Object obj = MxRuntime.getRuntime().getObjectById(inp);
                if (obj instanceof WInputView) {
                    ((WInputView) obj).setLabelPosition(Preferences.getInstance().getInnerPreferences().get(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N));
                }
            }
        }
    }

    /**
     * Lists use refreshList(true) after a font-size change, whereas changeListShowMode uses
     * refreshList(false).
     */
    public void changeListDimensioneCarattere() {
        WFormView currentForm = getCurrentFormView();
        if (currentForm != null) {
            ArrayList<Integer> formChild = currentForm.getChildrenIdList();
            for (Integer inp : formChild) {
                Object obj = MxRuntime.getRuntime().getObjectById(inp);
                if (obj instanceof WListComponentView) {
                    ((WListComponentView) obj).refreshList(true);
                }
            }
        }
    }

    /**
     * Maps the saved list display preference to a show-type code: flusso 2, griglia 3, elenco 1,
     * anything else 0. A list is refreshed only when setShowtype reports a change and it is not an
     * input list.
     */
    public void changeListShowMode() {
        WFormView currentForm = getCurrentFormView();
        if (currentForm != null) {
            ArrayList<Integer> formChild = currentForm.getChildrenIdList();
            for (Integer inp : formChild) {
                Object obj = MxRuntime.getRuntime().getObjectById(inp);
                if (obj instanceof WListComponentView) {
                    // cambiare prima manda in refresh
                    boolean isChanged = false;
                    if (Preferences.getInstance().getShowTypeList().equals(Preferences.PREF_LIST_SHOWTYPE_FLUSSO))
                        isChanged = ((WListComponentView) obj).setShowtype(2);
                    else if (Preferences.getInstance().getShowTypeList().equals(Preferences.PREF_LIST_SHOWTYPE_GRIGLIA))
                        isChanged = ((WListComponentView) obj).setShowtype(3);
                    else if (Preferences.getInstance().getShowTypeList().equals(Preferences.PREF_LIST_SHOWTYPE_ELENCO))
                        isChanged = ((WListComponentView) obj).setShowtype(1);
                    else
                        isChanged = ((WListComponentView) obj).setShowtype(0);
                    if (isChanged && !(((WListComponentView) obj).isInputList()))
                        ((WListComponentView) obj).refreshList(false);
                }
            }
        }
    }

    /**
     * Builds the sync result dialog without showing it. If the sync JSON file exists, it shows the
     * phase report with Ok and a Dettaglio button and is registered with controlloApp. Otherwise
     * it is a plain message dialog with only Ok.
     */
    public DialogView getSyncResultDialog(String title, String msg, Runnable okRunnable) {
        DialogView noSyncDialog = null;
        if(new File(GlobalSettings.SYNC_JSON_PATH).exists())
        {
            SyncReportView syncView = new SyncReportView(GuiHandler.getInstance().getInnerAppActivity(), AppManager.getInstance().getSyncPhases());
            noSyncDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), title , msg , false, false);
            noSyncDialog.setView(syncView.getLayout());
            noSyncDialog.setPositiveButton("Ok", okRunnable);
            Runnable detailsRunnable = new Runnable() {
                @Override
                public void run() {
                    // Dettaglio shows the raw JSON text. Its Ok runs the same okRunnable as the
                    // main dialog, and Invia mails the sync files.
                    String jsonSyncString = AppManager.getInstance().readAJason(GlobalSettings.SYNC_JSON_PATH);
                    DialogView detailsDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Dettaglio esito sincronizzazione" , jsonSyncString,false, false);
                    detailsDialog.setPositiveButton("ok", okRunnable);
                    Runnable send = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Every .json file in the sync JSON's directory is zipped into
                                // temp/sync.zip under that directory, off the UI thread. The
                                // progress view is dismissed and the mail or error is shown back
                                // on the UI thread, because Android views may only be touched
                                // there.
                                File directory = new File(GlobalSettings.SYNC_JSON_PATH).getParentFile();
                                String attachmentFilePath = directory + File.separator + "temp" + File.separator + "sync.zip";
                                String progressMessage = "Creazione file in corso...";

                                final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(),
                                        GuiHandler.getInstance().getInnerAppActivity(), "Creazione file da inviare", progressMessage);
                                progress.show();
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        final Activity activity = GuiHandler.getInstance().getInnerAppActivity();
                                        try {
                                            FileFilter filter = MFileHandler.createFileFilterFromExtensions(new String[]{"json"});
                                            MFileHandler.zip(directory, filter, new File(attachmentFilePath));//creaz file da inviare
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    GlobalUtils.sendMail(activity, "", "Dettaglio esito sincronizzazione", "In allegato il dettaglio esito sincronizzazione", attachmentFilePath);
                                                }
                                            });

                                        } catch (final Throwable e) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    ErrorView errView = new ErrorView(activity, "Errore", e.getMessage());
                                                    errView.setOKRunnable(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                                    errView.setDetailsRunnable(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ErrorView evDet = new ErrorView(activity, "Dettaglio errore", Log.getStackTraceString(e));
                                                            evDet.setOKRunnable(new Runnable() {
                                                                @Override
                                                                public void run() {}
                                                            });
                                                            evDet.show();
                                                        }
                                                    });
                                                    errView.show();
                                                }
                                            });
                                        }
                                    }
                                };
                                thread.start();
                            } catch (Exception e) {
                                // Only failures before the thread starts reach this catch, and
                                // they are rethrown as unchecked.
                                throw new RuntimeException(e);
                            }
                        }
                    };
                    detailsDialog.setDetailsButton("Invia", send);
                    detailsDialog.setCustomTextViewEnabled(true);
                    detailsDialog.show();
                }

            };
            noSyncDialog.setDetailsButton("Dettaglio", detailsRunnable);
            noSyncDialog.setCustomTextViewEnabled(true);
            controlloApp.getInstance().aggiungiPulsanteEsitoSync(noSyncDialog);
        }
        else
        {
            noSyncDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(),"Sincronizzazione","Nessun esito sincronizzazione disponibile",false, false);
            noSyncDialog.setPositiveButton("Ok", null);
        }
        return noSyncDialog;
    }

    /**
     * msg is the log text to display. The log dialog is built only if the runtime's log file
     * exists; otherwise a not-present message is shown. Buttons are Ok, Cancella Log, which resets
     * the log file, and a real-time logging toggle.
     */
    public DialogView getSprixLogContentDialog(String msg) {
        String sprixLogFilePath = MxRuntime.getRuntime().getSprixLogFilePath();
        String title = "LOG DI SPRIX MOBILE";
        DialogView noSprixLogDialog = null;
        if(new File(sprixLogFilePath).exists())
        {
            noSprixLogDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(),title,null, false, false);
            GuiHandler.getInstance().getInnerAppActivity();
            final TextView sprixLogView = new TextView(getInnerAppActivity());
            sprixLogView.setText(msg);
            // Monospace text keeps log columns aligned, and the nested horizontal and vertical
            // scroll views let long or many lines be scrolled.
            sprixLogView.setTypeface(Typeface.MONOSPACE);
            sprixLogView.setTextColor(Color.BLACK);
            ScrollView scrollV = new ScrollView(GuiHandler.getInstance().getInnerAppActivity());
            HorizontalScrollView scrollH = new HorizontalScrollView(GuiHandler.getInstance().getInnerAppActivity());
            scrollV.addView(sprixLogView);
            scrollH.addView(scrollV);
            noSprixLogDialog.setView(scrollH);
            noSprixLogDialog.setPositiveButton("Ok", null);
            Runnable deleteLog = new Runnable() {
                @Override
                public void run() {
                    MxRuntime.getRuntime().resetSprixLogFile();
                }
            };
            noSprixLogDialog.setNegativeButton("Cancella Log", deleteLog);


            // The toggle label is picked when the dialog is built. Pressing it flips the state and
            // adds or removes the log button on the current form, if there is one.
            String titolo = "Abilita log tempo reale";
            if (ManagerSprixLog.getInstance().isAbilitato())
                titolo = "Disabilita log tempo reale";

            Runnable enableLogRealTime = new Runnable() {
                @Override
                public void run() {
                    WFormView form = GuiHandler.getInstance().getCurrentFormView();
                    if (ManagerSprixLog.getInstance().isAbilitato()) {
                        ManagerSprixLog.getInstance().setAbilitato(false);
                        if (form != null)
                            form.removeButtonSprixLog();
                    }
                    else {
                        ManagerSprixLog.getInstance().setAbilitato(true);
                        if (form != null)
                            form.addButtonSprixLog();
                    }
                }

            };
            noSprixLogDialog.setDetailsButton(titolo, enableLogRealTime);

            noSprixLogDialog.setCustomTextViewEnabled(true);
        }
        else
        {
            noSprixLogDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(),title,"File di log non presente", false, false);
            noSprixLogDialog.setPositiveButton("Ok", null);
        }
        return noSprixLogDialog;
    }

    /**
     * Builds an info dialog for an element: the script developer info first, then one line per
     * non-null argument. The list block appears only when listId is non-null. Its code, type,
     * archive and NFld lines also need listId other than "0", and the position line needs both
     * position and total, e.g. "3/10".
     */
    public DialogView getDeveloperDialog(String title, String value, String des, String type, String outonly, String typeList, String listUserId, String listId, String listNFld, String listItemPos, String listItemTot, String arcName, String parentZn, String userId, String userFormId, String handleId, ArrayList<String> actionButtonInfo) {
        Context ctx = GuiHandler.getInstance().getInnerAppActivity();

        FrameLayout generalLayout = new FrameLayout(getInnerAppActivity());
        FrameLayout.LayoutParams lfParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        generalLayout.setLayoutParams(lfParam);
        // 24 dp on the sides and 16 dp at top and bottom, converted to pixels for this device.
        generalLayout.setPadding(GlobalUtils.dp2px(ctx, 24), GlobalUtils.dp2px(ctx, 16),
                GlobalUtils.dp2px(ctx, 24), GlobalUtils.dp2px(ctx, 16));

        LinearLayout layout = new LinearLayout(getInnerAppActivity());
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(lParam);

        TextView sprixTextView = new TextView(getInnerAppActivity());
        sprixTextView.setText(MxRuntime.getRuntime().getSprixDeveloperInfo());
        layout.addView(sprixTextView);

        TextView space = new TextView(getInnerAppActivity());
        space.setText(" ");
        layout.addView(space);

        TextView typeTextView = new TextView(getInnerAppActivity());
        if (type != null) {
            typeTextView.setText("" + type);
            layout.addView(typeTextView);
        }

        TextView useridTextView = new TextView(getInnerAppActivity());
        if (userId != null) {
            useridTextView.setText("Codice: " + userId);
            layout.addView(useridTextView);
        }

        TextView titleTextView = new TextView(getInnerAppActivity());
        if (title != null) {
            titleTextView.setText("Titolo: \"" + title + "\"");
            layout.addView(titleTextView);
        }

        TextView desTextView = new TextView(getInnerAppActivity());
        if (des != null) {
            desTextView.setText("Descrizione: \"" + des + "\"");
            layout.addView(desTextView);
        }
        TextView valTextView = new TextView(getInnerAppActivity());
        if (value != null) {
            valTextView.setText("Valore: \"" + value + "\"");
            layout.addView(valTextView);
        }
        TextView outonlyTextView = new TextView(getInnerAppActivity());
        if (outonly != null) {
            outonlyTextView.setText("Outonly: " + outonly);
            layout.addView(outonlyTextView);
        }
        TextView parentZnTextView = new TextView(getInnerAppActivity());
        if (parentZn != null) {
            parentZnTextView.setText("ParentZn: " + parentZn);
            layout.addView(parentZnTextView);
        }
        TextView formIdTextView = new TextView(getInnerAppActivity());
        if (userFormId != null) {
            formIdTextView.setText("Form: " + userFormId);
            layout.addView(formIdTextView);
        }
        TextView hidTextView = new TextView(getInnerAppActivity());
        if (handleId != null) {
            hidTextView.setText("ID: " + handleId);
            layout.addView(hidTextView);
        }
        TextView listTextView = new TextView(getInnerAppActivity());
        if (listId != null) {
            listTextView.setText("\nLista:");
            layout.addView(listTextView);

            TextView listUserIdTextView = new TextView(getInnerAppActivity());
            if (listId != null && !listId.equals("0") && listUserId != null) {
                listUserIdTextView.setText("\t\tCodice: " + listUserId);
                layout.addView(listUserIdTextView);
            }
            TextView typeListTextView = new TextView(getInnerAppActivity());
            if (listId != null && !listId.equals("0") && typeList != null) {
                typeListTextView.setText("\t\tTipo: " + typeList);
                layout.addView(typeListTextView);
            }
            TextView listArcNameTextView = new TextView(getInnerAppActivity());
            if (listId != null && !listId.equals("0") && arcName != null) {
                listArcNameTextView.setText("\t\tArchivio: " + arcName);
                layout.addView(listArcNameTextView);
            }
            TextView listNFldTextView = new TextView(getInnerAppActivity());
            if (listId != null && !listId.equals("0") && listNFld != null) {
                listNFldTextView.setText("\t\tNFld: " + listNFld);
                layout.addView(listNFldTextView);
            }
            TextView listIdTextView = new TextView(getInnerAppActivity());
            if (listId != null) {
                listIdTextView.setText("\t\tID: " + listId);
                layout.addView(listIdTextView);
            }
            TextView listItemTextView = new TextView(getInnerAppActivity());
            if (listItemPos != null && listItemTot != null) {
                listItemTextView.setText("\t\tElemento:");
                layout.addView(listItemTextView);
            }
            TextView listItemPosTextView = new TextView(getInnerAppActivity());
            if (listItemPos != null && listItemTot != null) {
                listItemPosTextView.setText("\t\t\t\tPosizione: " + listItemPos + "/" +listItemTot);
                layout.addView(listItemPosTextView);
            }
        }

        // Each non-null action string becomes its own line, preceded by a blank line.
        if (actionButtonInfo != null && actionButtonInfo.size() > 0) {
            for (String actionInfo: actionButtonInfo) {
                TextView actionButtonTextView = new TextView(getInnerAppActivity());
                if (actionInfo != null) {
                    actionButtonTextView.setText("\nAction: " + actionInfo);
                    layout.addView(actionButtonTextView);
                }
            }
        }

        generalLayout.addView(layout);

        // The content is wrapped in a ScrollView so long info can be scrolled; the dialog is
        // returned without being shown.
        DialogView developerDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Informazioni", null, true, true);
        ScrollView scroll = new ScrollView(GuiHandler.getInstance().getInnerAppActivity());
        scroll.addView(generalLayout);
        developerDialog.setView(scroll);
        return developerDialog;
    }

    /**
     * Wraps the WebView's print adapter, forwarding every callback to it unchanged and logging
     * each one. It keeps the latest onLayout arguments and, on finish, clears the enclosing
     * handler's _printJob. Because it is an inner class, it needs a GuiHandler instance.
     */
    public class FormPrintDocumentAdapter extends PrintDocumentAdapter {
        private static final String LOG_TAG = "PM_FormPDA";
        private final PrintDocumentAdapter delegate;
        private CancellationSignal _cancellationSignal;
        private LayoutResultCallback _callback;
        private Bundle _extras;
        private PrintAttributes _oldAttributes;
        private PrintAttributes _newAttributes;

        public FormPrintDocumentAdapter(PrintDocumentAdapter delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onStart() {
            Log.e(LOG_TAG, "onStart() " + this.delegate.getClass());
            this.delegate.onStart();
        }

        @Override
        public void onLayout(
                PrintAttributes oldAttributes,
                PrintAttributes newAttributes,
                CancellationSignal cancellationSignal,
                LayoutResultCallback callback,
                Bundle extras) {
            Log.e(LOG_TAG, "onLayout() " + this.delegate.getClass());
            if (extras != null) {
                String key = "EXTRA_PRINT_PREVIEW";
                boolean value = extras.getBoolean(key);
            }
            // The call is delegated before the arguments are saved, so the stored values belong to
            // the layout just requested.
            this.delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);

            _oldAttributes = oldAttributes;
            _newAttributes = newAttributes;
            _cancellationSignal = cancellationSignal;
            _callback = callback;
            _extras = extras;
        }

        @Override
        public void onWrite(
                PageRange[] pages,
                ParcelFileDescriptor destination,
                CancellationSignal cancellationSignal,
                WriteResultCallback callback) {
            Log.e(LOG_TAG, "onWrite() " + this.delegate.getClass());
            this.delegate.onWrite(pages, destination, cancellationSignal, callback);
        }

        @Override
        public void onFinish() {
            Log.e(LOG_TAG, "finish() " + this.delegate.getClass() + ": " + _printJob);
            this.delegate.onFinish();
            // The job reference is cleared only after the delegate has finished.
            _printJob = null;
        }
    }
}
