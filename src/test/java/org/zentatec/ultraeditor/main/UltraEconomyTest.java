/*
 * Drives the /uecon HTTP routes of one StandInServer, started once for the whole class with the
 * UltraEconomy jar and the players Alice and Bob, and checks reply messages, status codes and the
 * balances read back through getAccounts. Every test shares that server, so each one creates
 * currencies under its own names and finds them by name rather than by position. All money moves
 * target Alice, whose id is read from getAccounts once at startup. The helpers build JSON bodies
 * by string concatenation, post them, and parse the reply either as an array of objects or as an
 * object carrying msg.
 */
package org.zentatec.ultraeditor.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /uecon routes on the stand-in server with the UltraEconomy stand-in and two players joined. */
class UltraEconomyTest {
    @TempDir
    static Path dir;
    static StandInServer server;
    static String alice;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(dir, "ultraeconomy/target/UltraEconomy.jar");
        server.send("join Alice");
        server.send("join Bob");
        // Waits for Bob's join line so both players are on the server before Alice's account is
        // looked up below.
        server.await("Bob joined the game");
        // Alice's id is taken from the server's own account list, so the money helpers send an id
        // the routes know.
        alice = account("Alice").get("uuid").getAsString();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Parses the body as a JSON array of objects; if the reply is an error object instead,
     * getAsJsonArray throws and the test fails.
     */
    static List<JsonObject> list(String route, String body) throws Exception {
        return StreamSupport.stream(JsonParser.parseString(server.http("/uecon/" + route, body).body()).getAsJsonArray().spliterator(), false)
            .map(JsonElement::getAsJsonObject).collect(Collectors.toList());
    }

    /**
     * Reads only the msg field and ignores the status code; reply below also reports the code.
     */
    static String msg(String route, String body) throws Exception {
        return JsonParser.parseString(server.http("/uecon/" + route, body).body()).getAsJsonObject().get("msg").getAsString();
    }

    /** The reply's status code and msg, as "404 Missing id". */
    static String reply(String route, String body) throws Exception {
        HttpResponse<String> reply = server.http("/uecon/" + route, body);
        return reply.statusCode() + " " + JsonParser.parseString(reply.body()).getAsJsonObject().get("msg").getAsString();
    }

    /**
     * Names come back in server order, and updateCurrency and deleteCurrency take that order as
     * one-based ids, so index 0 here is id 1.
     */
    static List<String> names() throws Exception {
        return list("getCurrencies", "").stream().map(c -> c.get("name").getAsString()).collect(Collectors.toList());
    }

    static JsonObject currency(String name) throws Exception {
        // orElseThrow fails the calling test if no currency has this name.
        return list("getCurrencies", "").stream().filter(c -> c.get("name").getAsString().equals(name)).findFirst().orElseThrow();
    }

    static JsonObject account(String name) throws Exception {
        return list("getAccounts", "").stream().filter(a -> a.get("name").getAsString().equals(name)).findFirst().orElseThrow();
    }

    /**
     * place is "Bank" or "Hand" and picks the balanceBank or balanceHand object of Alice's
     * account.
     */
    static double balance(String place, String currency) throws Exception {
        return account("Alice").getAsJsonObject("balance" + place).get(currency).getAsDouble();
    }

    /**
     * Creating a name that already exists updates it rather than failing, as the first test shows,
     * so calling this twice with one name does not fail.
     */
    static void create(String name, int start) throws Exception {
        assertEquals("Currency created", msg("createCurrency", "{\"name\":\"" + name + "\",\"startbalance\":" + start + "}"));
    }

    /**
     * money is a double, so 4 goes out as 4.0 and -1 as -1.0; place is sent exactly as given, so
     * its case reaches the route unchanged.
     */
    static String money(String route, double money, String currency, String place) throws Exception {
        return msg(route, "{\"id\":\"" + alice + "\",\"money\":" + money + ",\"currency\":\"" + currency + "\",\"place\":\"" + place + "\"}");
    }

