/*
 * Entry screen activity: it loads saved installations at startup, keeps one installation, login
 * and company selected in AppManager, and swaps a scroll view between a connection-settings form
 * and a login form. onCreate delegates to onCreateInternal, which reads the package version into
 * GlobalInfo, loads or creates the configuration file and client id, fills any missing selection
 * level, wires the two forms' runnables, and may connect at once when credentials are already
 * stored. The config form's confirm runnable checks the server fields and moves to the login form.
 * The login form's connect runnable copies both forms into the selected installation, may reload a
 * company-level file, asks whether to save the password and then opens ListAppActivity. onStart
 * picks the visible form, every overridden lifecycle callback is appended to a process-wide log,
 * and on API 17 to 20 a security provider update is requested asynchronously.
 */
package net.brileria.passmobile.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.IdManager;
import net.brileria.passmobile.MUncaughtExceptionHandler;
import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.gui.DialogView;
import net.brileria.passmobile.gui.ErrorView;
import net.brileria.passmobile.gui.GuiHandler;
import net.brileria.passmobile.gui.LeftMenuExecutor;
import net.brileria.passmobile.gui.MConfigConnectionView;
import net.brileria.passmobile.gui.MDecorationView;
import net.brileria.passmobile.gui.MLoginView;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

/**
 * Also receives the ProviderInstaller callbacks, because onCreate passes this activity as the
 * listener.
 */
public class MainActivity extends AppCompatActivity implements ProviderInstaller.ProviderInstallListener{

  private static String LOG_TAG = "PM_MainActivity";
  /**
   * Static, so the recorded lifecycle history outlives a single activity instance and keeps
   * growing for the whole process.
   */
  private static ArrayList _states = new ArrayList();

  private Toolbar _toolbar;
  private ScrollView mainScroll;
  private MLoginView loginView;
  private MConfigConnectionView config;
  private MDecorationView configViewWithDecoration;
  private MDecorationView loginViewWithDecoration;
  /**
   * Whichever decorated form was last placed in the scroll view; onStartInternal reads it to
   * decide which form to restore.
   */
  private View _currentView = null;
  /**
   * True only until the first onStartInternal finishes, so the first start is told apart from
   * returns to the activity.
   */
  private boolean _isFirstOnStart = true;
  /**
   * Set only by the expiry check; when true, the menu setup, the auto-connect and
   * onStartInternal's form switching are all skipped.
   */
  private boolean isExpired = false;
  private Boolean isConfigFileLoaded = false;
  private Boolean isInstallationLoaded = false;
  /**
   * When true, a successful connect asks whether to save the password and then writes the
   * installation file. The auto-connect path clears it to skip both, and goListApp sets it back to
   * true afterwards.
   */
  private boolean maskSavePassword = true;

