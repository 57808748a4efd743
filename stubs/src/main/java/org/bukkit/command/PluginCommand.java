// Stand-in for the Bukkit API's PluginCommand: a plugin.yml command run through its executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, Plugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plugin gives false here, unlike Bukkit, which throws a CommandException.
        if (!plugin.isEnabled() || executor == null) return false;
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        return executor.onCommand(sender, this, label, args);
    }
}
