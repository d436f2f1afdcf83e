/*
 * Exercises the /uperms routes of one StandInServer, started once with the UltraPermissions jar
 * and the players Alice and Bob, and checks reply messages and the state read back through the get
 * and export routes. All tests share that server, so each one works on groups and players with
 * names of its own, and it checks that something is gone by getting null from find. Bodies are
 * written with single quotes, which post turns into double quotes before sending, and replies are
 * parsed with Gson; failures come back as an object with a msg field. Two nested classes each
 * start one more server: one whose JVM has ISO-8859-1 as its default charset, and one given no
 * plugin jar.
 */
package org.zentatec.ultraeditor.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zentatec.ultraeditor.main.StandInServer.uuid;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /uperms routes over HTTP, on the stand-in server with the UltraPermissions stand-in and players joined. */
class UltraPermissionsTest {
    @TempDir
    static Path dir;
    static StandInServer server;
    /**
     * These ids match the ones the server gives the joined players, as the user routes below show,
     * so tests can address players without looking them up first.
     */
    static final String ALICE = uuid("Alice");
    static final String BOB = uuid("Bob");

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(dir, "ultrapermissions/target/UltraPermissions.jar");
        server.send("join Alice");
        server.send("join Bob");
        server.await("Bob joined the game");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Posts body (single quotes standing for double ones) to /uperms/path and parses the reply. */
    static JsonElement post(String path, String body) throws Exception {
        // Every single quote becomes a double quote, so no value sent through here can contain an
        // apostrophe.
        return JsonParser.parseString(server.http("/uperms/" + path, body.replace('\'', '"')).body());
    }

    static String msg(String path, String body) throws Exception {
        return post(path, body).getAsJsonObject().get("msg").getAsString();
    }

