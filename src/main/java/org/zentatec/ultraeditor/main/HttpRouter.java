/*
 * Scans the plug-in's own jar for classes under the routs package and serves each one that
 * implements HttpHandler on an HttpServer bound to the configured port. start reads the jar and
 * registers a context per class through register. It then starts the server and only afterwards
 * stores it in the static field, which stop shuts down and clears. reload is stop followed by
 * start.
 */
package org.zentatec.ultraeditor.main;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.zentatec.ultraeditor.main.translations.Translator;

/**
 * The HTTP API. Every handler class under routs/ is served at /<its package below routs>/<ClassName>,
 * for example routs/server/get/getOnlinePlayers at /server/get/getOnlinePlayers. The running server
 * is held statically, so every instance (Main's and the command handler's) stops and reloads the
 * same one.
 */
public class HttpRouter {

    private static final String ROUTES = "org/zentatec/ultraeditor/main/routs/";

    private static HttpServer server;

    private final Translator translator = new Translator();

    public void start() throws IOException {
        int port = Functions.GetPort();
        // Backlog 0 lets the system pick its default, and create binds here, so a port already in
        // use fails with an IOException before any route is read.
        HttpServer created = HttpServer.create(new InetSocketAddress(port), 0);
        File jar = Main.getInstanceFile();
        try (JarFile classes = new JarFile(jar)) {
            Enumeration<JarEntry> entries = classes.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Skips non-class entries and nested or anonymous classes, whose names hold $.
                if (name.startsWith(ROUTES) && name.endsWith(".class") && !name.contains("$")) {
                    register(created, name.substring(0, name.length() - ".class".length()));
                }
            }
        }
        created.start();
        // Stored only after start returns, so if reading the jar throws, the field keeps its
        // previous value and the unstarted server is dropped.
        server = created;
        Main.getInstance().getLogger().info(translator.getSentence("api.enabled").replaceAll("%port%", String.valueOf(port)));
    }

    private void register(HttpServer created, String path) {
        try {
            // Loads and initializes the class with the plug-in's own loader; classes that are not
            // HttpHandler, such as getLocation, load but get no context.
            Class<?> route = Class.forName(path.replace('/', '.'), true, getClass().getClassLoader());
            if (HttpHandler.class.isAssignableFrom(route)) {
                // Cutting at ROUTES length minus one keeps its trailing slash as the path's
                // leading one: ROUTES + server/get/getOnlinePlayers becomes
                // /server/get/getOnlinePlayers. A class without an accessible no-arg constructor
                // throws here, is logged to debug, and the remaining routes still register.
                created.createContext(path.substring(ROUTES.length() - 1), (HttpHandler) route.getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            Functions.SendDebug("Could not register " + path + ": " + e);
        }
    }

    public void stop() {
        if (server != null) {
            // Delay 0 does not wait for open exchanges; clearing the field makes a second stop do
            // nothing.
            server.stop(0);
            server = null;
            Main.getInstance().getLogger().info(translator.getSentence("api.disabled"));
        }
    }

    public void reload() throws IOException {
        // Stopping first frees the port, so a reload onto the same port can bind again.
        stop();
        start();
    }
}
