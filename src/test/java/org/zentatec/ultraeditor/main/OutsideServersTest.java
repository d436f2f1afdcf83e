/*
 * Runs a separate outside server process that answers the plug-in's calls for languages,
 * verification, server registration and updates from files in a temporary folder. The server
 * process is started with JVM settings that route those calls to it. Before starting, the outside
 * process gets the language files, an accounts file and an updates folder holding only the current
 * jar. Most tests share one server with three operators; the language test starts its own, and the
 * update test runs last because it replaces the plug-in jar.
 */
package org.zentatec.ultraeditor.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that call outside servers: the outside stand-in (stubs/outside) runs on 127.0.0.1:443 with
 * its files in a temporary folder, where it makes its keystore with keytool and its hosts file, and
 * the stand-in server's JVM is pointed at it by the two settings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OutsideServersTest {
    @TempDir
    static Path dir;
    static Path outside;
    static Process outsideServer;
    /**
     * JVM options for each server process: a hosts file for name lookups and the outside process's
     * keystore as trust store.
     */
    static List<String> settings;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        outside = dir.resolve("outside");
        Path languages = Files.createDirectories(outside.resolve("languages"));
        Path source = new File(StandInServer.STUBS, "outside/languages").toPath();
        for (String name : files(source)) {
            Files.copy(source.resolve(name), languages.resolve(name));
        }
        // One player waits for verification, one does not, and Bob has no entry;
        // verifyFollowsTheAccount checks all three cases.
        Files.writeString(outside.resolve("accounts.properties"), "Alice=waiting\nCarol=notwaiting\n");
        Files.createDirectories(outside.resolve("updates"));
        // With only the current version offered, the first update check finds nothing newer.
        Files.copy(Path.of(System.getProperty("plugin.jar")), outside.resolve("updates/UltraEditor-" + StandInServer.VERSION + ".jar"));

        Path log = dir.resolve("outside.log");
        outsideServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
            new File(StandInServer.STUBS, "outside/target/outside-1.0.jar").getAbsolutePath(), outside.toString())
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls the log every 100 ms until the outside process reports it is listening; if it
        // exits first, the assertion fails and shows the log.
        while (!Files.readString(log).contains("Outside stand-in on")) {
            assertTrue(outsideServer.isAlive(), Files.readString(log));
            Thread.sleep(100);
        }
        // jdk.net.hosts.file makes the JVM resolve names from that file instead of the system
        // resolver, and the trust store lets TLS connections to the outside process be accepted.
        settings = List.of("-Djdk.net.hosts.file=" + outside.resolve("hosts"), "-Djavax.net.ssl.trustStore=" + outside.resolve("keystore.p12"));
        server = new StandInServer(dir.resolve("server"), settings);
        // All three are operators, so every /ultraeditor command is allowed for them.
        for (String name : List.of("Alice", "Bob", "Carol")) {
            server.send("op " + name);
            server.send("join " + name);
        }
        server.await("Carol joined the game");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        outsideServer.destroy();
        outsideServer.waitFor();
    }

    static List<String> files(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted, so listings of two folders compare equal whatever order the directory
            // returns.
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    /** Copies the plug-in jar to copy with text replaced in one of its entries. */
    static void jarWith(Path copy, String entry, String text, String replacement) throws IOException {
        Files.copy(Path.of(System.getProperty("plugin.jar")), copy);
        // Opens the copy as a zip file system; the edited entry is written back into the jar when
        // it closes.
        try (FileSystem jar = FileSystems.newFileSystem(copy)) {
            Path file = jar.getPath(entry);
            Files.writeString(file, Files.readString(file).replace(text, replacement));
        }
    }

    @Test
    void languagesAreDownloadedAndEnglishIsUsed() throws Exception {
        // Every language file the outside process offers ends up in the plug-in's Languages
        // folder, and replies stay English by default.
        assertEquals(files(outside.resolve("languages")), files(server.dir.resolve("plugins/UltraEditor/Languages")));
        server.as("Alice", "/ultraeditor", "[to Alice] §7[§bUltraEditor§7] §9Not enough args.");
    }

    @Test
    void otherLanguageOnlineDefaultsOffline() throws Exception {
        Path german = dir.resolve("german");
        Path config = Files.createDirectories(german.resolve("plugins/UltraEditor")).resolve("config.yml");
        // StandInServer puts its port and auth lines ahead of this one.
        Files.writeString(config, "lang: german\n");
        try (StandInServer online = new StandInServer(german, settings)) {
            online.send("op Alice");
            online.send("join Alice");
            online.as("Alice", "/ultraeditor", "[to Alice] §7[§bUltraEditor§7] §9Zu wenige Argumente.");
        }
        // Offline the Defaults are used, though german.lang is still in Languages/ from the run before.
        Files.delete(german.resolve("plugins/UltraEditor-" + StandInServer.VERSION + ".jar"));
        // Rewritten so the config again holds only the language, without the previous run's port
        // and auth lines.
        Files.writeString(config, "lang: german\n");
        // Started without the two settings, so the plug-in's calls do not reach the outside
        // process.
        try (StandInServer offline = new StandInServer(german)) {
            assertTrue(Files.exists(german.resolve("plugins/UltraEditor/Languages/german.lang")));
            offline.send("op Alice");
            offline.send("join Alice");
            offline.as("Alice", "/ultraeditor", "[to Alice] §7[§bUltraEditor§7] §9Not enough args.");
        }
    }

    @Test
    void verifyFollowsTheAccount() throws Exception {
        server.as("Alice", "/ultraeditor verify", "[to Alice] §7[§bUltraEditor§7] §9Account successfully verified.");
        // The outside process records the verification in its accounts file, so a second verify
        // sees it.
        assertTrue(Files.readString(outside.resolve("accounts.properties")).contains("Alice=verified"));
        server.as("Alice", "/ultraeditor verify", "[to Alice] §7[§bUltraEditor§7] §9This user is already verified.");
        server.as("Bob", "/ultraeditor verify", "[to Bob] §7[§bUltraEditor§7] §9No account found with this user.");
        server.as("Carol", "/ultraeditor verify", "[to Carol] §7[§bUltraEditor§7] §9This user is not waiting for verification.");
    }

    @Test
    void autoconfigRegistersTheServer() throws Exception {
        server.as("Alice", "/ultraeditor autoconfig", "Server successfully set up server.");
        // The greedy .*id= drops everything up to the last id=, leaving the claim id.
        String first = server.await("claimserver?id=").replaceAll(".*id=", "");
        server.as("Alice", "/ultraeditor autoconfig", "Server successfully set up server.");
        String second = server.await("claimserver?id=").replaceAll(".*id=", "");
        // Each run registers anew under a fresh id.
        assertNotEquals(first, second);
        // Each registration line is the id followed by the address, the API port and the auth key
        // of this server.
        String registered = " 127.0.0.1 " + server.port + " " + StandInServer.AUTH;
        assertEquals(List.of(first + registered, second + registered), Files.readAllLines(outside.resolve("servers.txt")));

        Files.delete(server.dir.resolve("server.properties"));
        // Without server.properties autoconfig reports failure and registers nothing, so the file
        // keeps its two lines.
        server.as("Alice", "/ultraeditor autoconfig", "Something went wrong auto creating your server. Please do a manual setup.");
        assertEquals(2, Files.readAllLines(outside.resolve("servers.txt")).size());
    }

    /**
     * Last, because it swaps the plug-in jar in the shared server.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void updateInstallsTheNewestVersion() throws Exception {
        server.as("Alice", "/ultraeditor update", "There is no new version available.");
        String newer = StandInServer.VERSION + ".1";
        // The copy differs only in plugin.yml's version line, so once installed it reports the
        // newer version.
        jarWith(outside.resolve("updates/UltraEditor-" + newer + ".jar"), "plugin.yml", "version: " + StandInServer.VERSION, "version: " + newer);
        server.as("Alice", "/ultraeditor update", "New version available.");
        server.await("You are on version " + StandInServer.VERSION + ".");
        server.await("New version " + newer + ".");
        server.send("op Dave");
        server.send("join Dave");
        // An operator who joins after a newer version is found is told about it on join.
        server.await("[to Dave] §7[§bUltraEditor§7] §9§2New version available.");
        server.await("New version " + newer + ".");

        server.as("Alice", "/ultraeditor update confirm", "Downloaded and enabled UltraEditor version " + newer + ".");
        // The old jar is gone and the new one sits in plugins under its new name.
        assertFalse(Files.exists(server.dir.resolve("plugins/UltraEditor-" + StandInServer.VERSION + ".jar")));
        assertTrue(Files.exists(server.dir.resolve("plugins/UltraEditor-" + newer + ".jar")));
        server.as("Alice", "/ultraeditor info", "Version:§2 " + newer);
        // The API answers again after the jar swap.
        assertEquals(200, server.http("/server/get/getWhitelistStatus", "").statusCode());
    }
}
