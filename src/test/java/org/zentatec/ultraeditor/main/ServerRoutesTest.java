/*
 * Starts one server process for the class and calls the routes under /server/get and /server/set
 * over HTTP, checking status codes and JSON replies. Before the tests one player stands at set
 * coordinates in world_nether, one joins at the defaults, and a third joins and quits, leaving a
 * known offline player. Tests run in no fixed order, so each undoes its op, whitelist and
 * whitelist-switch changes, and the kick test kicks only players it adds itself.
 */
package org.zentatec.ultraeditor.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zentatec.ultraeditor.main.StandInServer.uuid;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The routes under routs/server, over HTTP on the stand-in server. */
class ServerRoutesTest {
    @TempDir
    static Path dir;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(dir);
        // This join places the player in world_nether at 1.5, 70, -3, which playerLists reads
        // back.
        server.send("join Alice world_nether 1.5 70 -3");
        server.send("join Bob");
        server.send("join Carol");
        server.send("quit Carol");
        // Waiting for the quit line makes sure all four verbs are handled before any test runs.
        server.await("Carol left the game");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Joins status and body, so one comparison checks both, e.g. 200 {"Whitelist":false}.
     */
    static String body(String path, String json) throws Exception {
        HttpResponse<String> response = server.http(path, json);
        return response.statusCode() + " " + response.body();
    }

    @Test
    void authIsRequired() throws Exception {
        // A null auth sends no Auth header at all.
        HttpResponse<String> missing = server.http("/server/get/getOnlinePlayers", null, "");
        assertEquals(401, missing.statusCode());
        assertTrue(missing.body().contains("Provide a Auth Key using a header called Auth"));
        // A wrong key also gets 401, with a different message than a missing one.
        HttpResponse<String> wrong = server.http("/server/set/kickUser", "wrong", "{\"id\":\"" + uuid("Bob") + "\"}");
        assertEquals(401, wrong.statusCode());
        assertTrue(wrong.body().contains("Invalid Auth Key"));
    }

    @Test
    void playerLists() throws Exception {
        String online = body("/server/get/getOnlinePlayers", "");
        assertTrue(online.startsWith("200 "));
        assertTrue(online.contains("\"name\":\"Alice\""));
        // Coordinates are doubles, so -3 comes back as -3.0.
        assertTrue(online.contains("\"world\":\"world_nether\"") && online.contains("\"x\":1.5") && online.contains("\"z\":-3.0"));
        // The player who quit is left out of the online list but appears in the offline list with
        // the UUID derived from the name.
        assertFalse(online.contains("Carol"));
        String offline = body("/server/get/getOfflinePlayers", "");
        assertTrue(offline.contains("\"name\":\"Carol\"") && offline.contains(uuid("Carol")));
    }

    @Test
    void pluginsList() throws Exception {
        String plugins = body("/server/get/getPluginsList", "");
        assertTrue(plugins.contains("\"name\":\"UltraEditor\""));
        assertTrue(plugins.contains("\"version\":\"" + StandInServer.VERSION + "\""));
        assertTrue(plugins.contains("\"authors\":[\"Zentatec\"]"));
        assertTrue(plugins.contains("\"desc\":\"A web API"));
    }

    @Test
    void opAndDeopByNameAndId() throws Exception {
        assertEquals("200 {\"msg\":\"Opped Bob\",\"status\":\"success\"}", body("/server/set/addOppedPlayer", "{\"name\":\"Bob\"}"));
        // The same player given by id reaches the same operator entry as the name.
        assertTrue(body("/server/set/addOppedPlayer", "{\"id\":\"" + uuid("Bob") + "\"}").contains("Given Bob already opped"));
        assertTrue(body("/server/get/getOppedPlayers", "").contains("\"name\":\"Bob\""));
        assertTrue(body("/server/set/deleteOppedPlayer", "{\"id\":\"" + uuid("Bob") + "\"}").contains("Deopped Bob"));
        assertTrue(body("/server/set/deleteOppedPlayer", "{\"name\":\"Bob\"}").contains("Given Bob is not opped"));
        assertFalse(body("/server/get/getOppedPlayers", "").contains("Bob"));
        // Neither id nor name is given.
        assertTrue(body("/server/set/addOppedPlayer", "{}").contains("Missing id or name"));
        // A UUID that never joined has no name: the reply names the id.
        String stranger = UUID.randomUUID().toString();
        // A random UUID never joined, so it has no name.
        assertEquals("200 {\"msg\":\"Opped " + stranger + "\",\"status\":\"success\"}", body("/server/set/addOppedPlayer", "{\"id\":\"" + stranger + "\"}"));
        assertTrue(body("/server/set/deleteOppedPlayer", "{\"id\":\"" + stranger + "\"}").contains("Deopped " + stranger));
        // A second removal of the same id is a 404 with status error.
        assertEquals("404 {\"msg\":\"Given " + stranger + " is not opped\",\"status\":\"error\"}", body("/server/set/deleteOppedPlayer", "{\"id\":\"" + stranger + "\"}"));
        // The name with $5 and a space comes back exactly as given in the message.
        assertEquals("404 {\"msg\":\"Given $5 Rank is not opped\",\"status\":\"error\"}", body("/server/set/deleteOppedPlayer", "{\"name\":\"$5 Rank\"}"));
    }

