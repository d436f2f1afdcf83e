package org.zentatec.ultraeditor.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zentatec.ultraeditor.main.StandInServer.uuid;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /upun routes on the stand-in server with the UltraPunishments stand-in, Alice and Bob joined. */
class UltraPunishmentsTest {
    /**
     * Static, so one directory serves the server for the whole class; JUnit fills it before start
     * runs.
     */
    @TempDir
    static Path dir;
    static StandInServer server;
    static final String ALICE = uuid("Alice");
    static final String BOB = uuid("Bob");
    /**
     * This name never joins, so any route that looks up this id answers with Target or Issuer not
     * found.
     */
    static final String NOBODY = uuid("Nobody");

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(dir, "ultrapunishments/target/UltraPunishments.jar");
        server.send("join Alice");
        server.send("join Bob");
        // Waits for Bob's join line so that both players are known before the first request that
        // names ALICE or BOB.
        server.await("Bob joined the game");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** "code body" of a request to /upun/path. */
    static String post(String path, String body) throws Exception {
        // A refusal keeps its body, so it compares like a success, e.g. 404 {"msg":"Server not
        // found","status":"error"}.
        HttpResponse<String> response = server.http("/upun/" + path, body);
        return response.statusCode() + " " + response.body();
    }

    static JsonArray list(String path) throws Exception {
        // Sends an empty body and parses the reply as a JSON array; a reply that is not an array
        // makes getAsJsonArray throw.
        return JsonParser.parseString(server.http("/upun/" + path, "").body()).getAsJsonArray();
    }

    static JsonObject entry(String path, int index) throws Exception {
        return list(path).get(index).getAsJsonObject();
    }

    static void count(String path, int count) throws Exception {
        // Count routes answer with a one-element array, so a count of 3 must read exactly 200
        // [{"count":3}].
        assertEquals("200 [{\"count\":" + count + "}]", post(path, ""));
    }

    static String reply(int code, String status, String msg) {
        // msg comes before status because the reply is compared as text in that key order.
        return code + " {\"msg\":\"" + msg + "\",\"status\":\"" + status + "\"}";
    }

    @Test
    void punishments() throws Exception {
        // Durations go in as seconds and come back in milliseconds, so 3600 is read below as
        // fullDuration 3600000.
        assertEquals(reply(200, "success", "Alice punished"), post("pun/createPun", "{\"target\":\"" + ALICE + "\",\"type\":\"ban\",\"issuer\":\"" + BOB
            + "\",\"reason\":\"grief\",\"server\":\"lobby\",\"duration\":3600}"));
        // The type's case is ignored: Mute is stored as MUTE.
        post("pun/createPun", "{\"target\":\"" + BOB + "\",\"type\":\"Mute\"}");
        post("pun/createPun", "{\"target\":\"" + BOB + "\",\"type\":\"freeze\"}");
        // The three creates give keys 1 to 3: the ban on Alice, then the mute and the freeze on
        // Bob.
        count("getPunsCount", 3);
        JsonObject ban = entry("getPuns", 0);
        assertEquals("BAN grief lobby Bob " + BOB + " Alice " + ALICE + " 3600000", ban.get("type").getAsString() + " " + ban.get("reason").getAsString()
            + " " + ban.get("server").getAsString() + " " + ban.get("issuerName").getAsString() + " " + ban.get("issuer").getAsString() + " "
            + ban.get("targetName").getAsString() + " " + ban.get("target").getAsString() + " " + ban.get("fullDuration").getAsLong());
        long left = ban.get("leftDuration").getAsLong();
        // Allows up to 100 seconds between creating the ban and reading it, since leftDuration
        // counts down from 3600000.
        assertTrue(left > 3_500_000 && left <= 3_600_000, "left " + left);
        JsonObject mute = entry("getPuns", 1);
        // A missing issuer reads as Console and a missing server as an empty string (hence the two
        // spaces). No duration gives -1 for both expiry and leftDuration.
        assertEquals("MUTE Console  -1 -1", mute.get("type").getAsString() + " " + mute.get("issuerName").getAsString() + " "
            + mute.get("server").getAsString() + " " + mute.get("expiry").getAsLong() + " " + mute.get("leftDuration").getAsLong());

        assertEquals(reply(200, "success", "Punishment updated"), post("pun/updatePun", "{\"key\":2,\"type\":\"ban\",\"reason\":\"spam\",\"duration\":60}"));
        // The refused kick leaves key 2 unchanged: the read below still has reason spam, not x.
        assertEquals(reply(404, "error", "Invalid type. Options mute, ban, freeze"), post("pun/updatePun", "{\"key\":2,\"type\":\"kick\",\"reason\":\"x\"}"));
        mute = entry("getPuns", 1);
        assertEquals("BAN spam 60000", mute.get("type").getAsString() + " " + mute.get("reason").getAsString() + " " + mute.get("fullDuration").getAsLong());
        assertTrue(mute.get("leftDuration").getAsLong() > 50_000);

        assertEquals(reply(200, "success", "Punishment deleted"), post("pun/deletePun", "{\"key\":3}"));
        count("getPunsCount", 2);
        // A repeated delete and an update of the gone key both name it, while a body with no key
        // gets a message of its own.
        assertEquals(reply(404, "error", "Punishment with key 3 does not exist."), post("pun/deletePun", "{\"key\":3}"));
        assertEquals(reply(404, "error", "Punishment with key 3 does not exist."), post("pun/updatePun", "{\"key\":3}"));
        assertEquals(reply(404, "error", "Missing punishment key"), post("pun/deletePun", "{}"));
    }