  /**
   * Call order matters: the layout must be set before the scroll view and toolbar lookups, and the
   * current installation and login must be chosen before the forms are filled from them.
   */
  private void onCreateInternal(Bundle savedInstanceState) {
    setContentView(R.layout.activity_main_new);

    mainScroll = (ScrollView) findViewById(R.id.mainActivityScroll);
    mainScroll.setFillViewport(true);

    AppManager.getInstance().setMainActivity(this);

    //Handling Uncaught Exception
    Thread.setDefaultUncaughtExceptionHandler(new MUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

    // Any exception here is swallowed, so the GlobalInfo fields after the failing statement keep
    // their earlier values.
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      CharSequence label = getPackageManager().getApplicationLabel(pi.applicationInfo);

      String versionName = pi.versionName;
      int versionCode = pi.versionCode;

      GlobalInfo.APPMANAGER_NAME = label.toString();
      GlobalInfo.APPMANAGER_VERSION_CODE_INTERNAL = versionCode;

      String versionCodeString = versionCode+"";
      // The last APPMANAGER_VERSION_CODE_BUILD_NUMDIGIT digits of versionCode are the build number
      // and the rest is the version. For example, if that digit count were 2, versionCode 10503
      // would give version 105 and build "03". A versionCode with fewer digits than the count
      // makes substring throw, and the surrounding catch absorbs it.
      GlobalInfo.APPMANAGER_VERSION_CODE = Integer.parseInt(versionCodeString.substring(0, versionCodeString.length() - GlobalInfo.APPMANAGER_VERSION_CODE_BUILD_NUMDIGIT));
      GlobalInfo.APPMANAGER_VERSION_BUILD = versionCodeString.substring(versionCodeString.length() - GlobalInfo.APPMANAGER_VERSION_CODE_BUILD_NUMDIGIT, versionCodeString.length());
      GlobalInfo.APPMANAGER_VERSION_BUILD_DATE = GlobalInfo.getApplicationInfoBuildToString(this, getPackageName());
      GlobalInfo.APPMANAGER_VERSION_NAME = versionName;
    } catch (Exception e) {
    }

    _toolbar = (Toolbar) findViewById(R.id.main_toolbar);

    setSupportActionBar(_toolbar);
    setTitle(GlobalInfo.APPMANAGER_NAME);

    // crea istanza canale
    MSxChannel.getInstance();

    //creo le directory dell'applicazione
    AppManager.getInstance().createPaths();

    // These flags record which levels of the installation, login and company chain are missing;
    // createNewInstLogAz fills them in once loading is done.
    boolean createIdClient = false;
    IdManager idm = null;
    boolean createInstallation = false;
    boolean createLogin = false;
    boolean createAzienda = false;
    Exception e = null;

    try {

      // Carica ID client e installazioni
      long version = AppManager.getInstance().getConfigFileVersion();

      // Three cases: a version of 0 or less means no configuration file, so a new client id is
      // made. A version below INST_JSON_CIPHER_MIN_VERSION is a file from before encryption, so it
      // is read unencrypted and a new id is still made. Anything else is read with the current
      // version code and the INST_JSON_CIPHER setting.
      if (version <= 0){
        // nessun file di configurazione
        createIdClient = true;
      }
      else if (version > 0 && version < GlobalSettings.INST_JSON_CIPHER_MIN_VERSION){
        // file di configurazione di una versione precedente alla cifratura
        createIdClient = true;

        isConfigFileLoaded = AppManager.getInstance().loadInstallationsListFromFile(version, false);
      }
      else{
        idm =IdManager.getInstance(this);
        isConfigFileLoaded = AppManager.getInstance().loadInstallationsListFromFile(GlobalInfo.APPMANAGER_VERSION_CODE, GlobalSettings.INST_JSON_CIPHER);
      }

      // The id is generated before IdManager.getInstance, so IdManager sees the new GlobalInfo
      // values. It is then saved at once; a write failure is rethrown unchecked so the outer catch
      // below reports it.
      if (createIdClient) {
        createIdClient();
        idm =IdManager.getInstance(this);

        try{
          AppManager.getInstance().saveInstInfoToFile();
        }catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      }

      // The first stored installation, its first login and that login's first company become the
      // selection. Each empty level flags itself and every level below it for creation.
      if (isConfigFileLoaded) {
        if (AppManager.getInstance()._installations.size() > 0) {
          MSxInstallation installationSelected = AppManager.getInstance()._installations.get(0);
          installationSelected.isSelezionato = true;
          AppManager.getInstance().setCurrentInstallation(installationSelected);
          isInstallationLoaded = true;

          // Files older than INST_AWS_MIN_VERSION may still point at the old live address. The
          // migration also renames data directories (renameDirs true), and the file is saved only
          // when the address itself was replaced.
          if (version > 0 && version < GlobalSettings.INST_AWS_MIN_VERSION){
            boolean isIndirizzoLiveChanged = changeIndirizzoLive(installationSelected, true);
            if (isIndirizzoLiveChanged){
              try{
                AppManager.getInstance().saveInstInfoToFile();
              }catch (IOException ex) {
                throw new RuntimeException(ex);
              }
            }
          }

          if (installationSelected.getLogins().size() > 0) {
            MSxInstallation.Login loginSelected = installationSelected.getLogins().get(0);
            loginSelected.setSelezionato(true);
            AppManager.getInstance().setCurrentLogin(loginSelected);

            if (loginSelected.getAziende().size() > 0) {
              MSxInstallation.Azienda aziendaSelected = loginSelected.getAziende().get(0);
              aziendaSelected.setSelected(true);
              AppManager.getInstance().setAzienda(aziendaSelected);
            } else {
              createAzienda = true;
            }
          } else {
            createLogin = true;
            createAzienda = true;
          }
        } else {
          createInstallation = true;
          createLogin = true;
          createAzienda = true;
        }
      } else {
        createInstallation = true;
        createLogin = true;
        createAzienda = true;
      }

      // Runs even when nothing is missing; with all three flags false it makes no changes.
      createNewInstLogAz(createInstallation, createLogin, createAzienda);

    } catch (final Exception e1) {
      e = e1;
      Log.e(LOG_TAG, "Errore caricamento installazioni. StackTrace: " + Log.getStackTraceString(e1));

      ErrorView errorDialog = new ErrorView(this, "Errore", "Errore caricamento installazioni.\n\nMessaggio: " + e1.getMessage());
      errorDialog.setOKRunnable(new Runnable() {
        @Override
        public void run() {
        }
      });
      errorDialog.setDetailsRunnable(new Runnable() {
        @Override
        public void run() {
          ErrorView evDet = new ErrorView(MainActivity.this, "Dettaglio", Log.getStackTraceString(e1));
          evDet.setOKRunnable(new Runnable() {
            @Override
            public void run() {
            }
          });
          evDet.show();
        }
      });
      errorDialog.show();

      createInstallation = true;
      createLogin = true;
      createAzienda = true;

      createNewInstLogAz(createInstallation, createLogin, createAzienda);
    }

    // idm is still null when the try block failed before IdManager was reached, so it gets another
    // attempt here. If that also fails, the only ways out of the dialogs kill the process.
    if (idm == null) {
      try {
        IdManager.getInstance(this);

        // controllo comunque il nome dell'installazione
        if(GlobalInfo.APPMANAGER_INST_NAME.trim().isEmpty())
          GlobalInfo.APPMANAGER_INST_NAME = GlobalInfo.APPMANAGER_INST_NAME_DEFAULT;
      } catch (final Exception e2) {
        ErrorView errorDialog = new ErrorView(this, "Errore", "Errore id.\n\nMessaggio: " + e2.getMessage());
        errorDialog.setOKRunnable(new Runnable() {
          @Override
          public void run() {
            killProcess();
          }
        });
        errorDialog.setDetailsRunnable(new Runnable() {
          @Override
          public void run() {
            ErrorView evDet = new ErrorView(MainActivity.this, "Dettaglio", Log.getStackTraceString(e2));
            evDet.setOKRunnable(new Runnable() {
              @Override
              public void run() {
                killProcess();
              }
            });
            evDet.show();
          }
        });
        errorDialog.show();
      }
    }

    // CONFIG VIEW
    configViewWithDecoration = MConfigConnectionView.getConfigConnectionViewWithDecoration(this);
    // getMainView returns the inner form; the decorated wrapper is what gets placed in the scroll
    // view.
    config = (MConfigConnectionView) configViewWithDecoration.getMainView();

    // Confirm handler of the connection form: it clears the current session id, checks the
    // required fields in order and reports only the first empty one, then pushes the server
    // settings into the login form.
    config.setRunnable(new Runnable() {
      private boolean first = true;

      @Override
      public void run() {

        boolean haCampiObbligatoriVuoti = false;
        String title = "Attenzione";
        String campoObbligatorio = "";
        String messageSuffix = " è un campo obbligatorio";

        if (AppManager.getInstance().getCurrentLogin() != null)
          AppManager.getInstance().getCurrentLogin().setIdSess("");

        // Live mode needs address, port and domain; private mode needs only address and port. For
        // example, a live form with an address but an empty port reports "Porta".
        if (config.isBrileriaLive()) {

          if (config.getIndirizzoLive().equals("")) {
            haCampiObbligatoriVuoti = true;
            campoObbligatorio = "Indirizzo";
          } else if (config.getPortaLive().equals("")) {
            haCampiObbligatoriVuoti = true;
            campoObbligatorio = "Porta";
          } else if (config.getDominio().equals("")) {
            haCampiObbligatoriVuoti = true;
            campoObbligatorio = "Dominio";
          }

        } else {

          if (config.getPrivateServerAddress().equals("")) {
            haCampiObbligatoriVuoti = true;
            campoObbligatorio = "Indirizzo";
          } else if (config.getPrivateServerPort().equals("")) {
            haCampiObbligatoriVuoti = true;
            campoObbligatorio = "Porta";
          }

        }

        if (haCampiObbligatoriVuoti == true) {
          String message = campoObbligatorio + messageSuffix;
          new ErrorView(MainActivity.this, title, message).show();
        } else {
          String server, port;
          // The secondary (Mx) server is used only when both its address and its port are filled;
          // otherwise the main private server is used. The login form's own fields are passed back
          // unchanged, so only the server values change.
          if (!config.getPrivateMxServerAddress().equals("") && !config.getPrivateMxServerPort().equals("")) {
            server = config.getPrivateMxServerAddress();
            port = config.getPrivateMxServerPort();
          } else {
            server = config.getPrivateServerAddress();
            port = config.getPrivateServerPort();
          }

          loginView.setParameters(server, port, "", loginView.getLogin(), loginView.getLoginPass(), config.isBrileriaLive(), config.getDominio(), loginView.getAzienda(), loginView.getData(), loginView.getPassword(), loginView.getPasswordPass());

          showLoginView();
        }
      }
    });

    // Read after the loading steps above, so it is the installation selected or created there.
    final MSxInstallation currentInst = AppManager.getInstance().getCurrentInstallation();
    config.setDataDirPath(
        new MConfigConnectionView.DataDirPathListener() {

          @Override
          public String get() {
            return MSxChannel.getInstance().getDataDirPath();
          }

          @Override
          public void set(String dataDirPath) {
            try {
              MSxChannel.getInstance().createDirsOnFileSystem(dataDirPath, false);
            } catch (Exception e) {
              throw e;
            }
          }

        }
    );

    // Ports are stored as int and the form takes strings, hence the + "" conversions.
    if (currentInst.isLive) {
      config.setParametersBrileriaServer(currentInst.indirizzo, currentInst.porta + "", currentInst.dominio, currentInst.isSicuro);
    } else {
      config.setParametersPrivateServer(currentInst.indirizzo, currentInst.porta + "", currentInst.indirizzoMxServer, currentInst.portaMxServer + "", currentInst.isSicuro);
    }


    // LOGIN VIEW
    loginViewWithDecoration = MLoginView.getLoginViewWithDecoration(this);
    loginView = (MLoginView) loginViewWithDecoration.getMainView();

    loginView.setConfigRunnable(new Runnable() {
      @Override
      public void run() {
        showConfigView();
      }
    });

    // Connect handler: it validates the login form, writes both forms into the selected
    // installation, login and company, and then either asks about saving the password or goes
    // straight to the app list.
    loginView.setConnettiRunnable(new Runnable() {
      @Override
      public void run() {

        boolean haCampiObbligatoriVuoti = false;
        String title = "Attenzione";
        String campoObbligatorio = "";
        String messageSuffix = " è un campo obbligatorio";

        // Fields are checked in the order Utente, Password, Azienda, Data. A failure resets
        // maskSavePassword, so a later successful attempt shows the save prompt even after a
        // failed auto-connect.
        if (loginView.getLoginPass().equals("")) {
          haCampiObbligatoriVuoti = true;
          campoObbligatorio = "Utente";
        } else if (loginView.getPasswordPass().equals("")) {
          haCampiObbligatoriVuoti = true;
          campoObbligatorio = "Password";
        } else if (loginView.getAzienda().equals("")) {
          haCampiObbligatoriVuoti = true;
          campoObbligatorio = "Azienda";
        } else if (loginView.getData().equals("")) {
          haCampiObbligatoriVuoti = true;
          campoObbligatorio = "Data";
        }

        if (haCampiObbligatoriVuoti == true) {
          maskSavePassword = true;
          String message = campoObbligatorio + messageSuffix;
          new ErrorView(MainActivity.this, title, message).show();
        } else {
          MSxInstallation currentInstallation = AppManager.getInstance().getCurrentInstallation();
          MSxInstallation.Login currentLogin = AppManager.getInstance().getCurrentLogin();
          MSxInstallation.Azienda currentAzienda = AppManager.getInstance().getAzienda();

          // Any change to server, port, domain, user or company name marks the cached app list of
          // the company as stale.
          boolean isChanged = false;

          String oldIndirizzo = currentInstallation.indirizzo;
          int oldPorta = currentInstallation.porta;

          currentInstallation.isLive = config.isBrileriaLive();
          currentInstallation.isSicuro = config.isSicuro();

          if (currentInstallation.isLive) {
            currentInstallation.indirizzo = config.getIndirizzoLive();

            // A port that isn't a valid integer becomes GlobalSettings.PORT_UNDEFINED instead of
            // throwing.
            try {
              // in questo modo se il valore non fosse intero non andrei in crash, ma
              // semplicemente la porta sarebbe posta a PORT_UNDEFINED
              currentInstallation.porta = Integer.parseInt(config.getPortaLive());
            } catch (Exception e) {
              currentInstallation.porta = GlobalSettings.PORT_UNDEFINED;
            }
          } else {
            currentInstallation.indirizzo = config.getPrivateServerAddress();
            try {
              // in questo modo se il valore non fosse intero non andrei in crash, ma
              // semplicemente la porta sarebbe posta a PORT_UNDEFINED
              currentInstallation.porta = Integer.parseInt(config.getPrivateServerPort());
            } catch (Exception e) {
              currentInstallation.porta = GlobalSettings.PORT_UNDEFINED;
            }
          }

          String newIndirizzo = currentInstallation.indirizzo;

          if (!newIndirizzo.equals(oldIndirizzo)){
            isChanged = true;
          }

          int newPorta = currentInstallation.porta;

          if (newPorta != oldPorta){
            isChanged = true;
          }

          String oldDominio = currentInstallation.dominio;
          currentInstallation.dominio = config.getDominio();
          String newDominio = currentInstallation.dominio;

          if (!newDominio.equals(oldDominio)){
            isChanged = true;
          }

          currentInstallation.indirizzoMxServer = config.getPrivateMxServerAddress();
          try {
            // in questo modo se il valore non fosse intero non andrei in crash, ma
            // semplicemente la porta sarebbe posta a PORT_UNDEFINED
            currentInstallation.portaMxServer = Integer.parseInt(config.getPrivateMxServerPort());
          } catch (Exception e) {
            currentInstallation.portaMxServer = GlobalSettings.PORT_UNDEFINED;
          }

          String oldUtentePass = currentLogin.getUtentePass();
          currentLogin.setUtentePass(loginView.getLoginPass());
          String newUtentePass = currentLogin.getUtentePass();

          // A change counts only when a user was stored before. For example, on the first login
          // the stored user is "", so typing "mario" does not set isChanged.
          if (oldUtentePass.length() > 0){
            if (!newUtentePass.equals(oldUtentePass)){
              isChanged = true;
            }
          }

          currentLogin.setPasswordPass(loginView.getPasswordPass());

          currentLogin.setUtenteSO(loginView.getLogin());
          currentLogin.setPasswordSO(loginView.getPassword());

          String oldAzienda = currentAzienda.getNome();
          currentAzienda.setNome(loginView.getAzienda());
          String newAzienda = currentAzienda.getNome();

          // Same rule as for the user: renaming a company from "" is not a change, while "A" to
          // "B" is.
          if (oldAzienda.length() > 0){
            if (!newAzienda.equals(oldAzienda)){
              isChanged = true;
            }
          }

          currentAzienda.setData(loginView.getData());
          // A new empty list discards the apps of the old server or company, and it also triggers
          // the company-level reload below.
          if (isChanged)
            currentAzienda.setApps(new ArrayList<MSxInstallation.App>());

          // The channel is updated from the new settings before the paths are created.
          AppManager.getInstance().updateChannel();
          AppManager.getInstance().createPaths();

          try {
            // se l'azienda non ha applicazioni ed esiste il file di configurazione a livello di azienda, carico le installazioni da questo
            if(currentAzienda.getApps().size() == 0 && (new File(GlobalSettings.INST_AZIENDA_JSON_PATH)).exists()) {
              String indirizzo = currentInstallation.indirizzo;

              AppManager.getInstance().getConfigFileVersion();
              long versioneIniAzienda = AppManager.getInstance().getConfigFileAziendaVersion();

              String oldAppManagerInstName = GlobalInfo.APPMANAGER_INST_NAME;

              // Loading replaces the selected objects, so the typed passwords, date and OS user
              // are copied into the new selection, and the instance name is restored unless it was
              // the default.
              if (AppManager.getInstance().loadInstallationsListFromFile(GlobalInfo.APPMANAGER_VERSION_CODE, GlobalSettings.INST_JSON_CIPHER, GlobalSettings.INST_AZIENDA_JSON_PATH)) {

                if (AppManager.getInstance()._installations.size() > 0) {
                  MSxInstallation installationSelected = AppManager.getInstance()._installations.get(0);
                  installationSelected.isSelezionato = true;
                  AppManager.getInstance().setCurrentInstallation(installationSelected);
                  isInstallationLoaded = true;

                  // Same address migration as at startup, but without renaming directories and
                  // without saving here.
                  if (versioneIniAzienda > 0 && versioneIniAzienda < GlobalSettings.INST_AWS_MIN_VERSION){
                    changeIndirizzoLive(installationSelected, false);
                  }

                  if (installationSelected.getLogins().size() > 0) {
                    MSxInstallation.Login loginSelected = installationSelected.getLogins().get(0);
                    loginSelected.setSelezionato(true);
                    AppManager.getInstance().setCurrentLogin(loginSelected);

                    if (loginSelected.getAziende().size() > 0) {
                      MSxInstallation.Azienda aziendaSelected = loginSelected.getAziende().get(0);
                      aziendaSelected.setSelected(true);
                      AppManager.getInstance().setAzienda(aziendaSelected);

                      // ripristino i dati inseriti nella maschera di login
                      AppManager.getInstance().getCurrentLogin().setPasswordPass(loginView.getPasswordPass());
                      AppManager.getInstance().getCurrentLogin().setPasswordSO(loginView.getPassword());
                      AppManager.getInstance().getAzienda().setData(loginView.getData());
                      AppManager.getInstance().getCurrentLogin().setUtenteSO(loginView.getLogin());

                      if(!oldAppManagerInstName.equals(GlobalInfo.APPMANAGER_INST_NAME_DEFAULT))
                        GlobalInfo.APPMANAGER_INST_NAME = oldAppManagerInstName;
                    }
                  }
                }
              }
            }
          } catch (Exception e1) {
            Log.e(LOG_TAG, "Errore caricamento installazioni da file di configurazione a livello di azienda");
            Log.e(LOG_TAG, Log.getStackTraceString(e1));
          }

          try {
            GlobalUtils.hideSoftKeyboard(MainActivity.this, loginView);
          } catch (Exception ex){

          }

          // Shared last step of every successful connect: it saves the installation file only on
          // the prompt path, re-arms the prompt, opens ListAppActivity and clears the passwords
          // from the form.
          final Runnable goListApp = new Runnable() {
            @Override
            public void run() {
              if(maskSavePassword){
                try {
                  AppManager.getInstance().saveInstInfoToFile();
                }catch (Exception e2) {
                  // A write failure is rethrown unchecked from inside a dialog or view callback.
                  throw new RuntimeException(e2);
                }
              }
              maskSavePassword = true;
              Intent i = new Intent(MainActivity.this, ListAppActivity.class);
              startActivity(i);

              loginView.resetPasswords(); //rimuovo le password
            }
          };

          // Runs before the prompt so the instance name saved with the file is already final.
          controllaIdentificatoreDispositivo();

          if(maskSavePassword){
            // Either button records the choice in GlobalSettings.savePassword and then continues
            // with goListApp; the dialog has no way out that skips the connect.
            DialogView dialogSavePassword = new DialogView(MainActivity.this, "Attenzione", "Salvare la password?\nIl prossimo accesso avverrà direttamente nella lista della app", false, false);
            dialogSavePassword.setPositiveButton("Salva", new Runnable() {
              @Override
              public void run() {
                GlobalSettings.savePassword = true;
                goListApp.run();
              }
            });
            dialogSavePassword.setNegativeButton("Non salvare", new Runnable() {
              @Override
              public void run() {
                GlobalSettings.savePassword = false;
                goListApp.run();
              }
            });
            dialogSavePassword.show();
          }else{
            goListApp.run();
          }
        }
      }
    });

    // Taken after loading, so these are the login and company selected or created above.
    final MSxInstallation.Login currentLogin = AppManager.getInstance().getCurrentLogin();
    final MSxInstallation.Azienda currentAzienda = AppManager.getInstance().getAzienda();

    // The date field is always filled with today's date, whatever date the company has stored.
    String today = GlobalUtils.getStringFromCalendar( Calendar.getInstance(), false, false );
    boolean checkExpiry = false; // true per abilitare il controllo di scadenza
    boolean showWarning = true;
    int daysForWarning = 7;

    Calendar end = Calendar.getInstance();

    int year = 2017;
    int month = Calendar.SEPTEMBER;
    int day = 30;
    end.set(year, month, day);

    end.set(Calendar.HOUR_OF_DAY, 23);
    end.set(Calendar.MINUTE, 59);
    end.set(Calendar.SECOND, 59);
    end.set(Calendar.MILLISECOND, 999);

    if(checkExpiry) {
      Calendar t = Calendar.getInstance();

      String tString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(t.getTime());
      String endString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(end.getTime());
      Log.e(LOG_TAG, "DataOra corrente: " + tString + " vs DataOra scadenza esecutore: " + endString);

      if (t.getTimeInMillis() > end.getTimeInMillis()) {
        isExpired = true;
        String msg = "Il periodo di utilizzo di " + GlobalInfo.APPMANAGER_NAME + " (versione " + GlobalInfo.APPMANAGER_VERSION_NAME + ") è terminato";
        String s = GlobalUtils.getStringFromCalendar(t, false, false) + " > " + GlobalUtils.getStringFromCalendar(end, false, false);
        ErrorView e2 = new ErrorView(this, "Attenzione", msg);
        e2.setOKRunnable(new Runnable() {
          @Override
          public void run() {
            int idProcess = android.os.Process.myPid();
            Log.d(LOG_TAG, "PID: " + idProcess);
            android.os.Process.killProcess(idProcess);
          }
        });
        e2.show();
      } else {
        long diffInMillis = end.getTimeInMillis() - t.getTimeInMillis();
        long millisPerDay = 1000 * 60 * 60 * 24;
        long days = diffInMillis / millisPerDay;
        Log.e(LOG_TAG, "Giorni rimanenti alla scadenza esecutore: " + days);

        if (days <= daysForWarning && showWarning == true) {
          String msg = "Il periodo di utilizzo di " + GlobalInfo.APPMANAGER_NAME + " (versione " + GlobalInfo.APPMANAGER_VERSION_NAME + ") terminerà fra " + days + " giorni";
          ErrorView e3 = new ErrorView(this, "Attenzione", msg);
          e3.setOKRunnable(new Runnable() {
            @Override
            public void run() {
            }
          });
          e3.show();
        }
      }
    }

    String server, port;

    // At startup the Mx server counts as set when its address is non-empty and its port is not -1.
    // The confirm handler instead checks for a non-empty port string.
    if (!currentInst.indirizzoMxServer.equals("") && currentInst.portaMxServer != -1) {
      server = currentInst.indirizzoMxServer;
      port = ""+currentInst.portaMxServer;
    } else {
      server = currentInst.indirizzo;
      port = ""+currentInst.porta;
    }

    loginView.setParameters(server, port, "", currentLogin.getUtenteSO(), currentLogin.getUtentePass(), currentInst.isLive, currentInst.dominio, currentAzienda.getNome(), today, currentLogin.getPasswordSO(), currentLogin.getPasswordPass());

    // Everything from the menu to the auto-connect is skipped once the expiry check has marked the
    // app as expired.
    if (!isExpired) {
      try {
        // A failure building the side menu is only logged; the forms still work without it.
        LeftMenuExecutor leftMenu = new LeftMenuExecutor(this, R.id.main_drawerlayout, R.id.main_navigationView, R.id.main_toolbar);
        Runnable exitRunnable = new Runnable() {
          @Override
          public void run() {
            exitWithAlert();
          }
        };

        leftMenu.setExitRunnable(exitRunnable);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.main_drawerlayout);

        // Only onDrawerOpened does anything: it hides the soft keyboard so it does not cover the
        // open drawer.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
          @Override
          public void onDrawerSlide(View drawerView, float slideOffset) {
          }

          @Override
          public void onDrawerOpened(View drawerView) {
            if (getCurrentFocus() != null) {
              GlobalUtils.hideSoftKeyboard(MainActivity.this, getCurrentFocus());
            }
          }

          @Override
          public void onDrawerClosed(View drawerView) {
          }

          @Override
          public void onDrawerStateChanged(int newState) {
          }
        });
      } catch (Exception e1) {
        Log.e(LOG_TAG, "Errore creazione Menu laterale a scomparsa: " + e1.getMessage());
        Log.e(LOG_TAG, Log.getStackTraceString(e1));
      }

      // The config form is shown first. onStart, which runs after onCreate, may switch to the
      // login form.
      showConfigView();

      // Auto-connect starts when either the OS user and password or the account user and password
      // are both filled. It skips the save prompt and marks the password as saved. If the account
      // user is empty, the connect handler stops at its first check and shows the "Utente" message
      // instead.
      if( (loginView.getPassword().compareTo("") != 0 && loginView.getLogin().compareTo("") != 0) || (loginView.getPasswordPass().compareTo("") != 0 && loginView.getLoginPass().compareTo("") != 0)) {
        maskSavePassword = false; //non mostro la maschera perchè ho già i campi compilati
        GlobalSettings.savePassword = true; //vero già che ho i campi
        loginView.callConnettiRunnable();
      }
    }
  }

  /**
   * If the instance name is still the default or empty and an account user is typed, the user
   * becomes the instance name and is saved at once. A write failure is rethrown unchecked.
   */
  private void controllaIdentificatoreDispositivo() {
    if((GlobalInfo.APPMANAGER_INST_NAME.compareTo(GlobalInfo.APPMANAGER_INST_NAME_DEFAULT) == 0 || GlobalInfo.APPMANAGER_INST_NAME.compareTo("") == 0) && loginView.getLoginPass().compareTo("") != 0) {
      GlobalInfo.APPMANAGER_INST_NAME = loginView.getLoginPass();
      try{
        AppManager.getInstance().saveInstInfoToFile();
      }catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Returns true only when the installation's address was replaced. Renaming directories has no
   * effect on the result.
   */
  private boolean changeIndirizzoLive(MSxInstallation installation, boolean renameDirs){
    boolean change = false;

    String oldIndirizzoLive = GlobalSettings._HTTP_SERVER_INDIRIZZO_LIVE_OLD;
    String newIndirizzoLive = GlobalSettings.HTTP_SERVER_INDIRIZZO_LIVE;

    if (renameDirs){
      // Directory names under the root path start with the percent-encoded, lower-cased https URL
      // of the server, so the old prefix is rewritten to the new one.
      String oldPrefix = AppManager.percentEncode("https://" + oldIndirizzoLive.toLowerCase(), "utf-8", true);
      String newPrefix = AppManager.percentEncode("https://" + newIndirizzoLive.toLowerCase(), "utf-8", true);

      MFileHandler.getInstance().renameSubDirectoriesFromPrefixToNewPrefix(AppManager.getInstance().getRootPath(), oldPrefix, newPrefix, false);
    }

    // Only secure live installations whose address matches the old live address, ignoring case,
    // are moved to the new address.
    if (installation.isLive && installation.isSicuro){
      if (installation.indirizzo.toLowerCase().equals(oldIndirizzoLive.toLowerCase())){
        Log.e(LOG_TAG, "Rename indirizzo live: " + oldIndirizzoLive + " -> " + newIndirizzoLive + " per il dominio: " + installation.dominio);

        installation.indirizzo = newIndirizzoLive;

        change = true;
      }
    }

    return change;
  }

  private void createIdClient(){
    // Example: a random UUID such as 3f2a...-... is stored upper-cased as 3F2A...-.... The
    // instance name goes back to the default, which controllaIdentificatoreDispositivo later
    // replaces with the user name.
    GlobalInfo.APPMANAGER_INST_ID = UUID.randomUUID().toString().toUpperCase();
    GlobalInfo.APPMANAGER_INST_NAME = GlobalInfo.APPMANAGER_INST_NAME_DEFAULT;
  }

  /**
   * Each level is created inside the one above it, either newly created here or the one already
   * selected. A new installation always starts as live and secure on the live server.
   */
  private void createNewInstLogAz(Boolean createInstallation, Boolean createLogin, Boolean createAzienda) {
    // The Boolean parameters are unboxed in the if tests, so a null argument would throw.
    MSxInstallation installationSelected = AppManager.getInstance().getCurrentInstallation();
    if (createInstallation) {
      installationSelected = AppManager.getInstance().createInstallation();
      installationSelected.isSelezionato = true;
      AppManager.getInstance()._installations.add(installationSelected);
      AppManager.getInstance().setCurrentInstallation(installationSelected);

      installationSelected.isLive = true;
      installationSelected.indirizzo = GlobalSettings.HTTP_SERVER_INDIRIZZO_LIVE;
      installationSelected.porta = GlobalSettings.HTTP_SERVER_PORTA_LIVE;
      installationSelected.isSicuro = true;
    }

    // When createLogin is false, the new company is attached to the login already selected.
    MSxInstallation.Login loginSelected = AppManager.getInstance().getCurrentLogin();
    if (createLogin) {
      loginSelected = installationSelected.createLogin();
      loginSelected.setSelezionato(true);
      installationSelected.getLogins().add(loginSelected);
      AppManager.getInstance().setCurrentLogin(loginSelected);
    }

    if (createAzienda) {
      MSxInstallation.Azienda aziendaSelected = installationSelected.createAzienda();
      aziendaSelected.setSelected(true);
      loginSelected.getAziende().add(aziendaSelected);
      AppManager.getInstance().setAzienda(aziendaSelected);
    }
  }

  /**
   * Sets GuiHandler's current activity before anything else, on every start.
   */
  private void onStartInternal() {
    GuiHandler.getInstance().setCurrentActivity(this);

    if (!isExpired) {
      if (isInstallationLoaded) {
        // This condition is true only on a later start when the login form was not the visible
        // one. So the first start with an installation shows the login form, and later starts keep
        // the login form if it was visible and show the config form otherwise.
        if (_isFirstOnStart == false && (_isFirstOnStart || _currentView != loginViewWithDecoration)) {
          showConfigView();
        } else {
          showLoginView();
        }
      } else {
        showConfigView();
      }
    }

    // Cleared after the choice, so only the first call is treated as the first start.
    _isFirstOnStart = false;
  }

  /**
   * Logs the new state and then reprints the whole numbered history, e.g. "1 onCreate", "2
   * onStart", "3 onResume".
   */
  private void onState(String state) {
    Log.e(LOG_TAG, state);

    _states.add(state);

    Log.e(LOG_TAG, "==========");

    for (int i = 0; i < _states.size(); i++) {
      Log.e(LOG_TAG, (i + 1) + " " + _states.get(i));
    }

    Log.e(LOG_TAG, "==========");
  }


  @Override
  protected void attachBaseContext(Context base)
  {
    super.attachBaseContext(base);
    // Installed right after the base context is attached, before onCreate, so classes in secondary
    // dex files can be loaded.
    MultiDex.install(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    onState("onCreate");

    // Only API 17 to 20 request the security provider update; the result arrives later through
    // onProviderInstalled or onProviderInstallFailed while onCreate continues.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
      ProviderInstaller.installIfNeededAsync(this, this);

    onCreateInternal(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();

    onState("onStart");

    onStartInternal();
  }

  @Override
  protected void onResume() {
    super.onResume();

    onState("onResume");
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    onState("onRestart");
  }

  @Override
  protected void onPause() {
    super.onPause();

    onState("onPause");
  }

  @Override
  protected void onStop() {
    super.onStop();

    onState("onStop");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    onState("onDestroy");
  }

  @Override
  public void onBackPressed() {
    // Back never leaves directly; it always goes through the exit confirmation.
    exitWithAlert();
  }

  private void showLoginView() {
    // A ScrollView holds a single direct child, and a view that already has a parent can't be
    // added again, so the old form is removed first.
    mainScroll.removeAllViews();
    mainScroll.addView(loginViewWithDecoration);

    _currentView = loginViewWithDecoration;
  }

  private void showConfigView() {
    mainScroll.removeAllViews();
    mainScroll.addView(configViewWithDecoration);

    _currentView = configViewWithDecoration;
  }

  /**
   * Ends the whole process rather than just this activity.
   */
  public void killProcess(){
    int idProcess = android.os.Process.myPid();
    Log.e(LOG_TAG, "Exit PID: " + idProcess);
    android.os.Process.killProcess(idProcess);
  }

  public void exitWithAlert() {
    final DialogView alertDialog = new DialogView(this, "Attenzione", "Proseguendo con l'uscita eventuali modifiche non confermate verranno perse", false, false);

    alertDialog.setPositiveButton("Esci", new Runnable() {
      @Override
      public void run() {
        // finish comes before killing the process; dismissing with "Annulla" does nothing.
        finish();
        killProcess();
      }
    });

    alertDialog.setNegativeButton("Annulla", new Runnable() {
      @Override
      public void run() {
      }
    });

    alertDialog.show();
  }

  // |======================| START SECURITY PROVIDER |====================|

  // Request code del dialog di risoluzione errore dei Google Play Services
  private static final int ERROR_DIALOG_REQUEST_CODE = 1;


  @Override
  public void onProviderInstalled() {
    // Apposto, non devo fare nulla
  }

  // In caso di errore uso il GoogleApiAvailability per provare a risolvere il problema
  @Override
  public void onProviderInstallFailed(int errorCode, Intent intent) {
    // A user-resolvable error shows the Play Services recovery dialog. Cancelling it, or an error
    // that can't be resolved, leads to onProviderInstallerNotAvailable.
    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    if (availability.isUserResolvableError(errorCode)) {
      // Recoverable error, mostro all'utente via GoogleApiAvailability
      // la possibilità di scaricare il provider aggiornato
      availability.showErrorDialogFragment(
              this, errorCode, ERROR_DIALOG_REQUEST_CODE, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  // The user chose not to take the recovery action
                  onProviderInstallerNotAvailable();
                }
              });
    } else {
      // Google PlayServices non disponibili
      onProviderInstallerNotAvailable();
    }
  }

  /**
   * Empty, so the app continues with the provider it already has.
   */
  private void onProviderInstallerNotAvailable() {
    // This is reached if the provider cannot be updated for some reason.
  }

  // |======================| END SECURITY PROVIDER |====================|
}
