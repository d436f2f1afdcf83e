/*
 * Static helpers shared across the plugin: readers for the plugin config, a debug channel to the
 * console and online operators, JSON builders that flatten permission-plugin groups and
 * permissions into maps, and small network and version utilities. The config readers and SendDebug
 * all go through Main.getInstance(), so they only work once the plugin instance exists.
 * createServer chains several helpers: it checks server.properties, looks up the public IP through
 * getIpAddress, reads port and auth from the config, and registers them remotely. Most failures
 * come back as sentinel strings such as "error" rather than exceptions, so callers must compare
 * return values.
 */
package org.zentatec.ultraeditor.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import me.TechsCode.UltraPermissions.storage.collection.PermissionList;
import me.TechsCode.UltraPermissions.storage.objects.Group;
import me.TechsCode.UltraPermissions.storage.objects.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Functions {

    /**
     * 62 symbols, so each character drawn below is one of 62 equally likely choices.
     */
    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static SecureRandom rnd = new SecureRandom();

    /**
     * Builds 40 characters, each picked independently by SecureRandom, which gives about 40 ×
     * log2(62) ≈ 238 bits of randomness; unlike the static helpers this is an instance method and
     * needs a Functions object.
     */
    public String randomString(){
        int len = 40;
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    /**
     * Throws IllegalStateException from Gson if the parsed text is valid JSON but not an object;
     * ParseJSONArray below does the same for non-arrays.
     */
    public static JsonObject ParseJSONObject(String json){
        return new JsonParser().parse(json).getAsJsonObject();
    }

    public static JsonArray ParseJSONArray(String json){
        return new JsonParser().parse(json).getAsJsonArray();
    }

    /**
     * With Bukkit's config API a missing key yields 0 here, null from getString and false from
     * getBoolean, so callers get these defaults rather than an error.
     */
    public static int GetPort(){
        return Main.getInstance().getConfig().getInt("port");
    }

    public static String GetAuth(){
        return Main.getInstance().getConfig().getString("auth");
    }

    public static Boolean GetConsoleDebug(){
        return Main.getInstance().getConfig().getBoolean("consoleDebug");
    }

    public static Boolean GetChatDebug(){
        return Main.getInstance().getConfig().getBoolean("chatDebug");
    }

    public static String GetLang(){
        return Main.getInstance().getConfig().getString("lang");
    }

    //------------------------------------------------------------------------------------------------------------------
    //MySQL Configs

    public boolean CheckAuth(String key){
        // If "auth" is missing, auth is null and equals throws, which the catch turns into false;
        // a null key against a set auth also gives false.
        String auth = Main.getInstance().getConfig().getString("auth");
        try{
            return auth.equals(key);
        }catch (Exception e){
            return false;
        }
    }

    public static String GetMySQL_Host(){
        return Main.getInstance().getConfig().getString("mysql_host");
    }

    public static String GetMySQL_Port(){
        return Main.getInstance().getConfig().getString("mysql_port");
    }

    public static String GetMySQL_DB(){
        return Main.getInstance().getConfig().getString("mysql_db");
    }

    public static String GetMySQL_Username(){
        return Main.getInstance().getConfig().getString("mysql_username");
    }

    public static String GetMySQL_Password(){
        return Main.getInstance().getConfig().getString("mysql_password");
    }

    public static Boolean GetMySQL_isSlave(){
        return Main.getInstance().getConfig().getBoolean("mysql_slave");
    }

    //------------------------------------------------------------------------------------------------------------------

    public static void SendDebug(String msg){
        // Both switches are checked on every call and are independent, so one message can go to
        // the console and to chat at once.
        if(GetConsoleDebug()){
            Bukkit.getLogger().info("[UltraEditor] "+msg+" ");
        }

        if(GetChatDebug()){
            for (Player all : Bukkit.getServer().getOnlinePlayers()) {
                // Chat debug is limited to operators; other online players never receive it.
                if (all.isOp()) {
                    all.sendMessage("[UltraEditor] "+msg+" ");
                }
            }
        }
    }

    public static JSONObject createGroupJson(Group g){
        JSONObject obj = new JSONObject();
        obj.put("key", g.getKey());
        obj.put("name", g.getName());
        // The icon field is always the fixed string "deprecated", whatever the group holds.
        obj.put("icon", "deprecated");
        if(g.getPrefix().isPresent()){
            String prefix = g.getPrefix().get();
            // Section signs become '&', so "§aAdmin" is sent as "&aAdmin"; absent prefixes,
            // suffixes, servers and worlds are written as empty strings so every key is always
            // present.
            prefix = prefix.replace("§","&");
            obj.put("prefix", prefix);
        }else{
            obj.put("prefix", "");
        }

        if(g.getSuffix().isPresent()){
            String suffix = g.getSuffix().get();
            suffix = suffix.replace("§","&");
            obj.put("suffix", suffix);
        }else{
            obj.put("suffix", "");
        }

        if(g.getServer().isPresent()){
            String server = g.getServer().get();
            obj.put("server", server);
        }else{
            obj.put("server", "");
        }

        if(g.getWorld().isPresent()){
            String world = g.getWorld().get();
            obj.put("world", world);
        }else{
            obj.put("world", "");
        }

        obj.put("priority", g.getPriority());
        obj.put("default", g.isDefault());
        return obj;
    }

    public static JSONArray createGroupPermissionJson(Supplier<PermissionList> permissionSupplier){
        JSONArray permissions = new JSONArray();
        // The supplier is called once, and one JSON object is added per permission in the order
        // the list yields them.
        for (Permission permission : permissionSupplier.get()) {
            JSONObject permissionObj = new JSONObject();
            permissionObj.put("key", permission.getKey());
            permissionObj.put("id", permission.getId());
            permissionObj.put("permission", permission.getName());

            if(permission.getWorld().isPresent()){
                permissionObj.put("world", permission.getWorld().get());
            }else{
                permissionObj.put("world", "");
            }

            if(permission.getServer().isPresent()){
                permissionObj.put("server", permission.getServer().get());
            }else{
                permissionObj.put("server", "");
            }

            permissionObj.put("positive", permission.isPositive());
            permissionObj.put("bungeePermission", permission.isBungeePermission());
            permissionObj.put("expired", permission.isExpired());
            // Stores the time left in milliseconds relative to now rather than the absolute
            // timestamp, so an expiration 5000 ms ahead is sent as 5000 and a past one as a
            // negative number.
            permissionObj.put("expiration", permission.getExpiration()-System.currentTimeMillis());
            permissionObj.put("permanent", permission.isPermanent());
            permissions.add(permissionObj);
        }
        return permissions;
    }

    public static String getHTML(String urlToRead) throws Exception {
        StringBuilder result = new StringBuilder();
        URL url = new URL(urlToRead);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            // Lines are appended without separators, so a body of "a\nb" comes back as "ab"; bytes
            // are decoded with the platform default charset.
            for (String line; (line = reader.readLine()) != null;) {
                result.append(line);
            }
        }
        conn.disconnect();
        return result.toString();
    }

    public static int compareVersions(String version1, String version2){
        int comparisonResult = 0;

        //split version string to array by regular expression, after dropping a suffix such as
        //"-SNAPSHOT" or " beta" from the first character that is neither digit nor dot
        String[] version1Splits = version1.replaceAll("[^0-9.].*", "").split("\\.");
        String[] version2Splits = version2.replaceAll("[^0-9.].*", "").split("\\.");

        // Missing trailing components count as 0, so "1.0" and "1" compare equal; a string whose
        // cleaned form has an empty component, such as "" or "1..2", makes parseInt throw
        // NumberFormatException.
        int maxLengthOfVersionSplits = Math.max(version1Splits.length, version2Splits.length);

        for(int i = 0; i < maxLengthOfVersionSplits; i++){
            // Components are compared as integers, so "1.10" sorts above "1.9".
            Integer v1 = i < version1Splits.length ? Integer.parseInt(version1Splits[i]) : 0;

            Integer v2 = i < version2Splits.length ? Integer.parseInt(version2Splits[i]) : 0;

            // The first differing component decides: "1.10-SNAPSHOT" vs "1.9" becomes [1,10] vs
            // [1,9], index 0 ties, index 1 gives 10 vs 9, so the result is positive.
            int compare = v1.compareTo(v2);
            if(compare != 0){
                comparisonResult = compare;
                break;
            }
        }

        return comparisonResult;
    }

    public static boolean pluginOutdated(String curVersion, String newVersion){
        // Strictly older only; an equal version such as "5.0.0" vs "5.0.0" is not outdated.
        return compareVersions(curVersion, newVersion) < 0;
    }

    public static boolean isPluginValid(String pluginName){
        // A plugin that is not loaded is invalid; a loaded plugin with no minimum listed below is
        // valid whatever its version.
        if(Bukkit.getPluginManager().getPlugin(pluginName) != null){
            String currentVersion = Bukkit.getPluginManager().getPlugin(pluginName).getDescription().getVersion();

            boolean outdated=false;
            if(pluginName.equals("UltraPermissions")){
                // For example an installed UltraPermissions 4.9.1 compares below 5.0.0, so
                // outdated is true and the method returns false.
                outdated = pluginOutdated(currentVersion, "5.0.0");
            }else if(pluginName.equals("UltraPunishments")){
                outdated = pluginOutdated(currentVersion, "1.7.9");
            }else if(pluginName.equals("UltraEconomy")){
                outdated = pluginOutdated(currentVersion, "1.3.0");
            }

            return !outdated;
        }else{
            return false;
        }
    }

    /**
     * Opens and closes a stream to a fixed public host; any I/O failure, including no network or a
     * refused connection, is reported as false rather than thrown.
     */
    public static boolean netIsAvailable() {
        try {
            final URL url = new URL("https://github.com/");
            final URLConnection conn = url.openConnection();
            conn.connect();
            conn.getInputStream().close();
            return true;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            return false;
        }
    }

    public static String getIpAddress(){
        // code to get IP Address
        try{
            URL urlObj = new URL("https://api.my-ip.io/ip.txt");
            URLConnection conn = urlObj.openConnection();
            // reads the response here
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line of the response is used as the address; an empty response
                // gives an empty string, not the error sentinel.
                String[] lines = reader.lines().collect(Collectors.joining("\n")).split("\n");
                return lines[0];
            }
        }catch(IOException e){
            SendDebug("Error while getting ip address");
            e.printStackTrace();
            // createServer checks for exactly this string, so changing it here requires changing
            // that comparison too.
            return "error getting ip";
        }
    }

    /**
     * Returns the first response line of the remote registration call as the server's id, or
     * "error" when server.properties is missing, unreadable or empty, when the IP lookup fails, or
     * when the request fails.
     */
    public static String createServer(){

        BufferedReader is = null;
        try {
            is = new BufferedReader(new FileReader("server.properties"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "error";
        }
        Properties sp = new Properties();
        try {
            sp.load(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }

        try {
            // The properties are loaded only to confirm the file has content; none of their values
            // are read afterwards.
            if(sp.isEmpty()){
                SendDebug("No properties found in server.properties");
                return "error";
            }

            String serverIp = getIpAddress();
            // A failed lookup must not be registered as the server's address.
            if(serverIp.equals("error getting ip")){
                return "error";
            }
            // A missing "port" key sends 0 and a missing "auth" sends "null", because
            // String.valueOf turns a null into that text before encoding.
            int apiPort = GetPort();
            String apiAuth = GetAuth();

            // registers this server remotely and reads back its id
            try{
                // IP and auth are URL-encoded so characters such as '&' or spaces cannot break the
                // query string; the encoding call's checked exception is an IOException and lands
                // in the catch below.
                URL urlObj = new URL("https://crons.serverhub.example/autoCreateServer.php?method=create&serverip="+URLEncoder.encode(String.valueOf(serverIp), "UTF-8")+"&port="+apiPort+"&auth="+URLEncoder.encode(String.valueOf(apiAuth), "UTF-8"));
                URLConnection conn = urlObj.openConnection();
                // reads the response here
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String[] lines = reader.lines().collect(Collectors.joining("\n")).split("\n");
                    // As in getIpAddress, only the first response line is returned, and it is
                    // returned unchanged without checking its form.
                    return lines[0];
                }
            }catch(IOException e){
                SendDebug("Error while getting languages");
                e.printStackTrace();
                return "error";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }
}
