// Stand-in for the Paper server: plugins, events, services, commands, permissions and players, plus the actions tests and the console drive.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import me.arcaniax.hdb.StandInHeadDatabasePlugin;
import me.clip.placeholderapi.StandInPlaceholderAPIPlugin;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.StandInFloodgatePlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.Yaml;
import su.nightexpress.excellenteconomy.StandInExcellentEconomyPlugin;
import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;

/**
 * Implements the server, plugin manager and services manager as a single object, holding plugins,
 * services, commands, permission defaults and players in concurrent maps and copy-on-write lists.
 * Plugin loading and enabling, and the player and economy actions, pass through scheduler.call
 * rather than running on the caller's thread. Players are keyed by lowercased name from their
 * first join and stay in that map after quitting.
 */
public final class StandInServer implements Server, PluginManager, ServicesManager {
    private final File root;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final List<String> dispatched = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new Console();

    private StandInServer(File root) {
        this.root = root;
    }

    /** Starts a server in the folder, with the four stand-in plugins enabled. */
    public static StandInServer start(File root) {
        StandInServer server = new StandInServer(root);
        Bukkit.setServer(server);
        new File(root, "plugins").mkdirs();
        server.registerPlugin(new StandInFloodgatePlugin(), "floodgate", "1.0.0");
        server.registerPlugin(new StandInPlaceholderAPIPlugin(), "PlaceholderAPI", "1.0.0");
        server.registerPlugin(new StandInHeadDatabasePlugin(), "HeadDatabase", "1.0.0");
        server.registerPlugin(new StandInExcellentEconomyPlugin(), "ExcellentEconomy", "1.0.0");
        return server;
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void run(Runnable action) {
        scheduler.call(() -> {
            action.run();
            return null;
        });
    }

    /** Runs an action on the main thread and returns its result (tests call plugin code this way). */
    public <T> T sync(Callable<T> action) {
        return scheduler.call(action);
    }

    public void registerPlugin(JavaPlugin plugin, String name, String version) {
        scheduler.call(() -> enable(plugin, new PluginDescriptionFile(name, version), plugin.getClass().getClassLoader()));
    }

    /** Loads the plugin whose plugin.yml is on the thread's context class path (tests). */
    public JavaPlugin loadPlugin() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return scheduler.call(() -> load(loader));
    }