    @Test
    void createCurrencyStartsANewOneAndChangesAnExistingOne() throws Exception {
        assertEquals("Currency created", msg("createCurrency", "{\"name\":\"Coins\",\"desc\":\"Shiny\",\"icon\":\"gold nugget\",\"startbalance\":100,"
            + "\"pluralformat\":\"coins\",\"singularformat\":\"coin\",\"payable\":false,\"tradable\":true,\"withdrawable\":false}"));
        JsonObject coins = currency("Coins");
        assertEquals("Shiny", coins.get("desc").getAsString());
        // The icon is sent as "gold nugget" and read back as GOLD_NUGGET.
        assertEquals("GOLD_NUGGET", coins.get("icon").getAsString());
        assertEquals(100, coins.get("startBal").getAsDouble());
        assertFalse(coins.get("isPayable").getAsBoolean());
        assertFalse(coins.get("isWithdrawable").getAsBoolean());
        // A second create under the same name changes desc but leaves one entry with the same key,
        // as the next three checks show.
        assertEquals("Currency created", msg("createCurrency", "{\"name\":\"Coins\",\"desc\":\"Dull\"}"));
        assertEquals(1, names().stream().filter("Coins"::equals).count());
        assertEquals("Dull", currency("Coins").get("desc").getAsString());
        assertEquals(coins.get("key"), currency("Coins").get("key"));
    }

    @Test
    void getCurrencyByName() throws Exception {
        create("Pearls", 3);
        // getCurrency replies with an array, and element 0 is the match.
        JsonObject pearls = list("getCurrency", "{\"name\":\"Pearls\"}").get(0);
        assertEquals("Pearls", pearls.get("name").getAsString());
        assertEquals(3, pearls.get("startBal").getAsDouble());
        assertEquals("Missing name", msg("getCurrency", "{}"));
        assertEquals("404 Currency not found", reply("getCurrency", "{\"name\":\"Nope\"}"));
    }

    @Test
    void updateCurrencyTakesAOneBasedIdAndSetsEachField() throws Exception {
        create("Old", 0);
        // Example: if "Old" is the third name, indexOf gives 2 and the id sent is 3.
        int id = names().indexOf("Old") + 1;
        assertEquals("Currency updated", msg("updateCurrency", "{\"id\":" + id + ",\"name\":\"New\",\"desc\":\"d\",\"icon\":\"diamond\",\"startbalance\":9,"
            + "\"pluralformat\":\"p\",\"singularformat\":\"s\",\"payable\":false,\"tradable\":false,\"withdrawable\":false}"));
        // The updated currency is read back at the same position, id - 1.
        JsonObject updated = list("getCurrencies", "").get(id - 1);
        assertEquals("New", updated.get("name").getAsString());
        assertEquals("d", updated.get("desc").getAsString());
        assertEquals("DIAMOND", updated.get("icon").getAsString());
        assertEquals(9, updated.get("startBal").getAsDouble());
        assertFalse(updated.get("isPayable").getAsBoolean() || updated.get("isTradable").getAsBoolean() || updated.get("isWithdrawable").getAsBoolean());
    }

    @Test
    void deleteCurrencyRemovesTheOneWhoseOneBasedIdWasSent() throws Exception {
        create("Doomed", 0);
        create("Neighbour", 0);
        assertEquals("Currency deleted", msg("deleteCurrency", "{\"id\":" + (names().indexOf("Doomed") + 1) + "}"));
        assertFalse(names().contains("Doomed"));
        assertEquals(1, names().stream().filter("Neighbour"::equals).count());
    }

    @Test
    void currencyIdsOutOfRangeOrNotANumber() throws Exception {
        create("Kept", 0);
        for (String route : List.of("updateCurrency", "deleteCurrency")) {
            // Ids 0 and size + 1 lie just outside 1..size and both give 404; a desc is sent so
            // that only the id is wrong.
            assertEquals("404 Currency not found", reply(route, "{\"id\":0,\"desc\":\"x\"}"));
            assertEquals("404 Currency not found", reply(route, "{\"id\":" + (names().size() + 1) + ",\"desc\":\"x\"}"));
            // An id that is not a number gives 400 rather than 404.
            assertEquals(400, server.http("/uecon/" + route, "{\"id\":\"one\"}").statusCode());
        }
        // "Kept" is still there once, so none of the rejected requests deleted or renamed
        // anything.
        assertEquals(1, names().stream().filter("Kept"::equals).count());
    }

    @Test
    void getAccountsHasEveryJoinedPlayerWithStartBalances() throws Exception {
        // Shells is created after Bob joined, yet his account gets start balance 7 in hand and 0
        // in the bank.
        create("Shells", 7);
        JsonObject bob = account("Bob");
        assertEquals(7, bob.getAsJsonObject("startBalance").get("Shells").getAsDouble());
        assertEquals(7, bob.getAsJsonObject("balanceHand").get("Shells").getAsDouble());
        assertEquals(0, bob.getAsJsonObject("balanceBank").get("Shells").getAsDouble());
    }

