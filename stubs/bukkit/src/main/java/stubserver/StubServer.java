// Stand-in for a Minecraft server running the Bukkit API: hosts the plug-ins in plugins/*.jar of the
// working directory, runs their tasks on a main thread at 20 ticks a second, and reads console verbs
// on standard input:
//   join NAME [WORLD X Y Z] | quit NAME | op NAME | deop NAME | as NAME /command args
//   tab NAME /command args | stop
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class StubServer implements Server, BukkitScheduler {
    private final Logger logger = Logger.getLogger("Minecraft");
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager = new SimplePluginManager(commandMap, logger);
    private final Map<UUID, StubPlayer> players = new ConcurrentHashMap<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private volatile boolean whitelist;
    private volatile boolean running = true;
    private long tick;
    private long taskCount;

    private record Task(long dueTick, long order, Runnable work) implements Comparable<Task> {
        @Override
        public int compareTo(Task other) {
            return dueTick != other.dueTick ? Long.compare(dueTick, other.dueTick) : Long.compare(order, other.order);
        }
    }

    public static void main(String[] args) throws Exception {
        new StubServer().run();
    }

    private void run() throws Exception {
        logger.setUseParentHandlers(false);
        // Writes to System.out and flushes each record; System.err stays open for what plug-ins print there.
        StreamHandler handler = new StreamHandler() {
            {
                setOutputStream(System.out);
            }

            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }

            @Override
            public synchronized void close() {
                flush();
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String text = "[" + record.getLevel() + "] " + formatMessage(record) + System.lineSeparator();
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += trace;
                }
                return text;
            }
        });
        logger.addHandler(handler);
        Bukkit.setServer(this);

        File properties = new File("server.properties");
        if (!properties.exists()) {
            Files.writeString(properties.toPath(), "server-port=25565\nonline-mode=false\nmotd=A stand-in server\n");
        }
        logger.info("Starting the stand-in server in " + new File("").getAbsolutePath());
        loadPlugins();
        logger.info("Done. Console verbs: join, quit, op, deop, as, tab, stop");

        Thread console = new Thread(this::readConsole, "console");
        console.setDaemon(true);
        console.start();
        while (running) {
            long started = System.currentTimeMillis();
            runDueTasks();
            Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - started)));
        }
        Plugin[] loaded = pluginManager.getPlugins();
        for (int i = loaded.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(loaded[i]);
        }
        logger.info("Stopped");
        System.out.flush();
        System.exit(0);
    }

    private void loadPlugins() {
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        List<Plugin> waiting = new ArrayList<>();
        for (File jar : jars) {
            try {
                waiting.add(pluginManager.loadPlugin(jar));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        // A plug-in is enabled once every loaded plug-in it soft-depends on is enabled.
        while (!waiting.isEmpty()) {
            // Only softdepend orders enabling here, and a cycle falls back to the first waiting
            // plug-in; Bukkit also orders plug-ins by depend and loadbefore and refuses one whose
            // depend is missing.
            Predicate<Plugin> ready = plugin -> plugin.getDescription().getSoftDepend().stream()
                .noneMatch(name -> waiting.stream().anyMatch(other -> other.getName().equals(name)));
            Plugin next = waiting.stream().filter(ready).findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            pluginManager.enablePlugin(next);
        }
    }

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                // Only leading blanks go: a trailing one asks tab for the next word.
                String verb = line.stripLeading();
                if (!verb.isBlank()) {
                    runTaskLater(null, () -> console(verb), 0);
                }
            }
        } catch (IOException e) {
            logger.warning("Console closed: " + e.getMessage());
        }
        runTaskLater(null, () -> running = false, 0);
    }

    private void console(String line) {
        String[] words = line.split("\\s+");
        String rest = line.substring(Math.max(0, line.indexOf('/')));
        switch (words[0]) {
            case "join" -> join(words);
            case "quit" -> named(words, player -> {
                // Leaving fires no PlayerQuitEvent here, unlike Bukkit.
                player.online = false;
                print(player.getName() + " left the game");
            });
            case "op" -> named(words, player -> player.setOp(true));
            case "deop" -> named(words, player -> player.setOp(false));
            case "as" -> online(words, player -> dispatch(player, rest, false));
            case "tab" -> online(words, player -> dispatch(player, rest, true));
            case "stop" -> running = false;
            default -> print("Unknown verb: " + words[0] + " (join, quit, op, deop, as, tab, stop)");
        }
    }

    private void join(String[] words) {
        if (words.length != 2 && words.length != 6) {
            print("Usage: join NAME [WORLD X Y Z]");
            return;
        }
        StubPlayer player = (StubPlayer) getOfflinePlayer(words[1]);
        String world = words.length == 6 ? words[2] : "world";
        try {
            player.location = words.length == 6
                ? new Location(() -> world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]))
                : new Location(() -> world, 0, 64, 0);
        } catch (NumberFormatException e) {
            print("Usage: join NAME [WORLD X Y Z]");
            return;
        }
        // A refused player is turned away before any event fires; on Bukkit the whitelist refusal
        // is the result of a PlayerLoginEvent, which plug-ins can see and overturn.
        if (whitelist && !player.isWhitelisted() && !player.isOp()) {
            print("[kick " + player.getName() + "] You are not whitelisted on this server!");
            return;
        }
        player.seen = true;
        player.online = true;
        print(player.getName() + " joined the game");
        // Only PlayerJoinEvent fires; Bukkit fires its pre-login and login events before it.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void named(String[] words, Consumer<StubPlayer> action) {
        if (words.length < 2) {
            print("Usage: " + words[0] + " NAME");
            return;
        }
        action.accept((StubPlayer) getOfflinePlayer(words[1]));
        print("Done: " + String.join(" ", words));
    }

    private void online(String[] words, Consumer<StubPlayer> action) {
        StubPlayer player = words.length < 3 ? null : (StubPlayer) Bukkit.getPlayer(((StubPlayer) getOfflinePlayer(words[1])).getUniqueId());
        if (player == null || !words[2].startsWith("/")) {
            print("Usage: " + words[0] + " NAME /command args (the player must be online)");
            return;
        }
        action.accept(player);
    }

    private void dispatch(StubPlayer player, String typed, boolean complete) {
        String[] words = typed.substring(1).split(" ", -1);
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Command command = commandMap.getCommand(label);
        if (command == null) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (complete) {
                print("[tab " + player.getName() + "] " + String.join(" ", command.tabComplete(player, label, args)));
            } else {
                command.execute(player, label, args);
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + typed + "'", e);
            player.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    private void runDueTasks() {
        while (true) {
            Task next;
            synchronized (tasks) {
                if (tasks.isEmpty() || tasks.peek().dueTick > tick) {
                    tick++;
                    return;
                }
                next = tasks.poll();
            }
            try {
                next.work.run();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "A task threw an exception", e);
            }
        }
    }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        synchronized (tasks) {
            // The plug-in argument is ignored, so null and disabled plug-ins are accepted; Bukkit
            // rejects a null plug-in with IllegalArgumentException and a disabled one with
            // IllegalPluginAccessException.
            tasks.add(new Task(tick + Math.max(0, delayTicks), taskCount++, task));
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).collect(Collectors.toList());
    }

    @Override
    public Player getPlayer(UUID id) {
        StubPlayer player = players.get(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.computeIfAbsent(id, key -> new StubPlayer(this, key, null));
    }

    /** As on an offline-mode server, the UUID follows from the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StubPlayer player : players.values()) {
            if (name.equalsIgnoreCase(player.getName())) {
                return player;
            }
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return players.compute(id, (key, known) -> known != null && known.getName() != null ? known : new StubPlayer(this, key, name));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().stream().filter(player -> player.seen).toArray(OfflinePlayer[]::new);
    }

    @Override
    public Set<OfflinePlayer> getOperators() {
        return players.values().stream().filter(StubPlayer::isOp).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        return players.values().stream().filter(StubPlayer::isWhitelisted).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public boolean hasWhitelist() {
        return whitelist;
    }

    @Override
    public void setWhitelist(boolean value) {
        whitelist = value;
    }
}
