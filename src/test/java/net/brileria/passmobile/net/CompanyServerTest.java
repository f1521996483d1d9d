package net.brileria.passmobile.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.MSxValue;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.SyncPhases;
import net.brileria.passmobile.SyncStepContainer;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.gui.GuiHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's channel against the stand-in company server, started from stubs/server for these tests. */
@RunWith(RobolectricTestRunner.class)
public class CompanyServerTest {
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/CompanyServer.java", "0", "target/keys/public.der",
                "stubs/server/data", "target/server-store/" + System.nanoTime()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        port = Integer.parseInt(out.readLine().replace("PORT ", ""));
        Thread drain = new Thread(() -> out.lines().count());
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static MSxChannel connect(String password) {
        AppManager manager = AppManager.getInstance();
        manager.setMainActivity(Robolectric.buildActivity(MainActivity.class).get());
        GuiHandler.getInstance().setInnerAppActivity(Robolectric.buildActivity(InnerAppActivity.class).get());
        MSxChannel._instance = null;
        MSxInstallation inst = new MSxInstallation();
        inst.isLive = false;
        inst.isSicuro = false;
        inst.indirizzo = "127.0.0.1";
        inst.porta = port;
        MSxInstallation.Login login = inst.createLogin();
        login.setUtentePass("demo");
        login.setPasswordPass(password);
        login.setUtenteSO("server");
        login.setPasswordSO("server");
        MSxInstallation.Azienda azienda = inst.createAzienda();
        azienda.setNome("DEM");
        azienda.setData("17/12/2025");
        manager.setCurrentInstallation(inst);
        manager.setCurrentLogin(login);
        manager.setAzienda(azienda);
        manager.updateChannel();
        return MSxChannel.getInstance();
    }

    /** Starts a job that reports to a listener from its thread, and runs the UI thread until it ends. */
    private static String await(Consumer<MSxChannel.EventListener> job, String end) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        String[] last = {""};
        job.accept((name, event) -> {
            if (name.startsWith("ERROR") || name.equals(end)) {
                last[0] = name;
                done.countDown();
            }
        });
        for (int i = 0; i < 6000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last[0];
    }

    @Test
    public void installsTheBlockedAppAndSyncsItsArchives() throws Exception {
        MSxChannel channel = connect("demo");
        MxDBObject listed = (MxDBObject) channel.passGetListaAppSprixMobile().get(0);
        assertEquals("DEMO", ((MSxValue) listed.getPropertyValue("CodiceApp")).value);
        assertEquals(Boolean.TRUE, ((MSxValue) listed.getPropertyValue("Bloccata")).value);

        assertEquals("END_GET_APP", await(l -> channel.getApp("DEMO", false, Collections.singletonList(l)), "END_GET_APP"));
        File dir = new File(channel._currentAppDirPath);
        assertTrue(new File(dir, "clie.marc").isFile());
        assertTrue(new File(channel._currentDatabaseDirPath).isDirectory());

        AppManager manager = AppManager.getInstance();
        manager.setApp(MSxInstallation.App.createFromPath(dir.getPath()));
        manager.inizializzaApp();
        manager.inizializzaAppInfo();
        manager.initRuntimeForArc(MxRuntime.getRuntime());
        ArrayList<String[]> archivi = new ArrayList<>();
        for (Object o : manager.getArchiviInOrdine()) {
            MxDBObject a = (MxDBObject) o;
            String nome = ((String) a.getPropertyValue("NomeFile")).replace(".marc", "").toUpperCase();
            archivi.add(new String[] {nome, (String) a.getPropertyValue("ChkFile"), "00000000000000", "true",
                    (String) a.getPropertyValue("_Tipo"), (String) a.getPropertyValue("Nome")});
        }
        SyncPhases phases = new SyncPhases("", "", new ArrayList<SyncStepContainer>(),
                new ArrayList<SyncStepContainer>(), new ArrayList<SyncStepContainer>());
        await(l -> channel.sincronizzaArchivio(1, archivi, new ArrayList(), false, l, phases), "END_SYNC_MULTI_ARCH");

        String db = channel._currentDatabaseDirPath + File.separator + GlobalInfo.getAppCodeComplete().toLowerCase() + ".db";
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("SELECT NOME FROM CLIE WHERE IST_CHIAVE = ?", new String[] {"C002"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Bianchi Market", c.getString(0));
        }
    }

    @Test
    public void aWrongPasswordGetsTheServers401() {
        MSxChannel channel = connect("sbagliata");
        try {
            channel.passGetListaAppSprixMobile();
            fail();
        } catch (MSxNetworkException e) {
            assertEquals(401, e.getResponse().getHTTPResponseCode());
        }
    }
}
