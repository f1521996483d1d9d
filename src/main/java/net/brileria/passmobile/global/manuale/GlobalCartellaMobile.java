/*
 * Finds the PDF manuals of the current app and lets the user open one. getFileManuale must run
 * first: it clears and refills the shared list from the app's app_manuale folder and, through
 * creaFileCartella, gives each PDF its position in GlobalInfo's name lists or -1. ScegliFile then
 * opens a single file directly, or shows a dialog whose clicked title is mapped back to its file.
 * The static helpers build paths inside the app data folders.
 */
package net.brileria.passmobile.global.manuale;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

public class GlobalCartellaMobile
{
    static String LOG_TAG = "PM_GlobalCartellaMobile";
    /**
     * Prefix of the per-app data folder name, built as prefix + app code + ".mbindati" and
     * lowercased, so code "X1" gives "dpx1.mbindati".
     */
    static String Prefisso = "dp";

    /**
     * Created on first getInstance call, so every caller shares one list of manual files.
     */
    public static GlobalCartellaMobile instance = null;

    private ArrayList<FileCartellaMobile> marrayFileManuale = new ArrayList<>();

    public static GlobalCartellaMobile getInstance()
    {
        if (null == instance)
        {
            instance = new GlobalCartellaMobile();
        }
        return instance;
    }

    GlobalCartellaMobile()
    {
    }

    /**
     * Lists indexed files first in ascending index order, then the files with index -1 in list
     * order, so the dialog follows the configured name list rather than the folder order.
     */
    private void CreaListViewdialog(String titolo)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(GuiHandler.getInstance().getCurrentActivity());
        builder.setTitle(titolo);

        ArrayList<String> files = new ArrayList<String>();
        // Every index from 0 to max is tried; gaps return null and are skipped. With no indexed
        // files max is -1 and this loop does nothing.
        for (int i = 0; i <= getMaxIndiceFile(); i++)
        {
            FileCartellaMobile file = getFileFromIndice(i);
            if (file != null)
                files.add(file.getTitolo());
        }
        for (FileCartellaMobile file : marrayFileManuale)
        {
            if (file.getIndice() == -1)
                files.add(file.getTitolo());
        }

        String[] mStringArray = new String[files.size()];
        String[] mStringArray1 = files.toArray(mStringArray);

        final String[] mlist = mStringArray1;

