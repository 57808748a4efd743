// Stand-in for CraftBukkit's offline player: a UUID and a name (null when the name is not known).
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public record StandInOfflinePlayer(UUID getUniqueId, String getName) implements OfflinePlayer {
    @Override public boolean isOnline() { return false; }
    @Override public boolean hasPlayedBefore() { return false; }
    @Override public Player getPlayer() { return null; }
}