    /** Loads the plugin jar through its own class loader over the server's. */
    public JavaPlugin loadPlugin(File jar) {
        return scheduler.call(() -> load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader())));
    }

    private JavaPlugin load(ClassLoader loader) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml on the class path");
            yml = new Yaml().load(in);
        }
        String main = String.valueOf(yml.get("main"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((name, spec) -> {
                Map<?, ?> s = spec instanceof Map<?, ?> m ? m : Map.of();
                PluginCommand command = new PluginCommand(name.toString(), plugin);
                if (s.get("permission") != null) command.setPermission(s.get("permission").toString());
                commands.put(name.toString().toLowerCase(Locale.ROOT), command);
                if (s.get("aliases") instanceof List<?> aliases) {
                    aliases.forEach(alias -> commands.putIfAbsent(alias.toString().toLowerCase(Locale.ROOT), command));
                }
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((node, spec) -> permissionDefaults.put(node.toString().toLowerCase(Locale.ROOT),
                spec instanceof Map<?, ?> m && m.get("default") != null ? m.get("default").toString() : "op"));
        }
        return enable(plugin, new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version"))), loader);
    }

    private JavaPlugin enable(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
        plugins.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getName(), e);
            disable(plugin);
        }
        return plugin;
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
    }

    /** plugin.yml defaults: true, false, op, not op; a node nobody declared is for operators. */
    boolean defaultPermission(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node.toLowerCase(Locale.ROOT), "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    @Override public Plugin getPlugin(String name) { return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }

    /** Registers every @EventHandler method of the listener with its event's HandlerList. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit's plugin manager, this does not check that the plugin is enabled, so a
        // disabled plugin can still register listeners without an IllegalPluginAccessException.
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            HandlerList list;
            try {
                list = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No static getHandlerList() for " + method.getParameterTypes()[0].getName(), e);
            }
            list.register(handler.priority(), handler.ignoreCancelled(), event -> {
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /**
     * This skips Bukkit's thread check, which throws IllegalStateException when a synchronous
     * event is fired off the main thread, and it does not time handlers.
     */
    @Override public void callEvent(Event event) { event.getHandlers().call(event); }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The plugin argument is dropped and no ServiceRegisterEvent is fired, unlike Bukkit,
        // whose registration records the owning plugin.
        services.add(new RegisteredServiceProvider<>(service, provider, priority));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return services.stream().filter(r -> r.getService() == service).map(r -> (RegisteredServiceProvider<T>) r)
            .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    @Override public Player getPlayerExact(String name) { return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer player = known.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
        return player != null ? player : new StandInOfflinePlayer(id, null);
    }

    /** Offline mode: any name has its UUID; players who joined are returned as themselves. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer player = getOfflinePlayerIfCached(name);
        return player != null ? player : new StandInOfflinePlayer(uuid(name), name);
    }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs a plugin command; a console command nobody takes is recorded and printed as dispatched. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        // Only plugin commands run here. A console line that no plugin command takes is stored for
        // getDispatchedCommands and printed, whereas Paper would try vanilla commands and
        // otherwise send an unknown-command reply.
        if (command != null) return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (sender == console) {
            dispatched.add(line);
            System.out.println("[dispatched] " + line);
        } else {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
        return false;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54, got " + size);
        return new StandInInventory(size, title);
    }

    /**
     * The colour and style are ignored, while Bukkit builds the bar with both.
     */
    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style) { return new StandInBossBar(title); }
    /**
     * The name and Minecraft version are fixed strings rather than read from a running build.
     */
    @Override public String getName() { return "Paper"; }
    @Override public String getMinecraftVersion() { return "1.21.8"; }

    private static final class Console implements ConsoleCommandSender {
        /**
         * Console output goes to standard output with a prefix and stripped text, not through the
         * server logger as on Paper.
         */
        @Override public void sendMessage(String message) { System.out.println("[console] " + StandInPlayer.strip(message)); }
        @Override public void sendMessage(Component message) { sendMessage(StandInPlayer.plain(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public boolean isOp() { return true; }
    }

    // Actions for tests and the console; each runs on the main thread and is awaited.

    private StandInPlayer player(String name) {
        StandInPlayer player = known.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException("Unknown player " + name);
        return player;
    }

    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer player = player(name);
        if (!player.isOnline()) throw new IllegalStateException(name + " is offline");
        return player;
    }

    public StandInPlayer join(String name) {
        return scheduler.call(() -> {
            StandInPlayer player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name, uuid(name), scheduler));
            if (!player.isOnline()) {
                player.setOnline(true);
                online.add(player);
            }
            return player;
        });
    }

    /** Joins as a Bedrock player, known to Floodgate. */
    public StandInPlayer bedrock(String name) {
        return scheduler.call(() -> {
            FloodgateApi.getInstance().addBedrockPlayer(uuid(name));
            return join(name);
        });
    }

    /** Closes the inventory, fires PlayerQuitEvent, then the player is offline (still known). */
    public void quit(String name) {
        run(() -> {
            StandInPlayer player = onlinePlayer(name);
            player.closeInventory();
            player.closeDialog();
            callEvent(new PlayerQuitEvent(player));
            online.remove(player);
            player.setOnline(false);
            FloodgateApi.getInstance().removePlayer(player.getUniqueId());
        });
    }

    public void op(String name) { run(() -> player(name).setOp(true)); }
    public void perm(String name, String node, boolean value) { run(() -> player(name).setPermission(node, value)); }
    public void command(String name, String line) { run(() -> dispatchCommand(onlinePlayer(name), line.startsWith("/") ? line.substring(1) : line)); }
    public void click(String name, int slot) { run(() -> onlinePlayer(name).click(slot)); }
    public void close(String name) { run(() -> onlinePlayer(name).closeInventory()); }
    public void dialog(String name, int button, Map<String, String> inputs) { run(() -> onlinePlayer(name).clickDialog(button, inputs)); }
    public void form(String name, String... values) { run(() -> takeForm(name).answer(List.of(values))); }
    public void formClose(String name) { run(() -> takeForm(name).close()); }

    private Form takeForm(String name) {
        Form form = FloodgateApi.getInstance().takePendingForm(onlinePlayer(name).getUniqueId());
        if (form == null) throw new IllegalStateException(name + " has no open form");
        return form;
    }

    /** The player's pending form, else the open dialog or inventory. */
    public String show(String name) {
        return scheduler.call(() -> {
            StandInPlayer player = player(name);
            Form form = FloodgateApi.getInstance().getPendingForm(player.getUniqueId());
            return form != null ? form.describe() : player.describe();
        });
    }

    public void eco(String name, String currency, double amount) { run(() -> ExcellentEconomyAPI.instance().setBalance(uuid(name), currency, amount)); }
    public double bal(String name, String currency) { return scheduler.call(() -> ExcellentEconomyAPI.instance().balanceOf(uuid(name), currency)); }
    public void console(String line) { run(() -> dispatchCommand(console, line)); }
    public void waitTicks(int ticks) { scheduler.waitTicks(ticks); }
    public List<String> getDispatchedCommands() { return List.copyOf(dispatched); }

    /** Disables the plugins in reverse order, stops the threads and clears Bukkit's server. */
    public void stop() {
        run(() -> {
            for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
            HandlerList.unregisterAll();
        });
        scheduler.shutdown();
        Bukkit.setServer(null);
    }
}
