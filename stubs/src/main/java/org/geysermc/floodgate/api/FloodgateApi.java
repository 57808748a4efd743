// Stand-in for Floodgate's API: knows which players joined as Bedrock and keeps the form sent to each.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;

import standin.StandInPlayer;

public final class FloodgateApi {
    private static volatile FloodgateApi instance;

    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Form> pendingForms = new ConcurrentHashMap<>();

    /** The newest instance (the stand-in plugin makes one per server start) is the one getInstance returns. */
    public FloodgateApi() {
        instance = this;
    }

    public static FloodgateApi getInstance() {
        return instance;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return bedrockPlayers.contains(uuid);
    }

    /** Keeps the form as the player's pending one (replacing an older one) and tells the player; false for non-Bedrock players. */
    public boolean sendForm(UUID uuid, Form form) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !isFloodgatePlayer(uuid)) return false;
        pendingForms.put(uuid, form);
        ((StandInPlayer) player).receive("form: " + form.getTitle());
        return true;
    }

    public void addBedrockPlayer(UUID uuid) {
        bedrockPlayers.add(uuid);
    }

    public void removePlayer(UUID uuid) {
        bedrockPlayers.remove(uuid);
        pendingForms.remove(uuid);
    }

    public Form getPendingForm(UUID uuid) {
        return pendingForms.get(uuid);
    }

    /** Removes and returns the pending form, for the console or a test to answer or close. */
    public Form takePendingForm(UUID uuid) {
        return pendingForms.remove(uuid);
    }
}
