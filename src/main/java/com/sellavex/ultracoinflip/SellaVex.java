/*
 * Boots the plugin: on enable it loads config.yml, gui.yml and a language file, builds each
 * manager and helper in a fixed order, registers two listeners and the /coinflip command, and may
 * start an asynchronous update check. Every part receives this plugin and reaches the others
 * through the Lombok getters on its fields, so those fields act as the shared registry. On disable
 * it refunds open games, flushes the transaction log and closes the database, skipping any part
 * that was never created.
 */
package com.sellavex.ultracoinflip;

import com.sellavex.ultracoinflip.adventure.AdventureHelper;
import com.sellavex.ultracoinflip.adventure.AdventureHelperWrapper;
import com.sellavex.ultracoinflip.bedrock.BedrockFormService;
import com.sellavex.ultracoinflip.bedrock.BedrockFormServiceFactory;
import com.sellavex.ultracoinflip.bedrock.NoOpBedrockFormService;
import com.sellavex.ultracoinflip.commands.CoinFlipCommand;
import com.sellavex.ultracoinflip.currency.CurrencyManager;
import com.sellavex.ultracoinflip.data.CoinFlipManager;
import com.sellavex.ultracoinflip.data.EarningsLimitManager;
import com.sellavex.ultracoinflip.data.HouseCoinFlipManager;
import com.sellavex.ultracoinflip.data.PlayerSettingsManager;
import com.sellavex.ultracoinflip.database.DatabaseManager;
import com.sellavex.ultracoinflip.database.TransactionLogger;
import com.sellavex.ultracoinflip.dialog.DialogService;
import com.sellavex.ultracoinflip.dialog.DialogServiceFactory;
import com.sellavex.ultracoinflip.dialog.NoOpDialogService;
import com.sellavex.ultracoinflip.event.GameEventCommandManager;
import com.sellavex.ultracoinflip.gui.GuiHelper;
import com.sellavex.ultracoinflip.gui.GuiManager;
import com.sellavex.ultracoinflip.gui.InventoryUpdateBatcher;
import com.sellavex.ultracoinflip.refund.RefundLimiter;
import com.sellavex.ultracoinflip.util.DebugManager;
import com.sellavex.ultracoinflip.util.DialogSupport;
import com.sellavex.ultracoinflip.util.FloodgateSupport;
import com.sellavex.ultracoinflip.util.GitHubReleaseChecker;
import com.sellavex.ultracoinflip.util.HeadDatabaseSupport;
import com.sellavex.ultracoinflip.util.SoundHelper;

import java.io.File;

import lombok.AccessLevel;
import lombok.Getter;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point: creates and wires every part on enable, settles open games on disable. */
@Getter
public class SellaVex extends JavaPlugin {

    /**
     * Excluded from the class-wide getter; getGUIConfig below is the accessor for this
     * configuration.
     */
    @Getter(AccessLevel.NONE)
    private FileConfiguration guiConfig;
    /**
     * Also excluded from the getter: text is read through getMessage, which falls back to the key
     * itself.
     */
    @Getter(AccessLevel.NONE)
    private FileConfiguration messages;
    private AdventureHelperWrapper adventureHelperWrapper;
    /** Null when the wrapper fell back to legacy text. */
    private AdventureHelper adventureHelper;
    /**
     * Lombok exposes this as isPlaceholderAPI(), which both text helpers check; it is set only
     * once, at enable, from whether the server has a plugin with that name.
     */
    private boolean placeholderAPI;
    private DebugManager debugManager;
    private DatabaseManager databaseManager;
    private EarningsLimitManager earningsLimitManager;
    private TransactionLogger transactionLogger;
    private RefundLimiter refundLimiter;
    private CurrencyManager currencyManager;
    private PlayerSettingsManager playerSettingsManager;
    private GameEventCommandManager gameEventCommandManager;
    private CoinFlipManager coinFlipManager;
    private HouseCoinFlipManager houseCoinFlipManager;
    private GuiHelper guiHelper;
    private SoundHelper soundHelper;
    private InventoryUpdateBatcher inventoryUpdateBatcher;
    private GuiManager guiManager;
    private DialogService dialogService;
    private BedrockFormService bedrockFormService;
    /** Set by the update check, which runs asynchronously. */
    private volatile boolean updateAvailable;

