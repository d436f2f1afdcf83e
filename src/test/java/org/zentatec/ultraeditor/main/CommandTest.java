/*
 * Starts one server process with the packaged plug-in for the whole class, makes one player an
 * operator and leaves another without rights, and drives the /ultraeditor subcommands through
 * console verbs while reading replies from its output. No outside server is reachable, so update,
 * autoconfig and verify exercise only their failure paths. All tests share the process and its
 * config; @Order runs the API check first, and runs the reload and stop tests after every
 * unannotated test, because those change the port and key or end the process.
 */
package org.zentatec.ultraeditor.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The start and the /ultraeditor command on the stand-in server, with no outside server reachable. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandTest {
    /**
     * Static, so every test shares the same folder and config file.
     */
    @TempDir
    static Path dir;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(dir);
        server.send("op Alice");
        server.send("join Alice");
        server.send("join Bob");
        // Awaiting the later join also moves the read position past both join lines, so the tests'
        // awaits see only later output.
        server.await("Bob joined the game");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void enablesPluginAndApi() throws Exception {
        // output() searches everything printed since start, not just lines after the read
        // position.
        assertTrue(server.output().contains("API Server Enabled - Running on port: " + server.port));
        assertTrue(server.output().contains("[UltraEditor] UltraEditor Enabled"));
        assertEquals(200, server.http("/server/get/getWhitelistStatus", "").statusCode());
    }

    @Test
    void bareUnknownAndForbidden() throws Exception {
        server.as("Alice", "/ultraeditor", "Not enough args");
        // await resumes after the line the previous call matched, so the hint must follow the
        // error message.
        server.await("Type §f/ultraeditor help");
        server.as("Alice", "/ultraeditor nonsense", "Invalid Command");
        // The player who was never opped is refused.
        server.as("Bob", "/ultraeditor info", "[to Bob] §cYou do not have the right permissions");
    }

    @Test
    void newauthIsSavedAndShownByGetauth() throws Exception {
        String link = server.as("Alice", "/ultraeditor newauth", "copy?text=");
        // The key is everything after text= in the link line.
        String key = link.substring(link.indexOf("text=") + 5);
        assertTrue(Files.readString(dir.resolve("plugins/UltraEditor/config.yml")).contains("auth: " + key));
        server.as("Alice", "/ultraeditor getauth", "Click the link below to copy the AuthKey");
        assertTrue(server.await("copy?text=").endsWith("text=" + key));
        // After newauth the key written at start gets 401, which is why the API check in
        // enablesPluginAndApi is ordered first.
        assertEquals(401, server.http("/server/get/getWhitelistStatus", StandInServer.AUTH, "").statusCode());
        assertEquals(200, server.http("/server/get/getWhitelistStatus", key, "").statusCode());
    }

    @Test
    void infoHelpAndEditor() throws Exception {
        server.as("Alice", "/ultraeditor info", "Version:§2 " + StandInServer.VERSION);
        server.await("Author:§2 [Zentatec]");
        server.await("Website:§2 https://webpanel.example/");
        server.as("Alice", "/ultraeditor help", "Commands:");
        server.await("/ultraeditor editor §6- Get a link to the editors.");
        server.as("Alice", "/ultraeditor editor", "https://web.webpanel.example/");
    }

    @Test
    void tabCompletes() throws Exception {
        server.send("tab Alice /ultraeditor ");
        // The trailing space asks for the first argument; the subcommands come back in this fixed
        // order.
        assertEquals("[tab Alice] getauth newauth reload info help editor verify update autoconfig", server.await("[tab Alice]"));
        server.send("tab Alice /ultraeditor update ");
        assertEquals("[tab Alice] confirm", server.await("[tab Alice]"));
    }

    @Test
    void outsideJobsFailCleanlyOffline() throws Exception {
        server.as("Alice", "/ultraeditor update", "Failed to check for new version of UltraEditor");
        server.as("Alice", "/ultraeditor update confirm", "Failed to download new version");
        server.as("Alice", "/ultraeditor autoconfig", "Something went wrong auto creating your server");
        // verify's reply is not checked; awaiting a later join shows the server still handles
        // verbs after it.
        server.send("as Alice /ultraeditor verify");
        server.send("join Carol");
        server.await("Carol joined the game");
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void reloadRereadsConfigAndMovesApi() throws Exception {
        // A port found free now, for the API to move to.
        int newPort = StandInServer.freePort();
        Path config = dir.resolve("plugins/UltraEditor/config.yml");
        // The auth regex replaces whatever key newauth stored, and the port line is found through
        // the port the server started with.
        Files.writeString(config, Files.readString(config).replace("port: " + server.port, "port: " + newPort).replaceAll("auth: .*", "auth: changed-key"));
        server.as("Alice", "/ultraeditor reload", "API reloaded");
        // The old port no longer accepts connections after the reload.
        assertThrows(ConnectException.class, () -> server.http("/server/get/getWhitelistStatus", ""));
        // The static form is needed because server.port still holds the old port.
        assertEquals(200, StandInServer.http(newPort, "/server/get/getWhitelistStatus", "changed-key", "").statusCode());
        server.as("Alice", "/ultraeditor getauth", "copy?text=changed-key");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopDisablesPluginAndApi() throws Exception {
        // The awaited lines show onDisable stopping the API and logging the plug-in's disable
        // message before the process ends.
        server.send("stop");
        server.await("API stopped");
        server.await("UltraEditor Disabled");
        server.await("Stopped");
    }
}