        builder.setItems(mStringArray1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String title = mlist[which];
                // The lookup goes by title, so when two files share a title the first one in the
                // list is opened.
                FileCartellaMobile file = getFileFromtitle(title);
                if (file != null)
                    AppManager.getInstance().sprixVisualizzaFile(0, 0, file.getURL(), true, "", false);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * At least one file must be loaded, because get(0) throws on an empty list; callers can check
     * isFileManualePresente first.
     */
    public void ScegliFile()
    {
        if (marrayFileManuale.size() > 1)
        {
            CreaListViewdialog("Scegli un file");
        } else {
            FileCartellaMobile first = marrayFileManuale.get(0);
            if (first != null)
                AppManager.getInstance().sprixVisualizzaFile(0, 0, first.getURL(), true, "", false);
        }
    }

    private FileCartellaMobile getFileFromtitle(String title)
    {
        for (FileCartellaMobile file : marrayFileManuale)
            if (file.getTitolo().compareTo(title)==0)
                return file;
        return null;
    }

    private FileCartellaMobile getFileFromIndice(int indice)
    {
        for (FileCartellaMobile file : marrayFileManuale)
           if (file.getIndice() == indice)
                return file;
        return null;
    }

    /**
     * Returns -1 when the list is empty or holds only unmatched files.
     */
    private int getMaxIndiceFile()
    {
        int max = -1;
        for (FileCartellaMobile file : marrayFileManuale)
        {
            if (file.getIndice() > max)
                max = file.getIndice();
        }
        return max;

    }

    public boolean isFileManualePresente()
    {
        return ((marrayFileManuale.size() > 0));
    }

    public static String getPathFolderDataApp(String path)
    {

        String current = MSxChannel.getInstance()._currentAppDirPath;
        boolean aggiungiBarra=false;
        String pathCorretto = path;

        // Backslashes become slashes, then each $ becomes ".mbindati", with a slash added after it
        // when the text after the last $ does not start with one. For example dati\x$img becomes
        // dati/x$img; its last piece "img" has no leading slash, so the result is
        // dati/x.mbindati/img under the current app directory.
        pathCorretto= pathCorretto.replaceAll("\\\\","/");

        //potrebbe finire con $
        if (pathCorretto.contains("$"))
        {
            String splitRem[] = pathCorretto.split("\\$");
            // split drops trailing empty pieces, so a path ending in $ is judged by the piece
            // before it: "a$" becomes "a.mbindati/".
            if (splitRem.length > 0 && splitRem[splitRem.length - 1].charAt(0) != '/')
                aggiungiBarra = true;
        }
        if (aggiungiBarra)
            pathCorretto=pathCorretto.replaceAll("\\$","\\$/");
        pathCorretto = pathCorretto.replaceAll("\\$",".mbindati");
        String urlNewPath = current + File.separator + pathCorretto;

        return urlNewPath;
    }

    /**
     * Takes the text from the last dot on, so only a lowercase ".pdf" extension counts.
     */
    private boolean isFilePdf(String path)
    {
        boolean ret=true;
        String Estensione  = path.substring(path.lastIndexOf("."));
        if (Estensione.compareTo(".pdf") ==0 )
            //È pdf
            ;
        else
            ret=false;
        return ret;
    }

    /**
     * Compares the file name without ".pdf" with each SPRIX_FILE_NAME_LIST entry without ".es",
     * ignoring case. If ".../Guida.pdf" matches "guida.es" at position 3, the title is
     * SPRIX_NAME_LIST entry 3 and the index is 3, so the two lists must share positions. With no
     * match, the bare file name is the title and the index is -1.
     */
    private FileCartellaMobile creaFileCartella(String url)
    {
        boolean trovato=false;
        int indice = 0;
        for (int i = 0; i < GlobalInfo.SPRIX_FILE_NAME_LIST.size(); i++)
        {
            if (GlobalInfo.SPRIX_FILE_NAME_LIST.get(i).replace(".es", "").toLowerCase().compareTo(url.substring(url.lastIndexOf(File.separator) + 1).replace(".pdf","").toLowerCase()) == 0)
            {
                indice = i;
                trovato=true;
                break;
            }
        }

        FileCartellaMobile fileCartella ;
        if (trovato)
            fileCartella=new FileCartellaMobile(GlobalInfo.SPRIX_NAME_LIST.get(indice), url, indice);
        else {
            fileCartella = new FileCartellaMobile(url.substring(url.lastIndexOf(File.separator) + 1).replace(".pdf", ""), url, -1);
        }

        return fileCartella;
    }

    /**
     * Clearing first leaves the list empty when the setting is off, no app is loaded or the folder
     * is missing. The folder is the current app directory, then the lowercased data folder name,
     * then app_manuale.
     */
    public void getFileManuale()
    {
        marrayFileManuale.clear();
        if (GlobalSettings.isPersonalizzazioneIconeMenuManuale)
        {
            String urlapp = MSxChannel.getInstance()._currentAppDirPath;

            MSxInstallation.App app = AppManager.getInstance().getApp();
            if (app != null)
            {
                String codiceApp =app.getCodice();
                String nomecartella=Prefisso + codiceApp + ".mbindati";
                nomecartella=nomecartella.toLowerCase();
                String urlmanuale=urlapp+File.separator + nomecartella;
                urlmanuale=urlmanuale+File.separator+ "app_manuale";
                File cartellafiles = new File(urlmanuale);
                if (cartellafiles.isDirectory())
                {
                    // Only direct children are scanned, and listFiles has no fixed order, which
                    // sets the order of unmatched files in the dialog.
                    File[] files=cartellafiles.listFiles();
                    for (int i = 0; i<files.length;i++)
                    {
                        if (isFilePdf(files[i].getPath()))
                        {
                            FileCartellaMobile fileCartella = creaFileCartella(files[i].getPath());
                            marrayFileManuale.add(fileCartella);
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns the path of app_ico.png in the current app's data folder, or null when the setting
     * is off, no app is loaded or the file is absent.
     */
    public static String getImageMenuApp() {

        if (GlobalSettings.isPersonalizzazioneIconeMenuManuale) {
            String urlapp = MSxChannel.getInstance()._currentAppDirPath;

            MSxInstallation.App app = AppManager.getInstance().getApp();
            if (app != null) {
                String codiceApp = app.getCodice();
                String nomecartella = Prefisso + codiceApp + ".mbindati";
                nomecartella = nomecartella.toLowerCase();
                String urlimage = urlapp + File.separator + nomecartella;
                String percorso=urlimage + File.separator + "app_ico.png";

                File imgFile = new  File(percorso);
                if(!imgFile.exists()){
                    percorso=null;
                }
                return percorso;
            }
        }
            return null;
    }

    /**
     * Same icon lookup for a given app, but under the download directory, in a subfolder named by
     * the app code left in its original case. The app must not be null, since its code is read.
     */
    public static String getImageListaApp(MSxInstallation.App app)
    {
        String percorso;
        if (GlobalSettings.isPersonalizzazioneIconeMenuManuale)
        {
            String urlapp = MSxChannel.getInstance()._appDownloadDirPath;

            String codiceApp = app.getCodice();
            String nomecartella = Prefisso + codiceApp + ".mbindati";
            nomecartella = nomecartella.toLowerCase();
            String urlimage = urlapp + File.separator + app.getCodice();
            urlimage = urlimage + File.separator + nomecartella;
            percorso=urlimage + File.separator +"app_ico.png";

            File imgFile = new  File(percorso);
            if(!imgFile.exists()){
                percorso=null;
            }
        }
        else
        {
            percorso=null;
        }
        return percorso;
    }

}