    @Test
    void whitelistPlayersByNameAndId() throws Exception {
        assertTrue(body("/server/set/addWhitelistedPlayer", "{\"id\":\"" + uuid("Carol") + "\"}").contains("Whitelisted Carol"));
        assertTrue(body("/server/set/addWhitelistedPlayer", "{\"name\":\"Carol\"}").contains("Carol already whitelisted"));
        assertTrue(body("/server/get/getWhitelistedPlayers", "").contains("\"name\":\"Carol\""));
        assertTrue(body("/server/set/deleteWhitelistedPlayer", "{\"name\":\"Carol\"}").contains("Removed Carol from the whitelist"));
        assertTrue(body("/server/set/deleteWhitelistedPlayer", "{\"id\":\"" + uuid("Carol") + "\"}").contains("Carol not whitelisted"));
        String stranger = UUID.randomUUID().toString();
        assertEquals("200 {\"msg\":\"Whitelisted " + stranger + "\",\"status\":\"success\"}", body("/server/set/addWhitelistedPlayer", "{\"id\":\"" + stranger + "\"}"));
        assertTrue(body("/server/set/deleteWhitelistedPlayer", "{\"id\":\"" + stranger + "\"}").contains("Removed " + stranger + " from the whitelist"));
        assertEquals("404 {\"msg\":\"" + stranger + " not whitelisted\",\"status\":\"error\"}", body("/server/set/deleteWhitelistedPlayer", "{\"id\":\"" + stranger + "\"}"));
        // With every entry removed, the list is an empty JSON array.
        assertEquals("200 []", body("/server/get/getWhitelistedPlayers", ""));
    }

    @Test
    void whitelistOnAndOff() throws Exception {
        // Starts disabled, and this test ends with the whitelist disabled again.
        assertEquals("200 {\"Whitelist\":false}", body("/server/get/getWhitelistStatus", ""));
        assertTrue(body("/server/set/enableWhitelist", "").contains("Whitelist enabled"));
        // Waits 1.5 seconds between the change and the read, giving the server time to apply it
        // before the status is checked.
        Thread.sleep(1500);
        assertEquals("200 {\"Whitelist\":true}", body("/server/get/getWhitelistStatus", ""));
        assertTrue(body("/server/set/disableWhitelist", "").contains("Whitelist disabled"));
        Thread.sleep(1500);
        assertEquals("200 {\"Whitelist\":false}", body("/server/get/getWhitelistStatus", ""));
    }

    @Test
    void kick() throws Exception {
        // Players who join only here are kicked, so the players from start stay online for
        // playerLists.
        server.send("join Dave");
        server.await("Dave joined the game");
        assertTrue(body("/server/set/kickUser", "{\"id\":\"" + uuid("Dave") + "\",\"reason\":\"Too loud\"}").contains("Dave kicked"));
        // The server prints the kick with its reason.
        server.await("[kick Dave] Too loud");
        assertFalse(body("/server/get/getOnlinePlayers", "").contains("Dave"));
        server.send("join Erin");
        server.await("Erin joined the game");
        assertTrue(body("/server/set/kickUser", "{\"id\":\"" + uuid("Erin") + "\"}").contains("Erin kicked"));
        // Without a reason the kick message is empty.
        server.await("[kick Erin] ");
        // A random UUID matches no online player.
        assertEquals("404 {\"msg\":\"User not found\",\"status\":\"error\"}", body("/server/set/kickUser", "{\"id\":\"" + UUID.randomUUID() + "\"}"));
        assertTrue(body("/server/set/kickUser", "{}").contains("Missing id"));
        String unknownError = "400 {\"msg\":\"Got unknown error. Turn on debug for more info\",\"status\":\"error\"}";
        // An id that is not a UUID and an empty body both end in the same 400 reply.
        assertEquals(unknownError, body("/server/set/kickUser", "{\"id\":\"Dave\"}"));
        assertEquals(unknownError, body("/server/set/kickUser", ""));
    }
}
