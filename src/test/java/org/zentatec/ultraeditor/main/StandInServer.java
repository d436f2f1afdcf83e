package org.zentatec.ultraeditor.main;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the stand-in server (stubs/bukkit) in its own folder with the packaged plug-in
 * and the given stand-in plug-ins, types console verbs and sends HTTP requests to the plug-in's API.
 */
public class StandInServer implements AutoCloseable {
    public static final String AUTH = "test-auth-key";
    public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));
    public static final String VERSION = System.getProperty("plugin.version");

    public final Path dir;
    public final int port;
    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();
    private int cursor;

    /** Lays out dir with the plug-in, a config on a free port, and the named stand-in plug-ins (for example "ultrapermissions/target/UltraPermissions.jar"), then starts the server. */
    public StandInServer(Path dir, List<String> jvmSettings, String... stubPlugins) throws IOException {
        this.dir = dir;
        this.port = freePort();
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("UltraEditor-" + VERSION + ".jar"));
        for (String jar : stubPlugins) {
            File file = new File(STUBS, jar);
            Files.copy(file.toPath(), plugins.resolve(file.getName()));
        }
        // Settings a test wrote to the config beforehand are kept.
        Path config = Files.createDirectories(plugins.resolve("UltraEditor")).resolve("config.yml");
        String written = Files.exists(config) ? Files.readString(config) : "";
        Files.writeString(config, "port: " + port + "\nauth: " + AUTH + "\nconsoleDebug: true\n" + written);

        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvmSettings);
        command.addAll(List.of("-jar", new File(STUBS, "bukkit/target/bukkit-1.0.jar").getAbsolutePath()));
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        console = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> process.inputReader(StandardCharsets.UTF_8).lines().forEach(line -> {
            synchronized (lines) {
                lines.add(line);
                lines.notifyAll();
            }
        }));
        reader.setDaemon(true);
        reader.start();
        await("Done. Console verbs");
        // The start's own lines stay there for the test to await.
        cursor = 0;
    }

    public StandInServer(Path dir, String... stubPlugins) throws IOException {
        this(dir, List.of(), stubPlugins);
    }

    /** A player's UUID as the stand-in server gives it, as on an offline-mode server. */
    public static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void send(String verb) throws IOException {
        console.write(verb + "\n");
        console.flush();
    }

    /** Waits for the next output line, after the last one awaited, that holds fragment. */
    public String await(String fragment) {
        long end = System.currentTimeMillis() + 20_000;
        synchronized (lines) {
            while (true) {
                for (; cursor < lines.size(); cursor++) {
                    if (lines.get(cursor).contains(fragment)) {
                        return lines.get(cursor++);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    fail("No line with \"" + fragment + "\" in:\n" + String.join("\n", lines));
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Types a player's command and returns the line holding fragment. */
    public String as(String player, String command, String fragment) throws IOException {
        send("as " + player + " " + command);
        return await(fragment);
    }

    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Sends body (or nothing, with a null body) to the API path with the given Auth header (none if null). */
    public HttpResponse<String> http(String path, String auth, String body) throws IOException, InterruptedException {
        return http(port, path, auth, body);
    }

    public static HttpResponse<String> http(int port, String path, String auth, String body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
        if (auth != null) {
            request.header("Auth", auth);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> http(String path, String body) throws IOException, InterruptedException {
        return http(path, AUTH, body);
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            send("stop");
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}