    @Test
    void createPunRefusesUnknownPlayersServersAndTypes() throws Exception {
        // The opening of a valid ban on Alice, left unclosed so that each check below can append
        // one bad field and the brace.
        String alice = "{\"target\":\"" + ALICE + "\",\"type\":\"ban\"";
        // Each refusal sets one field wrong: an unknown target, then issuer, then server, then an
        // unknown type.
        assertEquals(reply(404, "error", "Target not found"), post("pun/createPun", "{\"target\":\"" + NOBODY + "\",\"type\":\"ban\"}"));
        assertEquals(reply(404, "error", "Issuer not found"), post("pun/createPun", alice + ",\"issuer\":\"" + NOBODY + "\"}"));
        assertEquals(reply(404, "error", "Server not found"), post("pun/createPun", alice + ",\"server\":\"nowhere\"}"));
        assertEquals(reply(404, "error", "Invalid type. Options mute, ban, freeze"), post("pun/createPun", "{\"target\":\"" + ALICE + "\",\"type\":\"kick\"}"));
        // Nothing was created: Alice's one punishment (in punishments()) has Bob as its issuer.
        for (var pun : list("getPuns")) {
            // This holds in either test order, since without punishments() no entry names Alice at
            // all.
            assertTrue(!pun.toString().contains(ALICE) || pun.toString().contains(BOB), pun.toString());
        }
    }

    @Test
    void reports() throws Exception {
        // Evidence is one string split at semicolons; it reads back as the text [a.png, b.png],
        // not as a JSON array.
        assertEquals(reply(200, "success", "Report created"), post("report/createReport", "{\"target\":\"" + ALICE + "\",\"issuer\":\"" + BOB
            + "\",\"server\":\"lobby\",\"evidence\":\"a.png;b.png\",\"message\":\"hacks\"}"));
        assertEquals(reply(404, "error", "Issuer not found"), post("report/createReport", "{\"target\":\"" + BOB + "\",\"issuer\":\"" + NOBODY + "\",\"server\":\"lobby\"}"));
        assertEquals(reply(404, "error", "Server not found"), post("report/createReport", "{\"target\":\"" + BOB + "\",\"server\":\"nowhere\"}"));
        // This becomes report 2. The count of 2 confirms that the two refused creates above made
        // nothing.
        post("report/createReport", "{\"target\":\"" + BOB + "\",\"server\":\"lobby\"}");
        count("getReportsCount", 2);
        JsonObject report = entry("getReports", 0);
        assertEquals("Bob Alice lobby hacks [a.png, b.png] false", report.get("issuerName").getAsString() + " " + report.get("targetName").getAsString() + " "
            + report.get("server").getAsString() + " " + report.get("message").getAsString() + " " + report.get("evidence").getAsString() + " "
            + report.get("closed").getAsBoolean());

        assertEquals(reply(200, "success", "Report updated"), post("report/updateReport", "{\"key\":2,\"closed\":true,\"message\":\"done\",\"evidence\":\"x;y\"}"));
        // The update is refused, so report 2 keeps server lobby, as the read below shows.
        assertEquals(reply(404, "error", "Server not found"), post("report/updateReport", "{\"key\":2,\"server\":\"nowhere\"}"));
        report = entry("getReports", 1);
        assertEquals("lobby done [x, y] true", report.get("server").getAsString() + " " + report.get("message").getAsString() + " "
            + report.get("evidence").getAsString() + " " + report.get("closed").getAsBoolean());

        assertEquals(reply(200, "success", "Report deleted"), post("report/deleteReport", "{\"key\":1}"));
        count("getReportsCount", 1);
        assertEquals(reply(404, "error", "Report with key 1 does not exist."), post("report/deleteReport", "{\"key\":1}"));
    }