    /** With a currency of start balance 10 and 5 added to the bank first, moves bank and hand money by route and checks the results. */
    static void moves(String route, String reply, double bank, double hand, double bankAfter, double handAfter) throws Exception {
        // Each currency is named after its route, so the three tests using this helper never share
        // balances. Worked: addMoney gives bank 5 + 2.5 = 7.5 and hand 10 + 4 = 14; removeMoney
        // gives 5 - 1.5 = 3.5 and 10 - 4 = 6; setMoney gives 2 and 3.
        create(route, 10);
        money("addMoney", 5, route, "bank");
        assertEquals(reply + " bank", money(route, bank, route, "bank"));
        assertEquals(reply + " hand", money(route, hand, route, "hand"));
        assertEquals(bankAfter, balance("Bank", route));
        assertEquals(handAfter, balance("Hand", route));
    }

    @Test
    void addMoneyToBankAndHand() throws Exception {
        moves("addMoney", "Money added to", 2.5, 4, 7.5, 14);
    }

    @Test
    void removeMoneyFromBankAndHand() throws Exception {
        moves("removeMoney", "Money removed from", 1.5, 4, 3.5, 6);
    }

    @Test
    void setMoneySetsBankAndHand() throws Exception {
        moves("setMoney", "Money set in", 2, 3, 2, 3);
    }

    @Test
    void addMoneyRejectsBadAmountPlaceAndMissingFields() throws Exception {
        create("BadCoin", 0);
        // A negative amount is rejected by message.
        assertEquals("Invalid money", money("addMoney", -1, "BadCoin", "bank"));
        // "Bank" with a capital letter does not match "bank", so the place is rejected with 404
        // and this exact body.
        HttpResponse<String> place = server.http("/uecon/addMoney", "{\"id\":\"" + alice + "\",\"money\":1,\"currency\":\"BadCoin\",\"place\":\"Bank\"}");
        assertEquals(404, place.statusCode());
        assertEquals("{\"msg\":\"Invalid place\",\"status\":\"error\"}", place.body());
        assertEquals("Missing currency", msg("addMoney", "{\"id\":\"" + alice + "\",\"money\":1}"));
        // With only an id sent, the reply is "Missing issuer".
        assertEquals("Missing issuer", msg("addMoney", "{\"id\":\"" + alice + "\"}"));
        // None of the rejected calls changed the bank balance.
        assertEquals(0, balance("Bank", "BadCoin"));
    }

    @Test
    void moneyRoutesAnswerUnknownAndMalformedValues() throws Exception {
        create("Cents", 0);
        for (String route : List.of("addMoney", "removeMoney", "setMoney")) {
            // An unknown currency and the uuid of a player who never joined both give 404.
            assertEquals("404 Currency not found", reply(route, "{\"id\":\"" + alice + "\",\"money\":1,\"currency\":\"Nope\",\"place\":\"bank\"}"));
            assertEquals("404 Account not found", reply(route, "{\"id\":\"" + StandInServer.uuid("Nobody") + "\",\"money\":1,\"currency\":\"Cents\",\"place\":\"bank\"}"));
            // An id that is not a UUID and a money value that is not a number both give 400.
            assertEquals(400, server.http("/uecon/" + route, "{\"id\":\"Alice\",\"money\":1,\"currency\":\"Cents\",\"place\":\"bank\"}").statusCode());
            assertEquals(400, server.http("/uecon/" + route, "{\"id\":\"" + alice + "\",\"money\":\"one\",\"currency\":\"Cents\",\"place\":\"bank\"}").statusCode());
        }
        money("setMoney", 0.1, "Cents", "hand");
        // The double is compared exactly, so 0.1 must come back unchanged.
        assertEquals(0.1, balance("Hand", "Cents"));
    }

    @Test
    void notInstalledWithoutUltraEconomy(@TempDir Path bare) throws Exception {
        // This server gets only a directory and no plugin jar.
        try (StandInServer without = new StandInServer(bare)) {
            HttpResponse<String> reply = without.http("/uecon/getAccounts", "");
            // The route still answers 200 and reports the problem only in the body.
            assertEquals(200, reply.statusCode());
            assertEquals("{\"msg\":\"Ultra Economy version 1.3.0 or geater is not installed\",\"status\":\"error\"}", reply.body());
        }
    }
}
