/*
 * Converts installation data between JSON and an object tree of installations, their logins, each
 * login's companies (aziende) and each company's apps. Reading starts from a file whose
 * installation array sits either directly in the top-level object or inside an encrypted, Base64
 * "contenuto" field, depending on the version passed in. The read helpers each consume exactly one
 * JSON value and leave the reader just past it, so they nest; the write helpers mirror them key by
 * key. The class also keeps a JSON file mapping signature file names to sprix names, loaded whole
 * into a HashMap and rewritten whole on each change, and writes and reads syserr message objects.
 */
package net.brileria.passmobile;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

public class JsonManager {

    //gestisce lista di installations
    public static List LeggiInstallazioniDaJSon(long versione, boolean isCifrato, String path ) throws IOException{

        // Starts as an empty list, so a missing file or a top-level object without the expected
        // key yields an empty list rather than null.
        List listaInstallations = new ArrayList<MSxInstallation>();

        // carica da file il json
        boolean existFile=(new File(path)).exists();
        // A missing file is not an error: the method falls through to return the empty list
        // without opening anything.
        if (existFile==true) {
            FileInputStream in = new FileInputStream(path);
            InputStreamReader lettore= new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(lettore);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    // The version test is repeated for every top-level key. Below
                    // INST_JSON_CIPHER_MIN_VERSION the array is read straight from
                    // "installazioni"; at or above it, only "contenuto" counts and the array is
                    // looked up inside its decrypted JSON.
                    if (versione<GlobalSettings.INST_JSON_CIPHER_MIN_VERSION) {
                        //versione senza cifratura dei dati installazioni
                        String name = reader.nextName();
                        if (name.equals("installazioni")) {
                            listaInstallations = readInstallationArray(reader);
                            // Returning here leaves the rest of the top-level object unread; the
                            // finally block still closes the reader and the file under it.
                            return listaInstallations;
                        } else {
                            reader.skipValue();
                        }
                    } else { //versione con cifratura delle installazioni
                        String name = reader.nextName();
                        if (name.equals("contenuto")) {
                            //decifra il contenuto (base64 cifrato) e lo legge come json
                            String contenutoC = reader.nextString();
                            // A null or empty "contenuto" is ignored and the loop moves on to the
                            // next key. If no other key yields the array, the empty list is
                            // returned.
                            if ((contenutoC!=null)&&(contenutoC.length()>0)) {
                                try {
                                    // The streams are chained as bytes, then Base64 decoding, then
                                    // decryption, then UTF-8 text, then JSON. Decoding and
                                    // decryption happen while the inner JsonReader pulls data, so
                                    // the plain text is never held as one string.
                                    byte[] bytes = contenutoC.getBytes();
                                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                                    Base64InputStream base64in = new Base64InputStream(bais, Base64.DEFAULT);
                                    // The Cipher comes from IdManager, with isCifrato passed
                                    // straight through; which key and mode it uses is decided
                                    // there, and writing this content must use a matching cipher.
                                    Cipher mCipherDes2 = IdManager.getInstance(null).getCipher(isCifrato,false);
                                    CipherInputStream cin = new CipherInputStream(base64in, mCipherDes2);
                                    InputStreamReader lettore2= new InputStreamReader(cin, "UTF-8");
                                    JsonReader reader2 = new JsonReader(lettore2);
                                    reader2.beginObject();
                                    while (reader2.hasNext()) {
                                        String name2 = reader2.nextName();
                                        // "id" and "nome" are read and discarded; they must still
                                        // be consumed so the reader stays positioned on the next
                                        // name.
                                        if (name2.equals("id")) {
                                            reader2.nextString();//id app, non usato
                                        } else if (name2.equals("nome")) {
                                            reader2.nextString();//nome app, non usato
                                        } else if (name2.equals("installazioni")) {
                                            // The method returns as soon as the inner
                                            // "installazioni" array is parsed, so any keys after
                                            // it in the decrypted object are never read.
                                            listaInstallations = readInstallationArray(reader2);
                                            return listaInstallations;
                                        } else {
                                            reader2.skipValue();
                                        }
                                    }
                                    reader2.endObject();
                                } catch (Exception ex) {
                                    // Any failure while decoding, decrypting or parsing the
                                    // content, checked or not, reaches the caller as an unchecked
                                    // RuntimeException with the cause attached, not as an
                                    // IOException.
                                    throw new RuntimeException("Errore lettura contenuto JSON", ex);
                                }
                            }
                        } else {
                            reader.skipValue();
                        }
                    }
                }
                reader.endObject();
            } catch (Exception ex) {
                // Rethrown unchanged; the catch exists only alongside the finally that closes the
                // reader.
                throw ex;
            } finally {
                reader.close();
            }
        }
        return listaInstallations;
    }
    // json2object
    public static List readInstallationArray(JsonReader reader) throws IOException {
        // The reader must be positioned at the start of a JSON array; each element is parsed by
        // readInstallation and the reader is left after the closing bracket.
        List lista = new ArrayList<MSxInstallation>();

        reader.beginArray();
        while (reader.hasNext()) {
            lista.add(readInstallation(reader));
        }
        reader.endArray();
        return lista;
    }
    // json2object
    public static MSxInstallation readInstallation(JsonReader reader) throws IOException {

        // Fields whose keys are absent from the JSON keep whatever values createInstallation gives
        // the new object.
        MSxInstallation instal = AppManager.getInstance().createInstallation();;
        reader.beginObject();
        while (reader.hasNext()) {
            // Keys may come in any order and unknown keys are skipped, so files carrying extra
            // fields still parse.
            String name = reader.nextName();
            if (name.equals("isLive")) {
                instal.isLive = reader.nextBoolean();
            } else if (name.equals("dominio")) {
                instal.dominio = reader.nextString();
            } else if (name.equals("indirizzo")) {
                instal.indirizzo = reader.nextString();
            } else if (name.equals("porta")) {
                instal.porta = reader.nextInt();
            } else if (name.equals("indirizzoMxServer")) {
                instal.indirizzoMxServer = reader.nextString();
            } else if (name.equals("portaMxServer")) {
                instal.portaMxServer = reader.nextInt();
            } else if (name.equals("isSicuro")) {
                instal.isSicuro = reader.nextBoolean();
            } else if (name.equals("useAlias")) {
                instal.useAlias = reader.nextBoolean();
            } else if (name.equals("isSicuroAlias")) {
                instal.isSicuroAlias = reader.nextBoolean();
            } else if (name.equals("indirizzoAlias")) {
                instal.indirizzoAlias = reader.nextString();
            } else if (name.equals("portaAlias")) {
                instal.portaAlias = reader.nextInt();
            } else if (name.equals("pxpver")) {
                instal.pxpver = reader.nextInt();
            } else if (name.equals("idinst")) {
                instal.idinst = reader.nextInt();
            } else if (name.equals("scadsap")) {//data scadenza installazione
                instal.scadsap = reader.nextString();
            } else if (name.equals("isBloccata")) {
                // Block state goes through setters rather than direct field access;
                // writeInstallation reads it back through isBloccata, getMotivoBlocco and
                // isBloccoRemoto.
                instal.setBloccata(reader.nextBoolean());
            } else if (name.equals("motivoBlocco")) {
                instal.setMotivoBlocco( reader.nextString());
            } else if (name.equals("isBloccoRemoto")) {
                instal.setBloccoRemoto(reader.nextBoolean());
            } else if (name.equals("isSelezionato")) {
                instal.isSelezionato = reader.nextBoolean();
            } else if (name.equals("login")) {
                // The owning installation is passed down so every login, and every company and app
                // below it, is created through that installation's factory methods.
                instal.setLogins(readInstallationLoginArray(reader,instal));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return instal;

    }

    // json2object
    public static List readInstallationLoginArray(JsonReader reader, MSxInstallation inst) throws IOException {

        List lista = new ArrayList<MSxInstallation.Login>();

        reader.beginArray();
        while (reader.hasNext()) {
            lista.add(readInstallationLogin(reader,inst));
        }
        reader.endArray();
        return lista;
    }

    // json2object
    public static MSxInstallation.Login readInstallationLogin(JsonReader reader, MSxInstallation inst) throws IOException {

        // Created through the owning installation, not on its own. JSON key names differ from the
        // setter names (for example "utente" feeds setUtentePass), so any rename must be made in
        // writeLoginInstallation too.
        MSxInstallation.Login login = inst.createLogin();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("utente")) {
                login.setUtentePass( reader.nextString());
            } else if (name.equals("password")) {
                login.setPasswordPass( reader.nextString());
            } else if (name.equals("utenteSO")) {
                login.setUtenteSO( reader.nextString());
            } else if (name.equals("passwordSO")) {
                login.setPasswordSO( reader.nextString());
            } else if (name.equals("hostHTTP")) {
                login.setHostHTTP( reader.nextString());
            } else if (name.equals("authenticationHTTP")) {
                login.setAuthenticationHTTP( reader.nextString());
            } else if (name.equals("cookieHTTP")) {
                login.setCookieHTTP( reader.nextString());
            } else if (name.equals("idsess")) {
                login.setIdSess( reader.nextString());
            } else if (name.equals("isSelezionato")) {
                login.setSelezionato(reader.nextBoolean());
            } else if (name.equals("idutente")) {
                login.setIdUtentePass(reader.nextInt());
            } else if (name.equals("dataUltimaModificaPassword")) {
                login.setDataUltimaModificaPassword(reader.nextString());
            } else if (name.equals("dataScadenzaPasswordFissa")) {
                login.setDataScadenzaPasswordFissa(reader.nextString());
            } else if (name.equals("ggScadenzaPassworddaUltimaModifica")) {
                login.setggScadenzaPassworddaUltimaModifica(reader.nextInt());
            } else if (name.equals("ggPreavvisoScadenzaPassword")) {
                login.setggPreavvisoScadenzaPassword(reader.nextInt());
            } else if (name.equals("amministratoreUno")) {
                login.setIsAmministratoreUno(reader.nextBoolean());
            } else if (name.equals("aziende")) {
                // The "aziende" array is parsed recursively, and each company is built through the
                // same installation.
                login.setAziende(readInstallationAzieArray(reader,inst));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return login;
    }

    // json2object
    public static List readInstallationAzieArray(JsonReader reader, MSxInstallation inst) throws IOException {

        List lista = new ArrayList<MSxInstallation.Azienda>();

        reader.beginArray();
        while (reader.hasNext()) {
            lista.add(readInstallationAzie(reader,inst));
        }
        reader.endArray();
        return lista;
    }

    // json2object
    public static MSxInstallation.Azienda readInstallationAzie(JsonReader reader, MSxInstallation inst) throws IOException {

        // Missing keys leave the company fields as createAzienda set them; "app" holds the nested
        // array of apps.
        MSxInstallation.Azienda azie = inst.createAzienda();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("nome")) {
                azie.setNome( reader.nextString());
            } else if (name.equals("ragioneSociale")) {
                azie.setRagioneSociale( reader.nextString());
            } else if (name.equals("dataIniziale")) {
                azie.setDataIniziale( reader.nextString());
            } else if (name.equals("dataFinale")) {
                azie.setDataFinale(reader.nextString());
            } else if (name.equals("data")) {
                azie.setData(reader.nextString());
            } else if (name.equals("isSelezionato")) {
                azie.setSelected(reader.nextBoolean());
            } else if (name.equals("app")) {
                // The apps array hangs under the key "app", singular, which
                // writeAziendeInstallation also uses.
                azie.setApps(readInstallationAppArray(reader,inst));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return azie;
    }

    // json2object
    public static List readInstallationAppArray(JsonReader reader, MSxInstallation inst) throws IOException {

        List lista = new ArrayList<MSxInstallation.App>();

        reader.beginArray();
        while (reader.hasNext()) {
            lista.add(readInstallationApp(reader,inst));
        }
        reader.endArray();
        return lista;
    }

    // json2object
    public static MSxInstallation.App readInstallationApp(JsonReader reader,MSxInstallation inst) throws IOException {

        // Built through inst.createApp. The JSON key "chk" maps to setChkApp, and
        // writeAppInstallation writes it back under "chk" from getChkApp.
        MSxInstallation.App app = inst.createApp();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("nome")) {
                app.setNome( reader.nextString());
            } else if (name.equals("codice")) {
                app.setCodice( reader.nextString());
            } else if (name.equals("chk")) {
                app.setChkApp( reader.nextString());
            } else if (name.equals("versione")) {
                app.setVersione( reader.nextString());
            } else if (name.equals("isSelezionato")) {
                app.setSelected(reader.nextBoolean());
            } else if (name.equals("isBloccata")) {
                app.setBloccata(reader.nextBoolean());
            } else if (name.equals("motivoBlocco")) {
                app.setMotivoBlocco(reader.nextString());
            } else if (name.equals("isBloccoRemoto")) {
                app.setBloccoRemoto(reader.nextBoolean());
            } else if (name.equals("dataControlloRemoto")) {
                app.setDataControlloRemoto(reader.nextString());
            } else if (name.equals("dataScadenza")) {
                app.setDataScadenza(reader.nextString());
            } else if (name.equals("livelloLicenza")) {
                app.setLivelloLicenza(reader.nextInt());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return app;
    }

    // object2json
    public static void writeInstallationArray(JsonWriter writer, List instal) throws IOException {
        writer.beginArray();
        // The list is untyped; each element is cast to MSxInstallation in writeInstallation, so
        // any other element type throws ClassCastException partway through the output.
        for (int i = 0; i < instal.size(); i++) {
            writeInstallation(writer, instal.get(i));
        }
        writer.endArray();
    }

    // object2json
    public static void writeInstallation(JsonWriter writer, Object instal) throws IOException {
        MSxInstallation inst=(MSxInstallation)instal;
        writer.beginObject();
        // Every key written here must match a key tested in readInstallation, or the value is
        // skipped on the next load. Write order does not matter to the reader.
        writer.name("isLive").value(inst.isLive);
        writer.name("dominio").value( inst.dominio);
        writer.name("indirizzo").value( inst.indirizzo);
        writer.name("porta").value( inst.porta);
        writer.name("indirizzoMxServer").value( inst.indirizzoMxServer);
        writer.name("portaMxServer").value( inst.portaMxServer);
        writer.name("isSicuro").value( inst.isSicuro);
        writer.name("useAlias").value(inst.useAlias);
        writer.name("isSicuroAlias").value( inst.isSicuroAlias);
        writer.name("indirizzoAlias").value( inst.indirizzoAlias);
        writer.name("portaAlias").value( inst.portaAlias);
        writer.name("pxpver").value( inst.pxpver);
        writer.name("idinst").value( inst.idinst);
        writer.name("scadsap").value( inst.scadsap);//data scadenza installazione
        writer.name("isBloccata").value(inst.isBloccata());
        writer.name("motivoBlocco").value(inst.getMotivoBlocco());
        writer.name("isBloccoRemoto").value(inst.isBloccoRemoto());
        writer.name("isSelezionato").value( inst.isSelezionato);
        // The name is written first and the array is emitted next as its value.
        // writeLoginInstallationArray must write exactly one value for the object to stay well
        // formed.
        writer.name("login");
        writeLoginInstallationArray(writer,inst.getLogins());
        writer.endObject();
    }

    // object2json
    public static void writeLoginInstallationArray(JsonWriter writer, List instal) throws IOException {
        writer.beginArray();
        for (int i = 0; i < instal.size(); i++) {
            writeLoginInstallation(writer, instal.get(i));
        }
        writer.endArray();
    }

    // object2json
    public static void writeLoginInstallation(JsonWriter writer, Object lgin) throws IOException {
        // The cast fails with ClassCastException for anything that is not an
        // MSxInstallation.Login.
        MSxInstallation.Login inst=(MSxInstallation.Login)lgin;
        writer.beginObject();
        writer.name("utente").value( inst.getUtentePass());
        writer.name("idutente").value(inst.getIdUtentePass());
        // When GlobalSettings.savePassword is false, both passwords are written as empty strings.
        // The key is still present, so a later read sets the login's password to "" rather than
        // leaving the default.
        if(GlobalSettings.savePassword) {
            writer.name("password").value( inst.getPasswordPass());
        }else {
            writer.name("password").value( "");
        }
        writer.name("utenteSO").value( inst.getUtenteSO());
        if(GlobalSettings.savePassword) {
            writer.name("passwordSO").value( inst.getPasswordSO());
        }else {
            writer.name("passwordSO").value( "");
        }
        writer.name("hostHTTP").value( inst.getHostHTTP());
        writer.name("authenticationHTTP").value( inst.getAuthenticationHTTP());
        writer.name("cookieHTTP").value( inst.getCookieHTTP());
        writer.name("idsess").value( inst.getIdSess());
        writer.name("isSelezionato").value( inst.isSelezionato());
        writer.name("dataUltimaModificaPassword").value( inst.getDataUltimaModificaPassword());
        writer.name("dataScadenzaPasswordFissa").value( inst.getDataScadenzaPasswordFissa());
        // The two day-count values are written in a different order from the one
        // readInstallationLogin tests them in; this is harmless because the reader matches by
        // name.
        writer.name("ggPreavvisoScadenzaPassword").value(inst.getggPreavvisoScadenzaPassword());
        writer.name("ggScadenzaPassworddaUltimaModifica").value( inst.getggScadenzaPassworddaUltimaModifica());
        writer.name("amministratoreUno").value( inst.isAmministratoreUno());
        writer.name("aziende");
        // The companies array follows the "aziende" name as its value, and each company carries
        // its own nested "app" array.
        writeAziendeInstallationArray(writer,inst.getAziende());
        writer.endObject();
    }

    // object2json
    public static void writeAziendeInstallationArray(JsonWriter writer, List inst) throws IOException {
        writer.beginArray();
        for (int i = 0; i < inst.size(); i++) {
            writeAziendeInstallation(writer, inst.get(i));
        }
        writer.endArray();
    }

    // object2json
    public static void writeAziendeInstallation(JsonWriter writer, Object azie) throws IOException {
        // The cast requires MSxInstallation.Azienda elements; the list comes from getAziende on
        // the login.
        MSxInstallation.Azienda inst=(MSxInstallation.Azienda)azie;
        writer.beginObject();
        writer.name("nome").value( inst.getNome());
        writer.name("ragioneSociale").value( inst.getRagioneSociale());
        writer.name("dataIniziale").value( inst.getDataIniziale());
        writer.name("dataFinale").value( inst.getDataFinale());
        writer.name("data").value( inst.getData());
        writer.name("isSelezionato").value( inst.isSelected());
        writer.name("app");
        writeAppInstallationArray(writer,inst.getApps());
        writer.endObject();
    }

    // object2json
    public static void writeAppInstallationArray(JsonWriter writer, List app) throws IOException {
        writer.beginArray();
        for (int i = 0; i < app.size(); i++) {
            writeAppInstallation(writer, app.get(i));
        }
        writer.endArray();
    }

    // object2json
    public static void writeAppInstallation(JsonWriter writer, Object ap) throws IOException {
        MSxInstallation.App inst=(MSxInstallation.App)ap;
        writer.beginObject();
        writer.name("nome").value( inst.getNome());
        writer.name("codice").value( inst.getCodice());
        writer.name("chk").value( inst.getChkApp());
        writer.name("versione").value( inst.getVersione());
        // Every field that readInstallationApp accepts is written here, so a write followed by a
        // read keeps all app data.
        writer.name("dataScadenza").value( inst.getDataScadenza());
        writer.name("livelloLicenza").value( inst.getLivelloLicenza());
        writer.name("isBloccata").value( inst.isBloccata());
        writer.name("motivoBlocco").value( inst.getMotivoBlocco());
        writer.name("isBloccoRemoto").value( inst.isBloccoRemoto());
        writer.name("dataControlloRemoto").value( inst.getDataControlloRemoto());
        writer.name("isSelezionato").value( inst.isSelected());
        writer.endObject();
    }

    public static String getNomeSprixFromFileSign(String nomeFile) throws Exception {
        // The mapping file is read again on every call. A name with no entry returns "", the same
        // value as an entry whose sprix name was empty.
        HashMap<String,String> mlistaNomi=readJsonSignNome();
        String nSprix="";
        if(mlistaNomi.containsKey(nomeFile)){
            nSprix=mlistaNomi.get(nomeFile);
        }
        return nSprix;
    }

    public static String getNomeFileSignFromNomeSprix(String nomeSprix) throws Exception {
        HashMap<String,String> mlistaNomi=readJsonSignNome();
        String nFile="";
        // Linear scan over values, returning the key of the first match. HashMap iteration order
        // is unspecified, so when two files map to the same sprix name, either key may come back.
        // Removing entries changes only this freshly read map, which is never written back.
        Iterator<Map.Entry<String,String>> myVeryOwnIterator = mlistaNomi.entrySet().iterator();
        while(myVeryOwnIterator.hasNext()) {
            Map.Entry<String,String> pair = myVeryOwnIterator.next();
            if(pair.getValue().compareTo(nomeSprix)==0){
                nFile=pair.getKey();
                break;
            }
            myVeryOwnIterator.remove();
        }
        return nFile;
    }

    public static void deleteNomeSprixFromFileSign(String pathFile) throws Exception {
        // Keeps the part after the last separator and strips ".jpg". For example,
        // "dir/firma/abc.jpg" gives "abc". Without a separator, lastIndexOf returns -1, so the
        // whole string is used. replace removes every ".jpg" occurrence, not just a trailing one.
        String nomeFile = pathFile.substring(pathFile.lastIndexOf(File.separator)+1).replace(".jpg","");
        HashMap<String,String> mlistaNomi=readJsonSignNome();
        // The file is rewritten only if the key existed. If it was the last entry, the empty map
        // makes writeJsonSignNome delete the file.
        if(mlistaNomi.containsKey(nomeFile)){
            mlistaNomi.remove(nomeFile);
            writeJsonSignNome(mlistaNomi);
        }
    }

    public static HashMap<String,String> readJsonSignNome() throws Exception {
        // The path depends on the current app's signature-documents directory from MSxChannel, so
        // each app keeps its own mapping file, and this and writeJsonSignNome must build the same
        // path.
        String path = MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath()+File.separator+"signnomesprix.json";
        HashMap<String,String> mlistaNomi=new HashMap<String,String>();
        boolean existFile=(new File(path)).exists();
        if (existFile==true) {
            FileInputStream in = new FileInputStream(path);
            InputStreamReader lettore= new InputStreamReader(in, "UTF-8");
            JsonReader reader = new JsonReader(lettore);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("nomifile")) {// lista nomi file - sprix
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // An entry with a missing or empty "nomeFile" is dropped. A missing
                            // "nomeSprix" is stored as "". For a repeated "nomeFile", the later
                            // entry overwrites the earlier one.
                            String nomeF="";
                            String nomeS="";
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name2 = reader.nextName();
                                if (name2.equals("nomeFile")) {
                                    nomeF= reader.nextString();
                                } else if (name2.equals("nomeSprix")) {
                                    nomeS= reader.nextString();
                                }
                            }
                            reader.endObject();
                            if(nomeF.compareTo("")!=0){
                                mlistaNomi.put(nomeF,nomeS);
                            }
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (Exception ex) {
                throw ex;
            } finally {
                reader.close();
            }
        }
        return mlistaNomi;
    }

    public static void writeJsonSignNome(HashMap<String,String> listaNomi) throws Exception {
        String path = MSxChannel.getInstance().getCurrentAppDocumentiFirmaDirPath()+File.separator+"signnomesprix.json";
        // An empty map deletes the file instead of writing an empty array; readJsonSignNome then
        // returns an empty map either way.
        if(listaNomi.size()>0) {
            // FileOutputStream truncates any existing file, so the whole map replaces the previous
            // content on every write.
            OutputStream out = new FileOutputStream(path);
            OutputStreamWriter outSW = new OutputStreamWriter(out, "UTF-8");
            JsonWriter writer = new JsonWriter(outSW);
            try {
            writer.beginObject();
            writer.name("nomifile");
            writer.beginArray();
            Iterator<String> myVeryOwnIterator = listaNomi.keySet().iterator();
            while (myVeryOwnIterator.hasNext()) {
                String key = myVeryOwnIterator.next();
                String value = listaNomi.get(key);
                writer.beginObject();
                writer.name("nomeFile").value(key);
                writer.name("nomeSprix").value(value);
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
            // Closing the JsonWriter also closes outSW and the file stream; the finally closes
            // outSW again so the file is released even when writing throws.
            writer.close();
            } finally {
                outSW.close();
            }
        } else {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    public static void writeSignNomeSprix(String nomeSprix,String nomeFile) throws Exception {
        HashMap<String,String> mlistaNomi=readJsonSignNome();
        // An existing mapping for nomeFile is never overwritten, and the file is not rewritten in
        // that case. Note the parameter order: the sprix name comes first but is stored as the
        // value.
        if(!mlistaNomi.containsKey(nomeFile)){
            mlistaNomi.put(nomeFile,nomeSprix);
            writeJsonSignNome(mlistaNomi);
        }
    }

    //messaggio in json

    public static void writeSyserrMessage(JsonWriter writer, String title, String testo, String detail, Boolean toShow) throws IOException {
        writer.beginObject();
        // "title" and "detail" are left out when null, while "msg" is always written. toShow is
        // unboxed, so it must not be null.
        if (title!=null)
            writer.name("title").value( title);
        writer.name("msg").value( testo);
        if(detail!=null)
            writer.name("detail").value( detail);
        writer.name("toShow").value( toShow.booleanValue());
        writer.endObject();
    }

    // syserr del mobile: il testo
    public static String readSyserrMessage(JsonReader reader) throws IOException {
        // Consumes the whole message object and returns "" when "msg" is absent.
        // readSyserrMessage, readSyserrDetail and readSyserrToShow each consume the same object in
        // full, so reading more than one field needs a separate reader over the message for each
        // call.
        String err ="";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("msg")) {
                err = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return err;
    }

    // syserr del mobile: il dettaglio
    public static String readSyserrDetail(JsonReader reader) throws IOException {
        // Same pattern as readSyserrMessage but keeps "detail"; a message written with a null
        // detail has no such key, so "" is returned.
        String err ="";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("detail")) {
                err = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return err;
    }

    // syserr del mobile: se il messaggio va mostrato
    public static Boolean readSyserrToShow(JsonReader reader) throws IOException {
        // Defaults to true, so a message without a "toShow" key is treated as one to display.
        Boolean toShow = true;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("toShow")) {
                toShow = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return  toShow;
    }
}