    @Override
    public void onEnable() {
        // Default files are copied only when absent, so edits already on disk are kept.
        saveDefaultConfig();
        guiConfig = YamlConfiguration.loadConfiguration(saveIfAbsent("gui.yml"));
        File english = saveIfAbsent("lang/en.yml");
        // Example: language set to de with no lang/de.yml on disk falls back to lang/en.yml, since
        // only the English file is copied from the jar here.
        File language = new File(getDataFolder(), "lang/" + getConfig().getString("language", "en") + ".yml");
        messages = YamlConfiguration.loadConfiguration(language.exists() ? language : english);

        debugManager = new DebugManager(this);
        adventureHelperWrapper = new AdventureHelperWrapper(this);
        // Callers that use this helper directly must handle the null case before calling it.
        adventureHelper = adventureHelperWrapper.hasAdventureSupport() ? new AdventureHelper(this) : null;
        placeholderAPI = getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
        HeadDatabaseSupport.init(this);

        // Storage comes first: the database is initialised before the earnings-limit schema is
        // created and the transaction logger is started, and currencies load before the game
        // managers are built.
        databaseManager = new DatabaseManager(this);
        databaseManager.init();
        earningsLimitManager = new EarningsLimitManager(this);
        earningsLimitManager.initSchema();
        transactionLogger = new TransactionLogger(this);
        transactionLogger.start();
        refundLimiter = new RefundLimiter();
        currencyManager = new CurrencyManager(this);
        currencyManager.load();
        playerSettingsManager = new PlayerSettingsManager(this);
        gameEventCommandManager = new GameEventCommandManager(this);
        coinFlipManager = new CoinFlipManager(this);
        // The game manager is also an event listener and is registered as soon as it is built.
        getServer().getPluginManager().registerEvents(coinFlipManager, this);
        houseCoinFlipManager = new HouseCoinFlipManager(this);
        guiHelper = new GuiHelper(this);
        soundHelper = new SoundHelper(this);
        inventoryUpdateBatcher = new InventoryUpdateBatcher(this);
        guiManager = new GuiManager(this);
        getServer().getPluginManager().registerEvents(guiManager, this);
        // Both services fall back to no-op versions when platform support is missing, so these
        // fields are non-null after enable and later code can call them without a check.
        dialogService = DialogSupport.isSupported() ? DialogServiceFactory.create(this) : new NoOpDialogService();
        bedrockFormService = FloodgateSupport.isPresent() ? BedrockFormServiceFactory.create(this) : new NoOpBedrockFormService();

        CoinFlipCommand command = new CoinFlipCommand(this);
        // Bukkit only returns this command when plugin.yml declares it under this name; one object
        // serves as both executor and tab completer.
        PluginCommand coinflip = getCommand("coinflip");
        coinflip.setExecutor(command);
        coinflip.setTabCompleter(command);

        String repository = getConfig().getString("update-checker.repository", "");
        // The check runs only when it is enabled and a repository is set; if the keys are unset,
        // it defaults to disabled with an empty repository.
        if (getConfig().getBoolean("update-checker.enabled", false) && repository != null && !repository.isBlank()) {
            // The flag takes the comparison result, so it is true only when the released version
            // compares above getPluginVersion().
            new GitHubReleaseChecker(this, repository).check(info ->
                    updateAvailable = GitHubReleaseChecker.compareVersions(info.getVersion(), getPluginVersion()) > 0);
        }
    }

    @Override
    public void onDisable() {
        // Null checks cover an enable that stopped part way.
        if (coinFlipManager != null) coinFlipManager.refundAllGames();
        // The flush comes after the refunds, and the database close is last.
        if (transactionLogger != null) transactionLogger.flush();
        if (databaseManager != null) databaseManager.close();
    }

    /** Copies the embedded resource to the data folder when the file is not there yet. */
    private File saveIfAbsent(String path) {
        File file = new File(getDataFolder(), path);
        // With replace set to false, saveResource keeps an existing file; the File is returned
        // either way so it can be loaded.
        if (!file.exists()) saveResource(path, false);
        return file;
    }

    public FileConfiguration getGUIConfig() {
        return guiConfig;
    }

    /** The language file's text at this dotted key, or the key itself when absent. */
    public String getMessage(String key) {
        // Example: if the prefix key is missing, the literal text prefix is shown instead of null.
        return messages.getString(key, key);
    }

    public String getPrefix() {
        return getMessage("prefix");
    }

    public String getPluginVersion() {
        // The version from plugin.yml, which the update check compares against.
        return getDescription().getVersion();
    }
}
