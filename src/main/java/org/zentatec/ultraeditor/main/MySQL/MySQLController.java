/*
 * Holds one JDBC connection to a MySQL database whose settings come from the plugin config. init
 * must run before open, close or query, because open reads the fields init fills. query opens the
 * connection on demand and returns null if it still cannot connect.
 */
package org.zentatec.ultraeditor.main.MySQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.FileConfiguration;
import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.Main;
import org.zentatec.ultraeditor.main.translations.Translator;

public class MySQLController {

    Translator translator = new Translator();

    public Connection con;

    // config
    String mysql_host,
    mysql_db,
    mysql_username,
    mysql_password;
    int mysql_port;

    public void init(Main p) throws SQLException {

	FileConfiguration config = p.getConfig();

	mysql_host = (String) config.get("mysql_host");
	// Unboxing throws if mysql_port is absent or not stored as an integer.
	mysql_port = (Integer) config.get("mysql_port");
	mysql_db = (String) config.get("mysql_db");
	mysql_username = (String) config.get("mysql_username");
	mysql_password = (String) config.get("mysql_password");

    }

    public void open() throws SQLException {

	// "na" marks an unconfigured setting
	if (mysql_host.equals("na") || mysql_db.equals("na") ||
	    mysql_username.equals("na") || mysql_password.equals("na")) {
	    // Skipping the connect leaves con unchanged, so a never-opened controller stays closed.
	    return;
	}

	con = DriverManager.getConnection("jdbc:mysql://" + mysql_host + ":" + mysql_port + "/" + mysql_db + "", mysql_username, mysql_password);

	if (!closed()) {
	    Functions.SendDebug(translator.getSentence("mysql.connected").replaceAll("%host%", mysql_host) + ".");
	} else {
	    Functions.SendDebug(translator.getSentence("mysql.connError") + ".");
	}

    }

    public void close() throws SQLException {

	if (!closed()) {
	    Functions.SendDebug(translator.getSentence("mysql.closed") + ".");
	    con.close();
	}

    }

    /**
     * A null connection counts as closed, so callers need no null check.
     */
    public boolean closed() throws SQLException {
	if (con != null)
	    return con.isClosed();
	else
	    return true;
    }

    public ResultSet query(String sql) throws SQLException {

	ResultSet rs = null;

	if (closed())
	    open();

	// If the single open attempt failed, this logs and null is returned.
	if (!closed()) {
	    Statement stmt = con.createStatement();
	    rs = stmt.executeQuery(sql);
	} else {
	    Functions.SendDebug(translator.getSentence("mysql.notConnected") + ".");
	}

	return rs;
    }

}