    @Test
    void templates() throws Exception {
        // Seconds again: 600 reads back as 600000.
        assertEquals(reply(200, "success", "Template created"), post("template/createTemplate", "{\"name\":\"Spam\",\"type\":\"mute\",\"reason\":\"spamming\",\"icon\":\"BOOK\",\"duration\":600}"));
        post("template/createTemplate", "{\"name\":\"Hack\",\"type\":\"ban\"}");
        // A whole-string match, so the field order duration, reason, name, icon, type, key is part
        // of what is checked.
        assertEquals("200 [{\"duration\":600000,\"reason\":\"spamming\",\"name\":\"Spam\",\"icon\":\"BOOK\",\"type\":\"MUTE\",\"key\":1}]",
            post("getTemplatesSingle", "{\"key\":1}"));
        // The line found by await must end right after "Got template ", with nothing printed after
        // it.
        assertTrue(server.await("Upun > Got template").endsWith("Got template "));
        count("getTemplatesCount", 2);
        // Names come back with their keys, in creation order.
        assertEquals("[{\"name\":\"Spam\",\"key\":1},{\"name\":\"Hack\",\"key\":2}]", list("getTemplatesName").toString());

        assertEquals(reply(200, "success", "Template updated"), post("template/updateTemplate", "{\"key\":2,\"name\":\"Hacking\",\"type\":\"freeze\",\"icon\":\"DIAMOND_SWORD\",\"reason\":\"cheats\",\"duration\":30}"));
        // This update is refused, so the read below still shows FREEZE from the update before it.
        assertEquals(reply(404, "error", "Invalid type. Options mute, ban, freeze"), post("template/updateTemplate", "{\"key\":2,\"type\":\"kick\"}"));
        assertEquals("{\"duration\":30000,\"reason\":\"cheats\",\"name\":\"Hacking\",\"icon\":\"DIAMOND_SWORD\",\"type\":\"FREEZE\",\"key\":2}", entry("getTemplates", 1).toString());

        assertEquals(reply(200, "success", "Template deleted"), post("template/deleteTemplate", "{\"key\":1}"));
        assertEquals(reply(404, "error", "Template with key 1 does not exist."), post("template/deleteTemplate", "{\"key\":1}"));
        assertEquals(reply(404, "error", "Missing template key"), post("template/deleteTemplate", "{}"));
        // Update and delete share the missing-key message.
        assertEquals(reply(404, "error", "Missing template key"), post("template/updateTemplate", "{}"));
        assertEquals(1, list("getTemplates").size());
    }

    @Test
    void warnings() throws Exception {
        assertEquals(reply(200, "success", "Warning created"), post("warn/createWarn", "{\"target\":\"" + ALICE + "\",\"issuer\":\"" + BOB
            + "\",\"reason\":\"language\",\"kick\":true,\"server\":\"lobby\"}"));
        // An unknown server is refused, but the empty server string in the next two requests gets
        // past that check.
        assertEquals(reply(404, "error", "Server not found"), post("warn/createWarn", "{\"target\":\"" + BOB + "\",\"reason\":\"afk\",\"kick\":false,\"server\":\"nowhere\"}"));
        assertEquals(reply(404, "error", "Issuer not found"), post("warn/createWarn", "{\"target\":\"" + BOB + "\",\"reason\":\"afk\",\"kick\":false,\"server\":\"\",\"issuer\":\"" + NOBODY + "\"}"));
        // Warning 2 has no issuer, so it reads back with Console as issuerName.
        post("warn/createWarn", "{\"target\":\"" + BOB + "\",\"reason\":\"afk\",\"kick\":false,\"server\":\"\"}");
        count("getWarnsCount", 2);
        JsonObject warn = entry("getWarns", 0);
        // seen starts false on a new warning, and kick keeps the value that was sent.
        assertEquals("Bob Alice language lobby false true", warn.get("issuerName").getAsString() + " " + warn.get("targetName").getAsString() + " "
            + warn.get("reason").getAsString() + " " + warn.get("server").getAsString() + " " + warn.get("seen").getAsBoolean() + " " + warn.get("kick").getAsBoolean());

        // kick is not part of this update, so it stays false.
        assertEquals(reply(200, "success", "Warning updated"), post("warn/updateWarn", "{\"key\":2,\"seen\":true,\"reason\":\"away\",\"server\":\"lobby\"}"));
        warn = entry("getWarns", 1);
        assertEquals("Console away lobby true false", warn.get("issuerName").getAsString() + " " + warn.get("reason").getAsString() + " "
            + warn.get("server").getAsString() + " " + warn.get("seen").getAsBoolean() + " " + warn.get("kick").getAsBoolean());

        assertEquals(reply(200, "success", "Warning deleted"), post("warn/deleteWarn", "{\"key\":1}"));
        count("getWarnsCount", 1);
        assertEquals(reply(404, "error", "Warning with key 1 does not exist."), post("warn/deleteWarn", "{\"key\":1}"));
    }

    @Test
    void withoutTheStandInTheRoutesSayItIsNotInstalled(@TempDir Path other) throws Exception {
        // This server is built with no plug-in jar and in its own temp dir, so the shared server
        // is untouched; try-with-resources closes it.
        try (StandInServer bare = new StandInServer(other)) {
            HttpResponse<String> response = bare.http("/upun/getPuns", "");
            assertEquals(reply(401, "error", "Ultra Punishments version 1.7.9 or greater is not installed"), response.statusCode() + " " + response.body());
        }
    }
}
