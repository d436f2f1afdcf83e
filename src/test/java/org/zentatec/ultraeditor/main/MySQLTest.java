/*
 * Runs only when MYSQL_TEST_DB is set to a non-empty value, and points the plug-in's database
 * settings at the host, port, database and user named by the MYSQL_TEST_* variables. One test
 * checks that the connection opens at start and closes on stop. The other gives a wrong password
 * and checks that the error is logged while commands still work.
 */
package org.zentatec.ultraeditor.main;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/** The database connection on start, against the MariaDB that .ci/run starts (MYSQL_TEST_* name it). */
@EnabledIfEnvironmentVariable(named = "MYSQL_TEST_DB", matches = ".+")
class MySQLTest {

    static void configure(Path dir, String password) throws Exception {
        Path config = Files.createDirectories(dir.resolve("plugins/UltraEditor")).resolve("config.yml");
        // Written before StandInServer starts; it puts its port and auth lines ahead of these and
        // keeps them.
        Files.writeString(config, "mysql_host: " + System.getenv("MYSQL_TEST_HOST") + "\nmysql_port: " + System.getenv("MYSQL_TEST_PORT")
            + "\nmysql_db: " + System.getenv("MYSQL_TEST_DB") + "\nmysql_username: " + System.getenv("MYSQL_TEST_USER")
            + "\nmysql_password: " + password + "\n");
    }

    @Test
    void connectsOnStartAndClosesOnStop(@TempDir Path dir) throws Exception {
        configure(dir, System.getenv("MYSQL_TEST_PASSWORD"));
        try (StandInServer server = new StandInServer(dir)) {
            server.await("Connected to " + System.getenv("MYSQL_TEST_HOST"));
            server.send("stop");
            server.await("Connection closed");
        }
    }

    @Test
    void wrongPasswordIsLoggedAndThePluginStillWorks(@TempDir Path dir) throws Exception {
        configure(dir, "not-the-password");
        try (StandInServer server = new StandInServer(dir)) {
            server.await("Error while connecting to mysql");
            server.send("op Alice");
            server.send("join Alice");
            server.as("Alice", "/ultraeditor info", "Version:");
        }
    }
}
