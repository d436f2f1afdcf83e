/*
 * Wraps a MySQL handle built from the given settings and prepares the database as soon as the
 * object is constructed. createDefault makes three key/value tables (a varchar(64) primary key
 * with a MEDIUMBLOB value) if they are absent, then seeds the registry with a Base64-encoded
 * "false" under triggerUpdate. Callers can then ask whether setup ran through and read the last
 * error from the wrapped handle. registerUpdate hands a six-value positional insert to the same
 * handle.
 */
package org.zentatec.ultraeditor.main.MySQL.storage;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.zentatec.ultraeditor.main.MySQL.MySQL;
import org.zentatec.ultraeditor.main.MySQL.MySQLSettings;

public class Storage {

    private final MySQL mysql;
    /**
     * Starts false and becomes true only at the end of createDefault, so it means the setup
     * statements were issued, not that each one succeeded.
     */
    private boolean connected;

    private final String OPERATORS_TABLE = "UltraEditor_Operators";
    private final String WHITELIST_TABLE = "UltraEditor_Whitelist";
    private final String REGISTRY_TABLE = "UltraEditor_Registry";

    /**
     * The constructor is private, so of() is the only entry point, and table creation always
     * happens during construction.
     */
    private Storage(MySQLSettings mySQLSettings) {
        this.connected = false;
        this.mysql = MySQL.of(mySQLSettings);
        createDefault();
    }

    public static Storage of(MySQLSettings mySqlSettings) {
        return new Storage(mySqlSettings);
    }

    public String getLatestErrorMessage() {
        return mysql.getLatestErrorMessage();
    }

    public boolean isConnected() {
        return connected;
    }

    public void createDefault() {
        mysql.update("CREATE TABLE IF NOT EXISTS " + OPERATORS_TABLE + " (`key` varchar(64), `value` MEDIUMBLOB, PRIMARY KEY (`key`) ) COLLATE='utf8_unicode_ci';");
        mysql.update("CREATE TABLE IF NOT EXISTS " + WHITELIST_TABLE + " (`key` varchar(64), `value` MEDIUMBLOB, PRIMARY KEY (`key`) ) COLLATE='utf8_unicode_ci';");
        mysql.update("CREATE TABLE IF NOT EXISTS " + REGISTRY_TABLE + " (`key` varchar(64), `value` MEDIUMBLOB, PRIMARY KEY (`key`) ) COLLATE='utf8_unicode_ci';");

        //Insert defaults

        String triggerUpdate = Base64.getEncoder().encodeToString("false".getBytes());

        // INSERT IGNORE leaves an existing triggerUpdate row alone, so the default value is
        // written only on the first run against an empty registry.
        mysql.update("INSERT IGNORE INTO " + REGISTRY_TABLE + " (`key`, `value`) VALUES ('triggerUpdate', '" + triggerUpdate + "')");
        connected = true;
    }

    //Registry
    public void registerUpdate(String discordId, String patreonId, String patreonTierRole, String patreonName, String patreonStatus, String type) {
        // Keys 1 to 6 are the positions of the six ? placeholders, taken in the same order as the
        // column list in the statement.
        Map<Integer, String> data = new HashMap<>();
        data.put(1, discordId);
        data.put(2, patreonId);
        data.put(3, patreonTierRole);
        data.put(4, patreonName);
        data.put(5, patreonStatus);
        data.put(6, type);
        mysql.update("INSERT INTO UltraEditor_Registry (discordId, patreonId, patreonTierRole, patreonName, patreonStatus, type) VALUES (?, ?, ?, ?, ?, ?);", data);
    }
}
