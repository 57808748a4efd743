/*
 * Renders configured text as Adventure components for chat, titles, action bars, boss bars and
 * clickable lines. Every path goes through the private parse method: named placeholders are
 * substituted with their values tag-escaped, legacy colour codes are rewritten as MiniMessage tags
 * with decorations closed the way legacy colours end them, and MiniMessage builds the component.
 * parseToLegacy turns that same component back into a section-code string for Bukkit calls that
 * take plain text. Timed boss bars are hidden through FoliaScheduler.
 */
package com.sellavex.ultracoinflip.adventure;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Text through Adventure: MiniMessage, with {@code &} / {@code §} colour codes and
 * {@code &#rrggbb} converted to MiniMessage tags first. {@code <name>} placeholder values are
 * inserted with their tags escaped, so a value can carry colour codes but no tags.
 */
public class AdventureHelper implements IAdventureHelper {

    /**
     * Matches & or § followed either by # plus six hex digits or by a single colour or format
     * character, in either case.
     */
    private static final Pattern LEGACY = Pattern.compile("[&§](#[0-9a-fA-F]{6}|[0-9a-fk-orA-FK-OR])");
    /**
     * Each character's index picks its tag in TAGS: for example, c at index 12 gives red and l at
     * index 17 gives bold. Indexes 16 to 20 are the decorations k to o, and 21 is r.
     */
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow",
            "white", "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

    /** Section codes with hex colours as §x§r§r§g§g§b§b, the form Bukkit item names and titles understand. */
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR).hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private final SellaVex plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public AdventureHelper(SellaVex plugin) {
        this.plugin = plugin;
    }

    public Component parse(String text) {
        return parse(text, null);
    }

    private Component parse(String text, Map<String, String> placeholders) {
        if (text == null) return Component.empty();
        if (placeholders != null) {
            // A separate escaped map leaves the caller's values untouched, and a null value
            // becomes an empty string.
            Map<String, String> escaped = new HashMap<>();
            // Escaping turns tag syntax inside a value into literal text, so a value like <red>Bob
            // prints exactly as written.
            placeholders.forEach((k, v) -> escaped.put(k, v == null ? "" : miniMessage.escapeTags(v)));
            text = LegacyAdventureHelper.applyPlaceholders(text, escaped);
        }
        // As in legacy text, a colour code (or &r) ends the decorations that codes opened before it.
        List<String> open = new ArrayList<>();
        // The open list belongs to this call only, so decorations never carry over from one
        // message to another.
        String converted = LEGACY.matcher(text).replaceAll(m -> {
            String code = m.group(1).toLowerCase(Locale.ROOT);
            // Hex codes become tags such as <#ff8800>, while single codes are looked up by their
            // index.
            String tag = code.startsWith("#") ? code : TAGS[CODES.indexOf(code)];
            // Only k, l, m, n and o open a decoration that stays open; colours, hex codes and r
            // first close every open one.
            if (code.length() == 1 && CODES.indexOf(code) >= 16 && !code.equals("r")) {
                open.add(tag);
                return "<" + tag + ">";
            }
            StringBuilder close = new StringBuilder();
            // Tags close newest first, so &l&oA&cB becomes <bold><italic>A</italic></bold><red>B.
            for (int i = open.size() - 1; i >= 0; i--) close.append("</").append(open.get(i)).append('>');
            open.clear();
            return close + "<" + tag + ">";
        });
        // Any MiniMessage tags written directly in the template are parsed here as well.
        return miniMessage.deserialize(converted);
    }

    @Override
    public void sendMessage(Player player, String message) {
        player.sendMessage(parse(message));
    }

    @Override
    public void sendMessage(Player player, String message, Map<String, String> placeholders) {
        player.sendMessage(parse(message, placeholders));
    }

    @Override
    public void broadcast(String message) {
        broadcast(message, null);
    }

    @Override
    public void broadcast(String message, Map<String, String> placeholders) {
        Component component = parse(message, placeholders);
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(component));
        // The console gets the same component, whereas the filtered broadcast below sends to
        // players only.
        Bukkit.getConsoleSender().sendMessage(component);
    }

    @Override
    public void broadcastWithFilter(String message, Map<String, String> placeholders, Predicate<Player> predicate) {
        // The message is parsed once and the component is reused for every player who passes the
        // predicate.
        Component component = parse(message, placeholders);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (predicate.test(p)) p.sendMessage(component);
        }
    }

    @Override
    public String parseToLegacy(String message) {
        return parseToLegacy(message, null);
    }

    @Override
    public String parseToLegacy(String message, Map<String, String> placeholders) {
        // The component goes through the section serializer, so hex colours come out as §x
        // sequences.
        return LEGACY_SECTION.serialize(parse(message, placeholders));
    }

    /** PlaceholderAPI runs on the template before the named placeholders go in. */
    @Override
    public String parseToLegacy(String message, Map<String, String> placeholders, Player player) {
        // A null player or message skips PlaceholderAPI, as does a server where the flag set at
        // enable is false.
        if (message != null && player != null && plugin.isPlaceholderAPI()) {
            message = PlaceholderAPI.setPlaceholders(player, message);
        }
        return parseToLegacy(message, placeholders);
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle) {
        sendTitle(player, title, subtitle, null);
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle, Map<String, String> placeholders) {
        // Title and subtitle share one placeholder map, and a null part becomes an empty
        // component.
        player.showTitle(Title.title(parse(title, placeholders), parse(subtitle, placeholders)));
    }

    @Override
    public void sendActionBar(Player player, String message) {
        player.sendActionBar(parse(message));
    }

    @Override
    public void sendActionBar(Player player, String message, Map<String, String> placeholders) {
        player.sendActionBar(parse(message, placeholders));
    }

    @Override
    public void playSound(Player target, String configValue, float volume, float pitch) {
        // The configured name becomes a namespaced key and plays on the master source; for
        // example, ENTITY_PLAYER_LEVELUP becomes minecraft:entity.player.levelup.
        target.playSound(Sound.sound(Key.key(LegacyAdventureHelper.soundKey(configValue)), Sound.Source.MASTER, volume, pitch));
    }

    /** Shown at once; hidden again after {@code durationSec} seconds when that is positive. */
    @Override
    public Object sendBossBar(Player player, String title, float progress, String colorValue, String overlayValue,
                              int durationSec, Map<String, String> placeholders) {
        // Progress is clamped to the range 0 to 1, so 1.4 becomes 1. Colour and overlay names must
        // match an enum constant after trimming and upper-casing, or valueOf throws
        // IllegalArgumentException. Overlay aliases are mapped to Adventure names, so segmented_10
        // becomes NOTCHED_10.
        BossBar bar = BossBar.bossBar(parse(title, placeholders), Math.max(0f, Math.min(1f, progress)),
                BossBar.Color.valueOf(colorValue.trim().toUpperCase(Locale.ROOT)),
                BossBar.Overlay.valueOf(LegacyAdventureHelper.overlay(overlayValue, false)));
        player.showBossBar(bar);
        if (durationSec > 0) {
            // Seconds become ticks at 20 per second, so 5 gives 100; the long multiplication keeps
            // large values from overflowing an int.
            FoliaScheduler.runTaskLater(plugin, () -> player.hideBossBar(bar), durationSec * 20L);
        }
        // The bar is returned as the interface's Object type so it can be passed back to
        // removeBossBar later.
        return bar;
    }

    @Override
    public void removeBossBar(Player player, Object bossBar) {
        // Bars from the legacy helper, and null, are ignored.
        if (bossBar instanceof BossBar) {
            player.hideBossBar((BossBar) bossBar);
        }
    }

    /** The prefix message followed on the same line by each button, which runs its command when clicked. */
    @Override
    public void sendClickable(Player target, String prefixMessage, Map<String, String> placeholders,
                              List<String> buttonLabels, List<String> buttonCommands, List<String> buttonHovers) {
        Component message = parse(prefixMessage, placeholders);
        // Buttons follow buttonLabels, so buttonCommands needs an entry for every label, while
        // hovers may be null or shorter.
        for (int i = 0; i < buttonLabels.size(); i++) {
            Component button = parse(buttonLabels.get(i), placeholders)
                    .clickEvent(ClickEvent.runCommand(buttonCommands.get(i)));
            if (buttonHovers != null && i < buttonHovers.size()) {
                button = button.hoverEvent(HoverEvent.showText(parse(buttonHovers.get(i), placeholders)));
            }
            // Each button is appended after a space, so the whole message stays on one line.
            message = message.append(Component.space()).append(button);
        }
        target.sendMessage(message);
    }
}
