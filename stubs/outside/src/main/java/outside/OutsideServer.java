// Stand-in for the outside web servers that UltraEditor calls over https: one HTTPS server on
// 127.0.0.1:443 that answers by Host for github.com, api.my-ip.io, translations.example,
// crons.webpanel.example, crons.serverhub.example and api.spiget.org, from the files in its folder
// (the one argument):
//   languages/<name>.lang              the language files, flat YAML maps of phrase key to sentence
//   accounts.properties                web-panel accounts: player name = waiting | verified | notwaiting
//   servers.txt                        the servers registered through autoCreateServer, "id ip port auth"
//   updates/UltraEditor-<version>.jar  the released versions; the newest is offered and downloaded
// On start it makes keystore.p12 with keytool when missing (a self-signed certificate naming those
// hosts) and writes hosts; a JVM started with -Djdk.net.hosts.file=<folder>/hosts and
// -Djavax.net.ssl.trustStore=<folder>/keystore.p12 reaches those hosts here.
package outside;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class OutsideServer {
    static final List<String> HOSTS = List.of("github.com", "api.my-ip.io", "translations.example",
        "crons.webpanel.example", "crons.serverhub.example", "api.spiget.org");
    private static final String PASSWORD = "outside-stand-in";
    private static final Pattern LANGUAGE = Pattern.compile("/plugin/([A-Za-z_-]+)\\.lang");
    private static final Pattern RESOURCE = Pattern.compile("/v2/resources/\\d+/(versions/latest|download)");
    /**
     * The resource id in the path is matched but never captured, so every Spiget resource id gets
     * the same answer from updates/ in this stub, unlike Spiget, which answers for the resource
     * the id names.
     */
    private static final Pattern JAR = Pattern.compile("UltraEditor-(\\d+(\\.\\d+)*)\\.jar");

    private final Path folder;

    private record Answer(int status, byte[] body) {
        static Answer text(String body) {
            return new Answer(200, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Answer NOT_FOUND = new Answer(404, "Not found".getBytes(StandardCharsets.UTF_8));

    OutsideServer(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Files.createDirectories(folder);
        Path keystore = folder.resolve("keystore.p12");
        if (!Files.exists(keystore)) {
            makeKeystore(keystore);
        }
        Path hosts = folder.resolve("hosts");
        Files.writeString(hosts, "127.0.0.1 localhost " + String.join(" ", HOSTS) + "\n");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new OutsideServer(folder)::handle);
        server.start();
        System.out.println("Outside stand-in on https://127.0.0.1:443 for " + String.join(", ", HOSTS)
            + "; JVM settings: -Djdk.net.hosts.file=" + hosts + " -Djavax.net.ssl.trustStore=" + keystore);
    }

    /** A self-signed certificate whose SAN lists the hosts; its certificate is stored unencrypted, so the key store serves as a trust store with no password. */
    private static void makeKeystore(Path keystore) throws IOException, InterruptedException {
        String san = HOSTS.stream().map(host -> "dns:" + host).collect(Collectors.joining(",", "SAN=dns:localhost,", ""));
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-genkeypair", "-alias", "outside", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "3650", "-dname", "CN=outside stand-in", "-ext", san,
            "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
            .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed to make " + keystore);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Answer answer;
        try {
            answer = answer(host, path, query(exchange.getRequestURI().getRawQuery()), exchange.getRemoteAddress());
        } catch (IOException | RuntimeException e) {
            answer = new Answer(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI() + " -> " + answer.status);
        exchange.sendResponseHeaders(answer.status, answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer answer(String host, String path, Map<String, String> query, InetSocketAddress caller) throws IOException {
        switch (host) {
            case "github.com":
                // Only the root path answers here, with a short fixed text, unlike github.com,
                // which serves its own pages at the root and many other paths; every other path
                // gives 404 in this stub.
                return path.equals("/") ? Answer.text("github.com stand-in") : NOT_FOUND;
            case "api.my-ip.io":
                return path.equals("/ip.txt") ? Answer.text(caller.getAddress().getHostAddress()) : NOT_FOUND;
            case "translations.example":
                return translation(path);
            case "crons.webpanel.example":
                return path.equals("/validateUser.php") && "validateUser".equals(query.get("method")) ? Answer.text(validateUser(query.get("name"))) : NOT_FOUND;
            case "crons.serverhub.example":
                return path.equals("/autoCreateServer.php") && "create".equals(query.get("method")) ? Answer.text(createServer(query)) : NOT_FOUND;
            case "api.spiget.org":
                return update(path);
            default:
                return NOT_FOUND;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** languages.yml lists one name a line, one for each .lang file held; <name>.lang is that file. */
    private Answer translation(String path) throws IOException {
        Path languages = folder.resolve("languages");
        if (path.equals("/plugin/languages.yml")) {
            try (Stream<Path> files = Files.list(languages)) {
                return Answer.text(files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".lang"))
                    .map(name -> name.substring(0, name.length() - ".lang".length())).sorted().collect(Collectors.joining("\n", "", "\n")));
            }
        }
        Matcher language = LANGUAGE.matcher(path);
        Path file = language.matches() ? languages.resolve(language.group(1) + ".lang") : null;
        return file != null && Files.isRegularFile(file) ? new Answer(200, Files.readAllBytes(file)) : NOT_FOUND;
    }

    /** The account waiting for this player becomes verified; the answer tells how it stood. */
    private String validateUser(String name) throws IOException {
        Path file = folder.resolve("accounts.properties");
        Properties accounts = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                accounts.load(in);
            }
        }
        String state = name == null ? null : accounts.getProperty(name);
        if (state == null) {
            return "usernotfound";
        } else if (state.equals("verified")) {
            return "useralreadyverified";
        } else if (!state.equals("waiting")) {
            return "usernotwaitingforverification";
        }
        accounts.setProperty(name, "verified");
        try (Writer out = Files.newBufferedWriter(file)) {
            accounts.store(out, "web-panel accounts: player name = waiting | verified | notwaiting");
        }
        return "success";
    }

    /** Records the server under the next id and answers that id. */
    private String createServer(Map<String, String> query) throws IOException {
        Path file = folder.resolve("servers.txt");
        int id = Files.exists(file) ? Files.readAllLines(file).size() + 1 : 1;
        Files.writeString(file, id + " " + query.get("serverip") + " " + query.get("port") + " " + query.get("auth") + "\n",
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return String.valueOf(id);
    }

    /** versions/latest names the newest UltraEditor-<version>.jar in updates/; download sends it. */
    private Answer update(String path) throws IOException {
        Matcher resource = RESOURCE.matcher(path);
        Path updates = folder.resolve("updates");
        if (!resource.matches() || !Files.isDirectory(updates)) {
            return NOT_FOUND;
        }
        String newest;
        try (Stream<Path> jars = Files.list(updates)) {
            newest = jars.map(jar -> JAR.matcher(jar.getFileName().toString())).filter(Matcher::matches).map(matcher -> matcher.group(1))
                .max(Comparator.<String, int[]>comparing(version -> Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray(), Arrays::compare))
                .orElse(null);
        }
        if (newest == null) {
            return NOT_FOUND;
        }
        // versions/latest answers a JSON object holding only the name, unlike Spiget, whose
        // version objects also carry other fields such as the version id.
        return resource.group(1).equals("download") ? new Answer(200, Files.readAllBytes(updates.resolve("UltraEditor-" + newest + ".jar")))
            : Answer.text("{\"name\": \"" + newest + "\"}");
    }
}
