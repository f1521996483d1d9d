/*
 * Checks that MSxObjectBuilder turns an INI file into an object whose sections are child objects
 * named after the section, each key=value becoming a string property. The file is written to a
 * TemporaryFolder, which JUnit removes after the test.
 */
package net.brileria.passmobile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSxObjectBuilderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appInfoSectionsBecomeObjects() throws Exception {
        File ini = tmp.newFile("app.info");
        // The line starting with ';' is a comment. The value after ';' in NomeFile is cut off, as
        // the last assertion expects clienti.marc.
        Files.writeString(ini.toPath(), "; app\n[ID]\nChkApp=123\nNome=Ordini\n[ArchivioMobile_1]\nNomeFile=clienti.marc;note\n");
        MxDBObject app = new MSxObjectBuilder().createFromIni(ini.getPath());
        MxDBObject id = (MxDBObject) app.getPropertyValue("ID");
        assertEquals("ID", id.getName());
        // Values stay strings: ChkApp reads as "123", not as a number.
        assertEquals("123", id.getPropertyValue("ChkApp"));
        assertEquals("Ordini", id.getPropertyValue("Nome"));
        assertEquals("clienti.marc", ((MxDBObject) app.getPropertyValue("ArchivioMobile_1")).getPropertyValue("NomeFile"));
    }
}