    static Stream<JsonObject> objects(JsonElement array) {
        // Throws if the element is not an array, which fails the test when a route returns an
        // error object instead.
        return StreamSupport.stream(array.getAsJsonArray().spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    /** The element of the array reply whose field has this value, or null. */
    static JsonObject find(JsonElement array, String field, String value) {
        // Calls getAsString on the field of every element it checks, so each of those elements
        // needs the field.
        return objects(array).filter(o -> o.get(field).getAsString().equals(value)).findFirst().orElse(null);
    }

    /** One field of every element, as [a, b]. */
    static String column(JsonElement array, String field) {
        // Example: elements named Parent and Other give "[Parent, Other]", the form the expected
        // strings use.
        return objects(array).map(o -> o.get(field).getAsString()).toList().toString();
    }

    /** The values of these fields, joined by spaces. */
    static String fields(JsonObject object, String... names) {
        // Empty values still get a separator, so an empty field shows up as a double space.
        return Arrays.stream(names).map(name -> object.get(name).getAsString()).collect(Collectors.joining(" "));
    }

    /**
     * Reply given for malformed ids, for numbers that cannot be read and for unknown permission
     * keys, in place of a named message.
     */
    static final String UNKNOWN_ERROR = "Got unknown error. Turn on debug for more info";

    static String createGroup(String name) throws Exception {
        assertEquals("Group " + name + " created", msg("groups/createGroup", "{'name':'" + name + "'}"));
        // Returns the group's key so callers can check that a rename or an export keeps it.
        return post("getGroupInfo", "{'name':'" + name + "'}").getAsJsonObject().get("key").getAsString();
    }

    @Test
    void everyJoinedPlayerIsAUser() throws Exception {
        JsonObject alice = find(post("getUsers", ""), "name", "Alice");
        assertEquals(ALICE, alice.get("uuid").getAsString());
        assertEquals("", alice.get("prefix").getAsString());
        // Carol joins after startup and shows up as a user without a restart.
        server.send("join Carol");
        server.await("Carol joined the game");
        assertEquals(uuid("Carol"), find(post("getUserNames", ""), "name", "Carol").get("uuid").getAsString());
    }

    @Test
    void updateUserAndGetUserInfo() throws Exception {
        // The prefix carries a § colour code.
        assertEquals("User Bob updated", msg("users/updateUser", "{'id':'" + BOB + "','prefix':'§aVIP','suffix':'*','superadmin':true}"));
        // Waiting for both log lines makes sure the update has been applied before it is read
        // back.
        server.await("Set Bob prefix to §aVIP");
        server.await("Set Bob suffix to *");
        JsonObject byName = post("getUserInfo", "{'name':'Bob'}").getAsJsonObject();
        // A prefix sent with § is reported with & in its place.
        assertEquals("&aVIP", byName.get("prefix").getAsString());
        assertTrue(byName.get("superAdmin").getAsBoolean());
        // suffix is left out, so it keeps "*", while an empty prefix and superadmin false clear
        // those two fields.
        msg("users/updateUser", "{'id':'" + BOB + "','prefix':'','superadmin':false}");
        JsonObject byUuid = post("getUserInfo", "{'uuid':'" + BOB + "'}").getAsJsonObject();
        assertEquals("Bob", byUuid.get("name").getAsString());
        assertEquals("", byUuid.get("prefix").getAsString());
        assertEquals("*", byUuid.get("suffix").getAsString());
        assertFalse(byUuid.get("superAdmin").getAsBoolean());
        // A dollar sign followed by a digit is stored literally, as the next check reads back.
        assertEquals("User Bob updated", msg("users/updateUser", "{'id':'" + BOB + "','prefix':'$5 Rank'}"));
        assertEquals("$5 Rank", post("getUserInfo", "{'name':'Bob'}").getAsJsonObject().get("prefix").getAsString());
        assertEquals("Player not found", msg("users/updateUser", "{'id':'" + uuid("Nobody") + "','prefix':'p'}"));
        assertEquals("Player not found", msg("getUserInfo", "{'name':'Nobody'}"));
        assertEquals("Player not found", msg("getUserInfo", "{'uuid':'" + uuid("Nobody") + "'}"));
        // A string that is not a UUID gives UNKNOWN_ERROR, while a well-formed UUID of no known
        // player gives "Player not found".
        assertEquals(UNKNOWN_ERROR, msg("getUserInfo", "{'uuid':'bad'}"));
    }

    @Test
    void addAndDeleteSuperAdmin() throws Exception {
        assertEquals("Added SuperAdmin Alice", msg("users/addSuperAdmin", "{'id':'" + ALICE + "'}"));
        assertTrue(find(post("getUserNames", ""), "name", "Alice").get("superAdmin").getAsBoolean());
        assertEquals("Deleted SuperAdmin Alice", msg("users/deleteSuperAdmin", "{'id':'" + ALICE + "'}"));
        assertFalse(find(post("getUsers", ""), "name", "Alice").get("superAdmin").getAsBoolean());
        assertEquals("Player not found", msg("users/addSuperAdmin", "{'id':'" + uuid("Nobody") + "'}"));
        assertEquals(UNKNOWN_ERROR, msg("users/addSuperAdmin", "{'id':'bad'}"));
        assertEquals("Player not found", msg("users/deleteSuperAdmin", "{'id':'" + uuid("Nobody") + "'}"));
    }

    @Test
    void createGroupAndReadIt() throws Exception {
        assertEquals("Group Staff created", msg("groups/createGroup",
            "{'name':'Staff','prefix':'§cS','suffix':'!','server':'lobby','world':'nether','priority':7,'default':true,'icon':'stone'}"));
        JsonObject info = post("getGroupInfo", "{'name':'Staff'}").getAsJsonObject();
        // The six fields are joined with spaces and compared in one go.
        assertEquals("&cS ! lobby nether 7 true", fields(info, "prefix", "suffix", "server", "world", "priority", "default"));
        // The getGroups element equals the getGroupInfo object field for field.
        assertEquals(info, find(post("getGroups", ""), "name", "Staff"));
        assertEquals(7, find(post("getGroupNames", ""), "key", info.get("key").getAsString()).get("priority").getAsInt());
        assertEquals("Missing name", msg("groups/createGroup", "{}"));
        // Priority 0 is rejected with a message because the minimum is 1; a priority that is not a
        // number gives UNKNOWN_ERROR instead.
        assertEquals("Priority to low. min is 1", msg("groups/createGroup", "{'name':'Zero','priority':0}"));
        assertEquals(UNKNOWN_ERROR, msg("groups/createGroup", "{'name':'Letters','priority':'high'}"));
        assertEquals("Group not found", msg("getGroupInfo", "{'name':'Nobody'}"));
        assertEquals("Missing group name", msg("getGroupInfo", "{}"));
    }

    @Test
    void updateGroupRenamesAndSetsEachField() throws Exception {
        String key = createGroup("Old");
        // Non-empty values are set first so the next update shows that empty strings overwrite
        // them.
        msg("groups/updateGroup", "{'oldName':'Old','prefix':'p','suffix':'s','server':'s1','world':'w1'}");
        // A successful updateGroup replies with an empty msg.
        assertEquals("", msg("groups/updateGroup",
            "{'oldName':'Old','name':'New','prefix':'','suffix':'x','server':'','world':'w2','priority':3,'default':true,'icon':'dirt'}"));
        JsonObject info = post("getGroupInfo", "{'name':'New'}").getAsJsonObject();
        // The rename keeps the group's key.
        assertEquals(key, info.get("key").getAsString());
        // prefix and server are now empty: "", "x", "", "w2", "3", "true" joined by spaces give "
        // x  w2 3 true".
        assertEquals(" x  w2 3 true", fields(info, "prefix", "suffix", "server", "world", "priority", "default"));
        assertEquals("Priority to low. min is 1", msg("groups/updateGroup", "{'oldName':'New','priority':-1}"));
        // A priority sent as the string "5" is accepted, while 5.5 below gives UNKNOWN_ERROR.
        assertEquals("", msg("groups/updateGroup", "{'oldName':'New','priority':'5'}"));
        assertEquals("", msg("groups/updateGroup", "{'oldName':'New','prefix':'$5 Rank'}"));
        assertEquals("$5 Rank 5", fields(post("getGroupInfo", "{'name':'New'}").getAsJsonObject(), "prefix", "priority"));
        assertEquals(UNKNOWN_ERROR, msg("groups/updateGroup", "{'oldName':'New','priority':5.5}"));
        // After the rename the old name no longer resolves.
        assertEquals("Group does not exist", msg("groups/updateGroup", "{'oldName':'Old'}"));
        assertEquals("Missing oldName", msg("groups/updateGroup", "{}"));
    }

    @Test
    void deleteGroupLeavesUsersAndInheritingGroups() throws Exception {
        createGroup("Doomed");
        createGroup("Heir");
        // Heir inherits Doomed and Bob belongs to Doomed, so the delete has to clear both links.
        msg("groups/addInherit", "{'oldName':'Heir','inherit':'Doomed'}");
        msg("users/addGroupUser", "{'id':'" + BOB + "','group':'Doomed'}");
        assertEquals("Group Doomed deleted", msg("groups/deleteGroup", "{'oldName':'Doomed'}"));
        assertNull(find(post("getGroupNames", ""), "name", "Doomed"));
        assertNull(find(post("getUserGroups", "{'id':'" + BOB + "'}"), "name", "Doomed"));
        assertEquals("[]", post("getGroupInherits", "{'name':'Heir'}").toString());
        // The inherit is gone from the export of Heir as well as from getGroupInherits.
        assertEquals("[]", post("export/exportGroup", "{'name':'Heir'}").getAsJsonArray().get(0).getAsJsonObject().get("inherits").toString());
        assertEquals("Group not found", msg("groups/deleteGroup", "{'oldName':'Doomed'}"));
    }

    @Test
    void groupPermissions() throws Exception {
        String key = createGroup("Builder");
        assertEquals("Permission added", msg("groups/addPermissionGroup",
            "{'oldName':'Builder','permission':'build.fly','expiration':3600,'positive':false,'world':'nether','server':''}"));
        msg("groups/addPermissionGroup", "{'oldName':'Builder','permission':'build.place'}");
        // The same permission with a different world is a separate entry, which makes three in
        // all.
        msg("groups/addPermissionGroup", "{'oldName':'Builder','permission':'build.place','world':'end'}");
        JsonArray permissions = post("getGroupPermissions", "{'name':'Builder'}").getAsJsonArray();
        assertEquals(3, permissions.size());
        JsonObject fly = find(permissions, "permission", "build.fly");
        // The empty server leaves a double space before "false".
        assertEquals("group Builder " + key + " false nether  false", fields(fly, "holderType", "holderName", "holder", "positive", "world", "server", "permanent"));
        // 3600 seconds comes back as about 3_600_000 milliseconds; a minute of slack covers the
        // time between the request and the read.
        assertTrue(Math.abs(fly.get("expiration").getAsLong() - 3_600_000) < 60_000);
        assertTrue(find(permissions, "permission", "build.place").get("permanent").getAsBoolean());
        // Deleting by permission name removes both build.place entries, leaving only build.fly.
        assertEquals("Deleted permission build.place from group Builder", msg("groups/deletePermissionGroup", "{'oldName':'Builder','permission':'build.place'}"));
        assertEquals("[build.fly]", column(post("getGroupPermissions", "{'name':'Builder'}"), "permission"));
        assertEquals("Missing permission", msg("groups/deletePermissionGroup", "{'oldName':'Builder'}"));
        assertEquals("Missing permission", msg("groups/addPermissionGroup", "{'oldName':'Builder'}"));
        // An expiration that is not a number gives UNKNOWN_ERROR.
        assertEquals(UNKNOWN_ERROR, msg("groups/addPermissionGroup", "{'oldName':'Builder','permission':'build.fly','expiration':'soon'}"));
        assertEquals("Group not found", msg("groups/addPermissionGroup", "{'oldName':'Nobody','permission':'a.b'}"));
        assertEquals("Group not found", msg("groups/deletePermissionGroup", "{'oldName':'Nobody','permission':'a.b'}"));
    }

    @Test
    void inherits() throws Exception {
        createGroup("Child");
        createGroup("Parent");
        createGroup("Other");
        assertEquals("Added inherit Parent to group Child", msg("groups/addInherit", "{'oldName':'Child','inherit':'Parent'}"));
        msg("groups/addInherit", "{'oldName':'Child','inherit':'Other'}");
        // Inherits are listed in the order they were added.
        assertEquals("[Parent, Other]", column(post("getGroupInherits", "{'name':'Child'}"), "name"));
        assertEquals("Removed inherit Other from group Child", msg("groups/removeInherit", "{'oldName':'Child','inherit':'Other'}"));
        assertEquals("[Parent]", column(post("getGroupInherits", "{'name':'Child'}"), "name"));
        // An unknown inherit and an unknown group give different messages.
        assertEquals("Inherit Group not found", msg("groups/addInherit", "{'oldName':'Child','inherit':'Nobody'}"));
        assertEquals("Missing inherit", msg("groups/removeInherit", "{'oldName':'Child'}"));
        assertEquals("Group not found", msg("groups/addInherit", "{'oldName':'Nobody','inherit':'Parent'}"));
    }

    @Test
    void userGroupsWithAndWithoutExpiry() throws Exception {
        createGroup("Vip");
        createGroup("Trial");
        assertEquals("Added group Vip to user Alice", msg("users/addGroupUser", "{'id':'" + ALICE + "','group':'Vip'}"));
        msg("users/addGroupUser", "{'id':'" + ALICE + "','group':'Trial','expiry':60}");
        // Waits for the expiry log line before reading the groups back.
        server.await("Set group Trial expiry to 60");
        JsonElement groups = post("getUserGroups", "{'id':'" + ALICE + "'}");
        // A group added with no expiry reports a negative value.
        assertTrue(find(groups, "name", "Vip").get("expiry").getAsLong() < 0);
        // 60 seconds comes back as about 60_000 milliseconds, within ten seconds.
        assertTrue(Math.abs(find(groups, "name", "Trial").get("expiry").getAsLong() - 60_000) < 10_000);
        assertEquals("Group Trial deleted", msg("users/deleteGroupUser", "{'id':'" + ALICE + "','group':'Trial'}"));
        assertNull(find(post("getUserGroups", "{'id':'" + ALICE + "'}"), "name", "Trial"));
        assertEquals("Group not found", msg("users/addGroupUser", "{'id':'" + ALICE + "','group':'Nobody'}"));
        assertEquals("Missing group name", msg("users/addGroupUser", "{'id':'" + ALICE + "'}"));
        assertEquals("Missing id", msg("users/deleteGroupUser", "{}"));
        assertEquals("Player not found", msg("users/deleteGroupUser", "{'id':'" + uuid("Nobody") + "','group':'Vip'}"));
        assertEquals(UNKNOWN_ERROR, msg("users/deleteGroupUser", "{'id':'bad','group':'Vip'}"));
    }

    @Test
    void userPermissions() throws Exception {
        // expiration 0 makes the permission permanent, as the next check reads.
        assertEquals("Added permission kit.vip to user Alice", msg("users/addPermissionUser",
            "{'id':'" + ALICE + "','permission':'kit.vip','expiration':0,'server':'hub','world':''}"));
        msg("users/addPermissionUser", "{'id':'" + ALICE + "','permission':'kit.gone'}");
        JsonObject vip = find(post("getUserPermissions", "{'uuid':'" + ALICE + "'}"), "permission", "kit.vip");
        // The empty world leaves a double space before "true".
        assertEquals("user Alice " + ALICE + " hub  true", fields(vip, "holderType", "holderName", "holder", "server", "world", "permanent"));
        assertEquals("Deleted permission kit.gone from user Alice", msg("users/deletePermissionUser", "{'id':'" + ALICE + "','permission':'kit.gone'}"));
        assertNull(find(post("getUserPermissions", "{'uuid':'" + ALICE + "'}"), "permission", "kit.gone"));
        assertEquals("Missing permission id", msg("users/deletePermissionUser", "{'id':'" + ALICE + "'}"));
        assertEquals("Player not found", msg("users/deletePermissionUser", "{'id':'" + uuid("Nobody") + "','permission':'kit.vip'}"));
        // getUserPermissions takes the player under uuid, while the users routes take id; a
        // malformed value gives UNKNOWN_ERROR on both.
        assertEquals(UNKNOWN_ERROR, msg("getUserPermissions", "{'uuid':'bad'}"));
        assertEquals(UNKNOWN_ERROR, msg("users/addPermissionUser", "{'id':'bad','permission':'kit.a'}"));
        assertEquals("Player not found", msg("users/addPermissionUser", "{'id':'" + uuid("Nobody") + "','permission':'kit.a'}"));
        assertEquals(UNKNOWN_ERROR, msg("users/addPermissionUser", "{'id':'" + ALICE + "','permission':'kit.a','expiration':'soon'}"));
    }

    @Test
    void getPermissionsAndUpdatePermission() throws Exception {
        createGroup("Keyed");
        msg("groups/addPermissionGroup", "{'oldName':'Keyed','permission':'a.b'}");
        msg("users/addPermissionUser", "{'id':'" + BOB + "','permission':'c.d'}");
        JsonArray all = post("getPermissions", "").getAsJsonArray();
        JsonObject ab = find(all, "permission", "a.b");
        // A group's permission reports holderType group and a user's reports user.
        assertEquals("group user", ab.get("holderType").getAsString() + " " + find(all, "permission", "c.d").get("holderType").getAsString());
        // No two permissions in the whole list share a key.
        assertEquals(all.size(), objects(all).map(p -> p.get("key")).distinct().count());
        // oldPermission is the permission's integer key, not its name.
        assertEquals("Updated permission e.f", msg("updatePermission",
            "{'oldPermission':" + ab.get("key").getAsInt() + ",'permission':'e.f','positive':false,'expiration':120,'world':'w','server':'s'}"));
        // The updated permission is still found under Keyed, so the update kept its holder.
        JsonObject ef = find(post("getGroupPermissions", "{'name':'Keyed'}"), "permission", "e.f");
        // A 120-second expiration makes it non-permanent.
        assertEquals("false w s false", fields(ef, "positive", "world", "server", "permanent"));
        assertEquals("Missing oldPermission", msg("updatePermission", "{}"));
        // A key that matches no permission gives UNKNOWN_ERROR rather than a named message.
        assertEquals(UNKNOWN_ERROR, msg("updatePermission", "{'oldPermission':99999,'permission':'x'}"));
    }

    @Test
    void getSettingsAnswersTheRegistry() throws Exception {
        String registry = Files.readString(dir.resolve("plugins/UltraPermissions/Registry.json"));
        assertTrue(registry.contains("5.0.0"));
        // getSettings answers with the Registry.json content as parsed JSON.
        assertEquals(JsonParser.parseString(registry), post("getSettings", ""));
        // Each request closes the file again: no descriptor of the server process points at it.
        String file = dir.resolve("plugins/UltraPermissions/Registry.json").toRealPath().toString();
        // Checks each child process of the test JVM through /proc, so this part runs only where
        // /proc exists, as on Linux.
        for (ProcessHandle child : ProcessHandle.current().children().toList()) {
            try (Stream<Path> fds = Files.list(Path.of("/proc", String.valueOf(child.pid()), "fd"))) {
                for (Path fd : fds.toList()) {
                    // The canonical path of a /proc fd link is the file that descriptor has open.
                    assertNotEquals(file, fd.toFile().getCanonicalPath());
                }
            }
        }
    }

    @Test
    void exports() throws Exception {
        createGroup("Exported");
        createGroup("Base");
        msg("groups/addPermissionGroup", "{'oldName':'Exported','permission':'x.y'}");
        msg("groups/addInherit", "{'oldName':'Exported','inherit':'Base'}");
        msg("users/addGroupUser", "{'id':'" + BOB + "','group':'Exported'}");
        JsonObject group = find(post("export/exportGroups", ""), "name", "Exported");
        // exportGroups includes each group's permissions and inherits.
        assertEquals("x.y", group.getAsJsonArray("permissions").get(0).getAsJsonObject().get("permission").getAsString());
        assertEquals("[Base]", column(group.get("inherits"), "name"));
        // exportGroup replies with an array holding the one group, with the same key as in the
        // full export.
        assertEquals(group.get("key"), post("export/exportGroup", "{'name':'Exported'}").getAsJsonArray().get(0).getAsJsonObject().get("key"));
        JsonObject bob = find(post("export/exportUsers", ""), "name", "Bob");
        assertTrue(column(bob.get("groups"), "name").contains("Exported"));
        assertEquals(bob.get("groups"), find(post("export/exportUser", "{'name':'Bob'}"), "name", "Bob").get("groups"));
        // Looking the user up by uuid gives the same groups as by name.
        assertEquals(bob.get("groups"), find(post("export/exportUser", "{'uuid':'" + BOB + "'}"), "name", "Bob").get("groups"));
        assertEquals("Group not found", msg("export/exportGroup", "{'name':'Nobody'}"));
        assertEquals("Player not found", msg("export/exportUser", "{'name':'Nobody'}"));
        assertEquals("Player not found", msg("export/exportUser", "{'uuid':'" + uuid("Nobody") + "'}"));
        // A name sent as uuid is malformed and gives UNKNOWN_ERROR.
        assertEquals(UNKNOWN_ERROR, msg("export/exportUser", "{'uuid':'Bob'}"));
    }

    @Test
    void imports() throws Exception {
        createGroup("Existing");
        assertEquals("Imported group", msg("imports/importGroups", "[{'name':'Imp','icon':'stone','prefix':'&e','priority':4,'permissions':"
            + "[{'permission':'imp.a','world':'','server':'','expiration':0,'positive':false}],'inherits':[{'name':'ImpBase'}]},"
            + "{'name':'ImpBase','icon':'dirt','permissions':[],'inherits':[]},"
            + "{'name':'Existing','icon':'dirt','permissions':[{'permission':'not.added'}],'inherits':[]}]"));
        server.await("Import skipped. Group already exists");
        JsonObject imp = find(post("export/exportGroups", ""), "name", "Imp");
        assertEquals("&e 4 [ImpBase]", fields(imp, "prefix", "priority") + " " + column(imp.get("inherits"), "name"));
        assertFalse(find(post("getGroupPermissions", "{'name':'Imp'}"), "permission", "imp.a").get("positive").getAsBoolean());
        assertEquals("[]", post("getGroupPermissions", "{'name':'Existing'}").toString());

        String carol = uuid("Carol");
        server.send("join Carol");
        server.await("Carol joined the game");
        // old.one is added before the import so the check below shows whether the import kept it.
        msg("users/addPermissionUser", "{'id':'" + carol + "','permission':'old.one'}");
        assertEquals("Imported users", msg("imports/importUsers", "[{'uuid':'" + carol + "','name':'Carol','superAdmin':true,"
            + "'permissions':[{'permission':'new.one','expiration':0}],'groups':[{'name':'Imp'}]}]"));
        JsonObject exported = find(post("export/exportUser", "{'uuid':'" + carol + "'}"), "name", "Carol");
        // Only new.one is left, so importing a user replaces their permissions; superAdmin is
        // printed through toString as "true".
        assertEquals("[new.one] [Imp] true", column(exported.get("permissions"), "permission") + " " + column(exported.get("groups"), "name") + " " + exported.get("superAdmin"));
        // A group that does not exist makes the whole import fail, and Carol's groups stay [Imp].
        assertEquals(UNKNOWN_ERROR, msg("imports/importUsers", "[{'uuid':'" + carol + "','name':'Carol','permissions':[],'groups':[{'name':'Nobody'}]}]"));
        assertEquals("[Imp]", column(find(post("export/exportUser", "{'uuid':'" + carol + "'}"), "name", "Carol").get("groups"), "name"));
    }

    /** A server whose JVM decodes text as ISO-8859-1 by default: bodies are still read as UTF-8. */
    @Nested
    class OtherDefaultCharset {
        @TempDir
        static Path latin;
        static StandInServer other;

        @BeforeAll
        static void start() throws Exception {
            // The extra JVM argument sets this server's default charset to ISO-8859-1.
            other = new StandInServer(latin, List.of("-Dfile.encoding=ISO-8859-1"), "ultrapermissions/target/UltraPermissions.jar");
            other.send("join Alice");
            other.send("join Erin");
            other.await("Erin joined the game");
        }

        @AfterAll
        static void stop() throws Exception {
            other.close();
        }

        @Test
        void importUsersReadsTheBodyAsUtf8() throws Exception {
            // Sends raw double quotes because post only targets the main server and rewrites
            // quotes.
            other.http("/uperms/imports/importUsers", "[{\"uuid\":\"" + ALICE + "\",\"name\":\"Alice\",\"prefix\":\"é\",\"permissions\":[],\"groups\":[]}]");
            // The é must come back unchanged, which needs the body read as UTF-8 despite the
            // default charset.
            assertEquals("é", JsonParser.parseString(other.http("/uperms/getUserInfo", "{\"name\":\"Alice\"}").body()).getAsJsonObject().get("prefix").getAsString());
        }

        @Test
        void updateUserKeepsNonAsciiPrefix() throws Exception {
            other.http("/uperms/users/updateUser", "{\"id\":\"" + uuid("Erin") + "\",\"prefix\":\"é\"}");
            String info = other.http("/uperms/getUserInfo", "{\"name\":\"Erin\"}").body();
            assertEquals("é", JsonParser.parseString(info).getAsJsonObject().get("prefix").getAsString());
        }
    }

    @Test
    void deleteUser() throws Exception {
        server.send("join Dave");
        server.await("Dave joined the game");
        // Dave joins only in this test, so deleting him leaves the other tests' players alone.
        assertEquals("Deleted user Dave", msg("users/deleteUser", "{'id':'" + uuid("Dave") + "'}"));
        assertNull(find(post("getUserNames", ""), "name", "Dave"));
        // Deleting the same user a second time gives "Player not found".
        assertEquals("Player not found", msg("users/deleteUser", "{'id':'" + uuid("Dave") + "'}"));
        assertEquals(UNKNOWN_ERROR, msg("users/deleteUser", "{'id':'bad'}"));
    }

    /** A server without the UltraPermissions stand-in. */
    @Nested
    class NotInstalled {
        @TempDir
        static Path bare;
        static StandInServer without;

        @BeforeAll
        static void start() throws Exception {
            // This server is given only a directory and no plugin jar.
            without = new StandInServer(bare);
        }

        @AfterAll
        static void stop() throws Exception {
            without.close();
        }

        @Test
        void routesAnswerNotInstalled() throws Exception {
            assertEquals("Ultra Permissions version 5.0.0 or greater is not installed",
                JsonParser.parseString(without.http("/uperms/getGroups", "").body()).getAsJsonObject().get("msg").getAsString());
        }
    }
}
