// Stand-in for CraftBukkit's boss bar: the players it is shown to see its title.
package standin;

import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final CopyOnWriteArrayList<Player> players = new CopyOnWriteArrayList<>();
    private final String title;
    private double progress = 1.0;

    public StandInBossBar(String title) {
        this.title = title;
    }

    @Override
    public void addPlayer(Player player) {
        if (players.addIfAbsent(player)) ((StandInPlayer) player).receive("bossbar: " + title + " " + Math.round(progress * 100) + "%");
    }

    @Override
    public void removePlayer(Player player) {
        if (players.remove(player)) ((StandInPlayer) player).receive("bossbar hidden: " + title);
    }

    @Override
    public void removeAll() {
        players.forEach(this::removePlayer);
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        // The new progress is only stored. CraftBukkit sends it to players already viewing the
        // bar, but here only players added later see it in their bossbar line.
        this.progress = progress;
    }
}
