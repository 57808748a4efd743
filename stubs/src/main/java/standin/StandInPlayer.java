// Stand-in for CraftBukkit's player: records and prints what the player receives; permissions, inventories and the open dialog.
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final EntityScheduler scheduler;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Inventory crafting = new StandInInventory(5, "Crafting");
    private final AtomicInteger inventoryUpdates = new AtomicInteger();
    private volatile boolean online;
    private volatile boolean op;
    private volatile Inventory top;
    private volatile Dialog dialog;

    private record View(Inventory getTopInventory, HumanEntity getPlayer) implements InventoryView {
    }

    StandInPlayer(StandInServer server, String name, UUID uuid, StandInScheduler tasks) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.scheduler = tasks.forEntity(this);
    }

    /** Records a line the player receives (legacy § codes stripped) and prints it as `[name] line`. */
    public void receive(String line) {
        String clean = strip(line);
        received.add(clean);
        System.out.println("[" + name + "] " + clean);
    }

    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        received.clear();
    }

    /** How often the plugin asked the client to refresh the inventory. */
    public int getInventoryUpdates() {
        return inventoryUpdates.get();
    }

    static String strip(String text) {
        return Objects.toString(text, "").replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
    }

    /** Plain text, with ` [click: /cmd]` for every run-command click in the component tree. */
    static String plain(Component component) {
        if (component == null) return "";
        StringBuilder out = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(component));
        appendClicks(component, out);
        return out.toString();
    }

    private static void appendClicks(Component component, StringBuilder out) {
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND && click.payload() instanceof ClickEvent.Payload.Text text) {
            out.append(" [click: ").append(text.value()).append(']');
        }
        component.children().forEach(child -> appendClicks(child, out));
    }

    @Override public void sendMessage(String message) { receive("chat: " + message); }
    @Override public void sendMessage(Component message) { receive("chat: " + plain(message)); }
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { receive("title: " + Objects.toString(title, "") + " | " + Objects.toString(subtitle, "")); }
    @Override public void showTitle(Title title) { receive("title: " + plain(title.title()) + " | " + plain(title.subtitle())); }
    @Override public void sendActionBar(String message) { receive("actionbar: " + message); }
    @Override public void sendActionBar(Component message) { receive("actionbar: " + plain(message)); }
    @Override public void playSound(Entity entity, String sound, float volume, float pitch) { receive("sound: " + sound + " " + volume + " " + pitch); }
    @Override public void playSound(Sound sound) { receive("sound: " + sound.name().asString() + " " + sound.volume() + " " + sound.pitch()); }
    /**
     * Prints the bar as it is now. In Paper, viewers follow later changes to the bar; here a new
     * name or progress reaches the player only if the bar is shown again.
     */
    @Override public void showBossBar(BossBar bar) { receive("bossbar: " + plain(bar.name()) + " " + Math.round(bar.progress() * 100) + "%"); }
    @Override public void hideBossBar(BossBar bar) { receive("bossbar hidden: " + plain(bar.name())); }
    /**
     * Only counted here; in CraftBukkit this resends the player's whole inventory to the client.
     */
    @Override public void updateInventory() { inventoryUpdates.incrementAndGet(); }

    /** Keeps the dialog as the open one (only Paper dialogs exist here). */
    @Override
    public void showDialog(DialogLike dialog) {
        this.dialog = (Dialog) dialog;
        receive("dialog: " + plain(this.dialog.base().title()));
    }

    @Override
    public void closeDialog() {
        dialog = null;
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase(Locale.ROOT));
        return set != null ? set : server.defaultPermission(node, op);
    }

    void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(Locale.ROOT), value); }
    public void setOp(boolean op) { this.op = op; }
    void setOnline(boolean online) { this.online = online; }
    @Override public boolean isOp() { return op; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public EntityScheduler getScheduler() { return scheduler; }

    @Override
    public InventoryView getOpenInventory() {
        return new View(top != null ? top : crafting, this);
    }

    /** Closes what is open (InventoryCloseEvent), then opens the inventory (InventoryOpenEvent). */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        top = inventory;
        InventoryView view = getOpenInventory();
        // A cancelled InventoryOpenEvent still leaves the inventory open here, because top is
        // already set. In CraftBukkit, cancelling it keeps the inventory from opening.
        server.getPluginManager().callEvent(new InventoryOpenEvent(view));
        return view;
    }

    @Override
    public void closeInventory() {
        if (top == null) return;
        InventoryView view = getOpenInventory();
        top = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    void click(int rawSlot) {
        if (top == null) throw new IllegalStateException(name + " has no open inventory");
        server.getPluginManager().callEvent(new InventoryClickEvent(getOpenInventory(), rawSlot));
    }

    /** Clicks button n of the open dialog with the given inputs (others keep their initial value), closing it. */
    void clickDialog(int button, Map<String, String> inputs) {
        Dialog open = dialog;
        if (open == null) throw new IllegalStateException(name + " has no open dialog");
        Map<String, String> values = new HashMap<>();
        for (DialogInput input : open.base().inputs()) values.put(input.key(), inputs.getOrDefault(input.key(), input.initialValue()));
        ActionButton pressed = open.type().buttons().get(button);
        // The dialog always closes here; in Paper the dialog's after-action setting decides
        // whether a click closes it.
        dialog = null;
        DialogResponseView response = key -> {
            try {
                return values.containsKey(key) ? Float.valueOf(values.get(key)) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        };
        pressed.action().click(response, this);
    }

    /** The open dialog (body, inputs, numbered buttons) or inventory (title, then each non-empty slot). */
    String describe() {
        Dialog open = dialog;
        if (open != null) {
            StringBuilder out = new StringBuilder("dialog: " + plain(open.base().title()));
            open.base().body().forEach(body -> out.append("\n  ").append(plain(body.contents())));
            open.base().inputs().forEach(input -> out.append("\n  input ").append(input.key()).append(": ").append(input.describe()));
            List<ActionButton> buttons = open.type().buttons();
            for (int i = 0; i < buttons.size(); i++) {
                out.append("\n  [").append(i).append("] ").append(plain(buttons.get(i).label()));
                if (buttons.get(i).tooltip() != null) out.append(" (").append(plain(buttons.get(i).tooltip())).append(')');
            }
            return out.toString();
        }
        Inventory inventory = top;
        if (inventory == null) return name + " has nothing open";
        StringBuilder out = new StringBuilder(strip(((StandInInventory) inventory).getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            out.append("\n  ").append(slot).append(' ').append(item.getType()).append(" x").append(item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            out.append(" \"").append(strip(meta.getDisplayName())).append('"');
            if (meta.hasLore()) meta.getLore().forEach(line -> out.append(" | ").append(strip(line)));
            out.append(((StandInItemMeta) meta).describe());
        }
        return out.toString();
    }
}
