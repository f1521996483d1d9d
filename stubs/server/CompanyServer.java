/*
 * Stand-in for the company server that PassMobile talks to (MSxChannel, MSxRequest, MSxResponse).
 * The real server can't be had; this is a small replacement, written from the client's code, that
 * runs on this machine only (loopback) and serves the data it keeps in files (data/, see
 * README.md beside this file). It grants no licence: it never sends an "info" block, and every
 * app it lists is blocked with a reason saying so.
 *
 * Start (one source file, no build, JDK 17):
 *   java stubs/server/CompanyServer.java <port> <public key .der> [<data dir> [<store dir>]]
 * Port 0 takes a free port; the first line printed is "PORT <n>". The public key is the X.509 half
 * of the key the build makes (target/keys/public.der); a request whose Signature header doesn't
 * verify with it is refused. What the app sends (records, signed documents, GPS positions) goes
 * to the store dir (default stubs/server/store), never into data/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompanyServer {

    static final String CONTEXT = "/passmobile/spx";
    static final String COOKIE = "PMSESSION";
    static final String NO_LICENCE = "Questo server sostitutivo non concede licenze";
    /** Base64 chunks of whole 3-byte groups, so the client can decode each chunk on its own. */
    static final int CHUNK = 3 * 16 * 1024;

    final PublicKey publicKey;
    final Path data;
    final Path store;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();

    /** A command the server refuses: nerr 1 with the message in serr. */
    static class CommandError extends RuntimeException {
        CommandError(String message) {
            super(message);
        }
    }

    static class Session {
        String user;
        String company;
        String date;
        /** DataInizioSinc given to this session per archive: the stamp of what it writes. */
        final Map<String, String> syncStart = new ConcurrentHashMap<>();
    }

    CompanyServer(PublicKey publicKey, Path data, Path store) {
        this.publicKey = publicKey;
        this.data = data;
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java CompanyServer.java <port> <public key .der> [<data dir> [<store dir>]]");
            System.exit(2);
        }
        byte[] der = Files.readAllBytes(Path.of(args[1]));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        Path data = Path.of(args.length > 2 ? args[2] : "stubs/server/data");
        Path store = Path.of(args.length > 3 ? args[3] : "stubs/server/store");
        CompanyServer server = new CompanyServer(key, data, store);

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext(CONTEXT, server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("PORT " + http.getAddress().getPort());
        System.out.flush();
    }

    // ---------------------------------------------------------------- transport

    void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                reply(ex, 405, "text/plain; charset=utf-8", "Solo POST".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String auth = header(ex, "Authorization");
            if (!verifySignature(auth, header(ex, "Date"), header(ex, "Host"), header(ex, "User-Agent"), header(ex, "Signature"))) {
                refuse(ex, "Firma della richiesta non valida");
                return;
            }
            String user = checkCredentials(auth);
            if (user == null) {
                refuse(ex, "Utente o password errati");
                return;
            }
            Session session = session(ex, user);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            Map<String, Object> out = new LinkedHashMap<>();
            try {
                Map<String, Object> req = Json.object(Json.parse(body));
                Map<String, Object> payload = new LinkedHashMap<>();
                command(session, str(req, "cmd"), req, payload);
                out.put("nerr", 0);
                out.putAll(payload);
            } catch (CommandError e) {
                out.put("nerr", 1);
                out.put("serr", e.getMessage());
            } catch (Exception e) {
                out.put("nerr", 2);
                out.put("serr", String.valueOf(e));
            }
            byte[] json = Json.write(out).getBytes(StandardCharsets.UTF_8);
            String acceptEncoding = header(ex, "Accept-Encoding");
            if (acceptEncoding.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(json);
                }
                json = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            reply(ex, 200, "application/json; charset=utf-8", json);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** 401 with the message in the form the client shows (MSxResponse reads errore/message). */
    static void refuse(HttpExchange ex, String message) throws IOException {
        String xml = "<errore><message>" + message + "</message></errore>";
        reply(ex, 401, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The client signs "auth date host userAgent" (MSxChannel._postUrl) and sends it Base64. */
    boolean verifySignature(String auth, String date, String host, String userAgent, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update((auth + " " + date + " " + host + " " + userAgent).getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "Brileria b64(user:pw) b64(userSO:pwSO)", or "Brileria b64(user:pw) Dominio=<d>". Returns the
     * user when both the app user and, without a domain, the system user match users.properties.
     */
    String checkCredentials(String auth) throws IOException {
        String[] parts = auth.split(" ");
        if (parts.length != 3 || !parts[0].equals("Brileria")) {
            return null;
        }
        Properties users = properties(data.resolve("users.properties"));
        String[] pass = decodePair(parts[1]);
        if (pass == null || !pass[1].equals(users.getProperty(pass[0]))) {
            return null;
        }
        if (!parts[2].startsWith("Dominio=")) {
            String[] os = decodePair(parts[2]);
            if (os == null || !os[1].equals(users.getProperty("os." + os[0]))) {
                return null;
            }
        }
        return pass[0];
    }

    static String[] decodePair(String b64) {
        try {
            String s = new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
            int colon = s.indexOf(':');
            return colon < 0 ? null : new String[] {s.substring(0, colon), s.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The session named by the request's cookie, or a new one announced with Set-Cookie. */
    Session session(HttpExchange ex, String user) {
        String cookies = header(ex, "Cookie");
        for (String c : cookies.split(";")) {
            c = c.trim();
            if (c.startsWith(COOKIE + "=")) {
                Session s = sessions.get(c.substring(COOKIE.length() + 1));
                if (s != null && s.user.equals(user)) {
                    return s;
                }
            }
        }
        String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        Session s = new Session();
        s.user = user;
        sessions.put(id, s);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=" + CONTEXT + "; HttpOnly");
        return s;
    }

    // ---------------------------------------------------------------- commands

    void command(Session s, String cmd, Map<String, Object> req, Map<String, Object> out) throws Exception {
        switch (cmd) {
            case "ApriAzienda":
                openCompany(s, str(req, "SiglaAzienda"), str(req, "Data"));
                break;
            case "ChiudiAzienda":
                s.company = null;
                break;
            case "stop":
                sessions.values().remove(s);
                break;
            case "GetListaAziende":
                listCompanies(out);
                break;
            case "GetListaAppSprixMobile":
                listApps(company(s, req), out);
                break;
            case "TestAggiornamentoApp":
                out.put("Aggiornamento", !appInfo(company(s, req), str(req, "CodiceApp")).getProperty("ChkApp", "").equals(str(req, "ChkApp")));
                break;
            case "GetAppSprixMobile":
                sendApp(company(s, req), str(req, "CodiceApp"), out);
                break;
            case "GetFile":
                sendFiles(company(s, req), req, out);
                break;
            case "SendFileSign":
                storeSignedDocument(s, company(s, req), req, out);
                break;
            case "SendGPSData":
                storeGps(s, company(s, req), req);
                break;
            case "GetVarGenerali":
                generalVariables(s, company(s, req), out);
                break;
            case "EseguiEticCollageRemoto":
                runRemoteLabel(company(s, req), req, out);
                break;
            case "InizioSincArchivio":
            case "FineSincArchivio":
            case "GetArchivio":
            case "GetKeyArchivio":
            case "GetCampiArchivio":
            case "TestSincRecArchivio":
            case "PutKeyArchivio":
            case "NewKeyArchivio":
            case "AutoKeyArchivio":
            case "DelKeyArchivio":
                String company = company(s, req);
                synchronized (this) {
                    Archive a = new Archive(this, company, str(req, "CodiceArch"));
                    a.command(s, cmd, req, out);
                }
                break;
            default:
                throw new CommandError("Comando non gestito: " + cmd);
        }
    }

    void openCompany(Session s, String sigla, String date) {
        if (!Files.isDirectory(companyDir(sigla))) {
            throw new CommandError("Azienda inesistente: " + sigla);
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
            f.setLenient(false);
            f.parse(date);
        } catch (Exception e) {
            throw new CommandError("Data non valida: " + date);
        }
        s.company = sigla;
        s.date = date;
    }

    /** The company the session opened, or the one the request names (then opened for it). */
    String company(Session s, Map<String, Object> req) {
        if (req.get("SiglaAzienda") != null) {
            openCompany(s, str(req, "SiglaAzienda"), str(req, "Data"));
        }
        if (s.company == null) {
            throw new CommandError("Nessuna azienda aperta");
        }
        return s.company;
    }

    Path companyDir(String sigla) {
        if (sigla.isEmpty() || sigla.contains("/") || sigla.contains("\\") || sigla.startsWith(".")) {
            return data.resolve("companies").resolve("-");
        }
        return data.resolve("companies").resolve(sigla);
    }

    void listCompanies(Map<String, Object> out) throws IOException {
        List<Object> list = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(data.resolve("companies"))) {
            for (Path d : (Iterable<Path>) dirs.sorted()::iterator) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("SiglaAzienda", d.getFileName().toString());
                c.put("NomeAzienda", properties(d.resolve("company.properties")).getProperty("Nome", ""));
                list.add(c);
            }
        }
        out.put("ListaAziende", list);
    }

    void listApps(String company, Map<String, Object> out) throws IOException {
        List<Object> list = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(companyDir(company).resolve("apps"))) {
            for (Path d : (Iterable<Path>) dirs.sorted()::iterator) {
                Properties id = ini(d.resolve("app.info")).getOrDefault("ID", new Properties());
                Map<String, Object> app = new LinkedHashMap<>();
                app.put("CodiceApp", completeCode(id, d));
                app.put("NomeApp", id.getProperty("Nome", ""));
                app.put("ChkAppMobile", id.getProperty("ChkApp", ""));
                app.put("VersioneApp", id.getProperty("Versione", ""));
                // No licence: an expiry long past, the lowest level, and blocked.
                app.put("DataScadenza", "19700101");
                app.put("LivelloLicenza", 0);
                app.put("Bloccata", true);
                app.put("MotivoBlocco", NO_LICENCE);
                list.add(app);
            }
        }
        out.put("ListaApp", list);
    }

    /** An app's code as the client makes it from app.info: the producer, six digits, then the code. */
    static String completeCode(Properties id, Path dir) {
        String producer = id.getProperty("ProduttoreDiCreazione", "");
        return "0".repeat(Math.max(0, 6 - producer.length())) + producer + id.getProperty("CodiceDiCreazione", dir.getFileName().toString());
    }

    /** The folder of the app listed under {@code code}. */
    Path appDir(String company, String code) throws IOException {
        try (Stream<Path> dirs = Files.list(companyDir(company).resolve("apps"))) {
            for (Path d : (Iterable<Path>) dirs::iterator) {
                if (completeCode(ini(d.resolve("app.info")).getOrDefault("ID", new Properties()), d).equals(code)) {
                    return d;
                }
            }
        }
        throw new CommandError("App inesistente: " + code);
    }

    /** The [ID] section of the app's app.info. */
    Properties appInfo(String company, String code) throws IOException {
        return ini(appDir(company, code).resolve("app.info")).getOrDefault("ID", new Properties());
    }

    /** The app's folder zipped flat (app.info, .marc files, modules), sent as Base64 chunks. */
    void sendApp(String company, String code, Map<String, Object> out) throws IOException {
        Path dir = appDir(company, code);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip); Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                if (Files.isRegularFile(f)) {
                    zos.putNextEntry(new ZipEntry(f.getFileName().toString()));
                    zos.write(Files.readAllBytes(f));
                    zos.closeEntry();
                }
            }
        }
        out.put("NomeFile", code.toLowerCase() + ".zip");
        out.put("Contenuto", chunks(zip.toByteArray()));
    }

    /**
     * ElencoFile[{Id, Percorso, Esiste, Chk, Len}]: each path, taken after the company's folder
     * as the client does, names a file under the company's files/. A file the client has with the
     * same checksum is not sent again; one the server lacks comes back with Esiste false.
     */
    void sendFiles(String company, Map<String, Object> req, Map<String, Object> out) throws IOException {
        Object list = req.get("ElencoFile");
        if (list instanceof String) {
            list = Json.parse((String) list);
        }
        Path base = companyDir(company).resolve("files").toAbsolutePath().normalize();
        List<Object> result = new ArrayList<>();
        for (Object o : Json.list(list)) {
            Map<String, Object> item = Json.object(o);
            String[] segments = str(item, "Percorso").split(str(item, "Percorso").contains("/") ? "/" : "\\\\");
            int from = 0;
            for (int i = segments.length - 1; i >= 0; i--) {
                if (segments[i].equalsIgnoreCase(company)) {
                    from = i + 1;
                    break;
                }
            }
            Path file = base;
            for (int i = from; i < segments.length; i++) {
                if (!segments[i].isEmpty()) {
                    file = file.resolve(segments[i]);
                }
            }
            file = file.normalize();
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("Id", str(item, "Id"));
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                r.put("Esiste", false);
            } else {
                byte[] bytes = Files.readAllBytes(file);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                String chk = Long.toHexString(crc.getValue());
                r.put("Esiste", true);
                r.put("Chk", chk);
                r.put("Len", String.valueOf(bytes.length));
                if (!(Boolean.TRUE.equals(item.get("Esiste")) && chk.equals(str(item, "Chk")))) {
                    r.put("Contenuto", chunks(bytes));
                }
            }
            result.add(r);
        }
        out.put("ElencoFile", result);
    }

    /** Keeps the signature image and the signed PDF, with what the client says of them. */
    void storeSignedDocument(Session s, String company, Map<String, Object> req, Map<String, Object> out) throws IOException {
        Path dir = store.resolve(company).resolve("firme");
        Files.createDirectories(dir);
        String name = stamp() + "_" + str(req, "NomeDocumento").replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(dir.resolve(name + ".jpg"), Base64.getMimeDecoder().decode(str(req, "DocumentoByte64Firma")));
        Files.write(dir.resolve(name + ".pdf"), Base64.getMimeDecoder().decode(str(req, "DocumentoByte64Doc")));
        Map<String, Object> info = new LinkedHashMap<>(req);
        info.remove("DocumentoByte64Firma");
        info.remove("DocumentoByte64Doc");
        info.remove("Client");
        info.put("Utente", s.user);
        Files.writeString(dir.resolve(name + ".json"), Json.write(info));
        out.put("Errore", "");
    }

    /** One JSON line per position, in the company's gps.jsonl. */
    void storeGps(Session s, String company, Map<String, Object> req) throws IOException {
        Map<String, Object> line = new LinkedHashMap<>();
        for (String k : new String[] {"DataInvio", "OraInvio", "Utente", "IdUtente", "Latitudine", "Longitudine", "Indirizzo", "Localita", "NomeApp", "CodiceApp"}) {
            line.put(k, req.getOrDefault(k, ""));
        }
        line.put("UtenteSessione", s.user);
        Path file = store.resolve(company).resolve("gps.jsonl");
        Files.createDirectories(file.getParent());
        Files.writeString(file, Json.write(line) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * What the app reads of the company's general variables (MxRuntime: gen.az, gen.login): the
     * company's name and cart setting from company.properties, the user and its number.
     */
    void generalVariables(Session s, String company, Map<String, Object> out) throws IOException {
        Properties p = properties(companyDir(company).resolve("company.properties"));
        Map<String, Object> az = new LinkedHashMap<>();
        az.put("sigla", company);
        az.put("ragsoc", p.getProperty("Nome", ""));
        az.put("lcart", Long.parseLong(p.getProperty("LCart", "0")));
        List<String> users = new ArrayList<>();
        for (String name : properties(data.resolve("users.properties")).stringPropertyNames()) {
            if (!name.startsWith("os.")) {
                users.add(name);
            }
        }
        java.util.Collections.sort(users);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", users.indexOf(s.user) + 1);
        user.put("nutente", users.indexOf(s.user) + 1);
        user.put("nome", s.user);
        user.put("dataultimamodificapassword", "");
        user.put("datascadenzapasswordfissa", "");
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("amministratore", false);
        login.put("utente", user);
        Map<String, Object> gen = new LinkedHashMap<>();
        gen.put("az", az);
        gen.put("login", login);
        out.put("gen", gen);
    }

    /**
     * SRVCALL's server side. A collage is collages/<NomeCollage>.ini in the company's folder; each
     * section is a label working on an archive of the company, with DatiInput as its variables:
     *   Archivio=CLIE, Chiave=<input>   the record with that key: its fields (and Stampa=1: the
     *                                   record printed, a PDF file, as SCHEDA)
     *   Archivio=ORDI, Somma=<field>, Filtro=<field>, Valore=<input>
     *                                   total and count of the records whose Filtro field holds
     *                                   the input's value (all records without Filtro)
     * DatiOutput always holds ESITO: "OK" or what went wrong.
     */
    void runRemoteLabel(String company, Map<String, Object> req, Map<String, Object> out) throws IOException {
        String collage = str(req, "NomeCollage");
        Path file = companyDir(company).resolve("collages").resolve(collage.replaceAll("[^A-Za-z0-9_]", "_") + ".ini");
        if (!Files.isRegularFile(file)) {
            throw new CommandError("Collage inesistente sul server: " + collage);
        }
        Properties label = ini(file).get(str(req, "NomeEtichetta").toUpperCase());
        if (label == null) {
            throw new CommandError("Etichetta inesistente nel collage " + collage + ": " + str(req, "NomeEtichetta"));
        }
        Map<String, Object> in = req.get("DatiInput") instanceof Map ? Json.object(req.get("DatiInput")) : new LinkedHashMap<>();
        Map<String, Object> result = new LinkedHashMap<>();
        synchronized (this) {
            Archive a = new Archive(this, company, label.getProperty("Archivio", ""));
            if (label.getProperty("Somma") != null) {
                String filter = label.getProperty("Filtro", "");
                String value = str(in, label.getProperty("Valore", ""));
                double total = 0;
                int count = 0;
                for (Map<String, Object> r : a.records) {
                    Map<String, Object> fields = Json.object(r.get("Campi"));
                    if (filter.isEmpty() || str(fields, filter).equals(value)) {
                        Object v = fields.get(label.getProperty("Somma"));
                        total += v instanceof Number ? ((Number) v).doubleValue() : 0;
                        count++;
                    }
                }
                result.put("TOTALE", total);
                result.put("NUMERO", count);
                result.put("ESITO", "OK");
            } else {
                Map<String, Object> r = a.find(str(in, label.getProperty("Chiave", "")));
                if (r == null) {
                    result.put("ESITO", "Record inesistente: " + str(in, label.getProperty("Chiave", "")));
                } else {
                    result.putAll(Json.object(r.get("Campi")));
                    if (label.getProperty("Stampa", "0").equals("1")) {
                        Map<String, Object> pdf = new LinkedHashMap<>();
                        pdf.put("NomeFile", "scheda_" + r.get("Chiave") + ".pdf");
                        pdf.put("Contenuto", chunks(a.print(r)));
                        result.put("SCHEDA", pdf);
                    }
                    result.put("ESITO", "OK");
                }
            }
        }
        out.put("DatiOutput", result);
    }

    /**
     * One archive of a company, in the stand-in engine's record shape ({"Chiave","Campi"}). The
     * shipped records are data/companies/<company>/archives/<ARC>.json ({"ElencoRecord":[...]});
     * once the app changes them the archive lives in the store, with each record's DataMod
     * (yyyyMMddHHmmss) and the deletions ("Cancellati") that later syncs hand on.
     */
    static class Archive {
        final CompanyServer server;
        final String code;
        final Path saved;
        final List<Map<String, Object>> records = new ArrayList<>();
        final List<Map<String, Object>> deleted = new ArrayList<>();
        String keyColumn = "";
        boolean numericKey;

        Archive(CompanyServer server, String company, String code) throws IOException {
            this.server = server;
            this.code = code.toUpperCase();
            if (!this.code.matches("[A-Z0-9_]+")) {
                throw new CommandError("Archivio non valido: " + code);
            }
            Path source = server.companyDir(company).resolve("archives").resolve(this.code + ".json");
            saved = server.store.resolve(company).resolve("archives").resolve(this.code + ".json");
            Path file = Files.isRegularFile(saved) ? saved : source;
            if (!Files.isRegularFile(file)) {
                throw new CommandError("Archivio inesistente: " + code);
            }
            Map<String, Object> content = Json.object(Json.parse(Files.readString(file)));
            for (Object r : Json.list(content.get("ElencoRecord"))) {
                records.add(Json.object(r));
            }
            for (Object r : Json.list(content.get("Cancellati"))) {
                deleted.add(Json.object(r));
            }
            // The key column, as the app's .marc gives it ([Tabella_1] Chiave, else the first field).
            try (Stream<Path> apps = Files.list(server.companyDir(company).resolve("apps"))) {
                for (Path app : (Iterable<Path>) apps.sorted()::iterator) {
                    Path marc = app.resolve(this.code.toLowerCase() + ".marc");
                    if (Files.isRegularFile(marc)) {
                        Map<String, Properties> ini = ini(marc);
                        Properties first = ini.getOrDefault("Tabella_1_Campo_1", new Properties());
                        keyColumn = ini.getOrDefault("Tabella_1", new Properties()).getProperty("Chiave", first.getProperty("NomeColonna", ""));
                        for (Properties field : ini.values()) {
                            if (keyColumn.equals(field.getProperty("NomeColonna"))) {
                                numericKey = "NUMERO".equals(field.getProperty("TipoColonna"));
                            }
                        }
                        break;
                    }
                }
            }
        }

        void save() throws IOException {
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("ElencoRecord", records);
            content.put("Cancellati", deleted);
            Files.createDirectories(saved.getParent());
            Files.writeString(saved, Json.write(content));
        }

        Map<String, Object> find(String key) {
            for (Map<String, Object> r : records) {
                if (str(r, "Chiave").equals(key)) {
                    return r;
                }
            }
            return null;
        }

        /** The record as the app takes it: Chiave and Campi (only the given fields, when any). */
        static Map<String, Object> shape(Map<String, Object> r, List<Object> onlyFields) {
            Map<String, Object> fields = new LinkedHashMap<>(Json.object(r.get("Campi")));
            if (!onlyFields.isEmpty()) {
                fields.keySet().retainAll(onlyFields);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("Chiave", r.get("Chiave"));
            out.put("Campi", fields);
            return out;
        }

        /** Keys come as strings or as objects holding Chiave. */
        static String keyOf(Object o) {
            return o instanceof Map ? str(Json.object(o), "Chiave") : String.valueOf(o);
        }

        static String dataMod(Map<String, Object> r) {
            String d = str(r, "DataMod");
            return d.isEmpty() ? "00000000000000" : d;
        }

        /** The next key after the highest one ending in digits, with its prefix and width. */
        String newKey() {
            String best = null;
            long bestNumber = 0;
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("(.*?)(\\d+)");
            for (Map<String, Object> r : records) {
                java.util.regex.Matcher m = p.matcher(str(r, "Chiave"));
                if (m.matches() && (best == null || Long.parseLong(m.group(2)) >= bestNumber)) {
                    best = str(r, "Chiave");
                    bestNumber = Long.parseLong(m.group(2));
                }
            }
            if (best == null) {
                return "1";
            }
            java.util.regex.Matcher m = p.matcher(best);
            m.matches();
            String number = String.valueOf(bestNumber + 1);
            while (number.length() < m.group(2).length()) {
                number = "0" + number;
            }
            return m.group(1) + number;
        }

        /** Stores a record the app sent under key, merging its fields over those kept. */
        Map<String, Object> put(String key, Map<String, Object> sent, String stamp) {
            Map<String, Object> r = find(key);
            if (r == null) {
                r = new LinkedHashMap<>();
                r.put("Chiave", key);
                r.put("Campi", new LinkedHashMap<String, Object>());
                records.add(r);
                deleted.removeIf(d -> str(d, "Chiave").equals(key));
            }
            Map<String, Object> fields = Json.object(r.get("Campi"));
            if (sent.get("Campi") instanceof Map) {
                fields.putAll(Json.object(sent.get("Campi")));
            }
            if (!keyColumn.isEmpty()) {
                fields.put(keyColumn, numericKey && key.matches("\\d+") ? (Object) Long.parseLong(key) : key);
            }
            r.put("DataMod", stamp);
            return r;
        }

        void command(Session s, String cmd, Map<String, Object> req, Map<String, Object> out) throws IOException {
            String stamp = s.syncStart.getOrDefault(code, stamp());
            List<Object> keys = Json.list(req.get("ElencoChiavi"));
            List<Object> done = new ArrayList<>();
            List<Object> errors = new ArrayList<>();
            List<Map<String, Object>> printed = new ArrayList<>();
            switch (cmd) {
                case "InizioSincArchivio":
                    startSync(s, str(req, "DataUltSinc"), keys, out);
                    return;
                case "FineSincArchivio":
                    s.syncStart.remove(code);
                    return;
                case "GetArchivio":
                    List<Object> all = new ArrayList<>();
                    for (Map<String, Object> r : records) {
                        all.add(shape(r, new ArrayList<>()));
                    }
                    out.put("ElencoRecord", all);
                    return;
                case "GetKeyArchivio":
                case "GetCampiArchivio":
                case "TestSincRecArchivio":
                    List<Object> fields = cmd.equals("GetCampiArchivio") ? Json.list(req.get("ElencoCampi")) : new ArrayList<>();
                    for (Object k : keys) {
                        Map<String, Object> r = find(keyOf(k));
                        if (r == null) {
                            errors.add(error(keyOf(k), "Record inesistente"));
                        } else {
                            done.add(cmd.equals("TestSincRecArchivio") ? Map.of("Chiave", keyOf(k)) : shape(r, fields));
                        }
                    }
                    break;
                case "PutKeyArchivio":
                    boolean insert = Boolean.TRUE.equals(req.get("Inserimento"));
                    for (Object k : keys) {
                        String key = keyOf(k);
                        if (insert && find(key) != null) {
                            errors.add(error(key, "Chiave gia' presente"));
                        } else {
                            printed.add(put(key, Json.object(k), stamp));
                            done.add(Map.of("Chiave", key));
                        }
                    }
                    break;
                case "NewKeyArchivio":
                case "AutoKeyArchivio":
                    for (Object k : keys) {
                        String key = newKey();
                        Map<String, Object> r = put(key, Json.object(k), stamp);
                        printed.add(r);
                        Map<String, Object> item = cmd.equals("AutoKeyArchivio") ? shape(r, new ArrayList<>()) : new LinkedHashMap<>();
                        item.put("Chiave", keyOf(k));
                        item.put("ChiaveNuova", key);
                        done.add(item);
                    }
                    break;
                case "DelKeyArchivio":
                    for (Object k : keys) {
                        String key = keyOf(k);
                        if (records.removeIf(r -> str(r, "Chiave").equals(key))) {
                            Map<String, Object> d = new LinkedHashMap<>();
                            d.put("Chiave", key);
                            d.put("DataMod", stamp);
                            deleted.add(d);
                        }
                        done.add(Map.of("Chiave", key));
                    }
                    break;
                default:
                    throw new CommandError("Comando non gestito: " + cmd);
            }
            if (cmd.endsWith("KeyArchivio") && !cmd.equals("GetKeyArchivio")) {
                save();
            }
            out.put("ElencoChiavi", done);
            out.put("ErroriChiavi", errors);
            if (Boolean.TRUE.equals(req.get("Stampa"))) {
                List<Object> prints = new ArrayList<>();
                for (Map<String, Object> r : printed) {
                    prints.add(Map.of("FileStampaPdf", chunks(print(r))));
                }
                out.put("ElencoStampe", prints);
                out.put("ErroriStampe", new ArrayList<>());
            }
        }

        static Map<String, Object> error(String key, String message) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("Errore", message);
            e.put("Chiave", key);
            return e;
        }

        /**
         * Compares the app's keys ({"Chiave","CreatoDa","OpLocale","DataMod"}) with the server's
         * records and what changed since DataUltSinc. The app gets what it lacks or what changed
         * here (AppIns, AppVar) unless it changed the record itself, and drops what was deleted
         * here (AppDel); the server takes what the app inserted, changed or deleted (PxpIns,
         * PxpVar, PxpDel).
         */
        void startSync(Session s, String lastSync, List<Object> keys, Map<String, Object> out) {
            String start = stamp();
            s.syncStart.put(code, start);
            List<Object> appIns = new ArrayList<>(), appVar = new ArrayList<>(), appDel = new ArrayList<>();
            List<Object> pxpIns = new ArrayList<>(), pxpVar = new ArrayList<>(), pxpDel = new ArrayList<>();
            java.util.Set<String> local = new java.util.HashSet<>();
            for (Object k : keys) {
                String key = keyOf(k);
                String op = k instanceof Map ? str(Json.object(k), "OpLocale") : "";
                local.add(key);
                Map<String, Object> r = find(key);
                if (op.equals("C")) {
                    pxpDel.add(key);
                } else if (r == null) {
                    boolean deletedHere = deleted.stream().anyMatch(d -> str(d, "Chiave").equals(key));
                    (op.equals("I") || (op.equals("M") && !deletedHere) ? pxpIns : appDel).add(key);
                } else if (op.equals("I") || op.equals("M")) {
                    pxpVar.add(key);
                } else if (dataMod(r).compareTo(lastSync) > 0) {
                    appVar.add(key);
                }
            }
            for (Map<String, Object> r : records) {
                if (!local.contains(str(r, "Chiave"))) {
                    appIns.add(str(r, "Chiave"));
                }
            }
            out.put("DataInizioSinc", start);
            out.put("AppIns", appIns);
            out.put("AppVar", appVar);
            out.put("AppDel", appDel);
            out.put("PxpIns", pxpIns);
            out.put("PxpVar", pxpVar);
            out.put("PxpDel", pxpDel);
        }

        /** The record on an A4 page: the archive, the key and each field on its own line. */
        byte[] print(Map<String, Object> r) {
            List<String> lines = new ArrayList<>();
            lines.add("Archivio " + code + " - " + r.get("Chiave"));
            lines.add("");
            for (Map.Entry<String, Object> f : Json.object(r.get("Campi")).entrySet()) {
                lines.add(f.getKey() + ": " + f.getValue());
            }
            return pdf(lines);
        }
    }

    /** A one-page PDF of text lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 16 TL\n");
        for (String line : lines) {
            StringBuilder esc = new StringBuilder();
            for (char c : line.toCharArray()) {
                esc.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c > 255 ? "?" : String.valueOf(c));
            }
            text.append('(').append(esc).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            pdf.append(String.format("%010d 00000 n \n", o));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- helpers

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static String stamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    static List<Object> chunks(byte[] bytes) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < bytes.length; i += CHUNK) {
            list.add(Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK))));
        }
        return list;
    }

    static Properties properties(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }

    /** An INI file as the client reads it (MSxIniReader): [section], key=value, ";" comments. */
    static Map<String, Properties> ini(Path file) throws IOException {
        Map<String, Properties> sections = new LinkedHashMap<>();
        Properties current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
            if (line.startsWith("[") && line.contains("]")) {
                current = new Properties();
                sections.put(line.substring(1, line.indexOf(']')), current);
            } else if (current != null && !line.startsWith(";") && line.contains("=")) {
                current.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        return sections;
    }

    // ---------------------------------------------------------------- JSON

    /** Plain JSON: objects are ordered maps, arrays lists, numbers Long or Double. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (p.i != p.s.length()) {
                throw new IllegalArgumentException("JSON: testo in eccesso alla posizione " + p.i);
            }
            return v;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object o) {
            if (!(o instanceof Map)) {
                throw new CommandError("Atteso un oggetto JSON");
            }
            return (Map<String, Object>) o;
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object o) {
            if (o == null) {
                return new ArrayList<>();
            }
            if (!(o instanceof List)) {
                throw new CommandError("Atteso un array JSON");
            }
            return (List<Object>) o;
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        Object value() {
            space();
            if (i >= s.length()) {
                throw new IllegalArgumentException("JSON: fine inattesa");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    m.put(key, value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("JSON: carattere inatteso alla posizione " + i);
            }
            if (n.contains(".") || n.contains("e") || n.contains("E")) {
                return Double.parseDouble(n);
            }
            return Long.parseLong(n);
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("JSON: atteso '" + c + "' alla posizione " + i);
            }
            i++;
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        static void write(Object v, StringBuilder b) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(o, b);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                String t = v.toString();
                b.append('"');
                for (int k = 0; k < t.length(); k++) {
                    char c = t.charAt(k);
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            }
        }
    }
}
