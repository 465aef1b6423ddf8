// Stand-in for Bukkit's Plugin, not the real one: a plug-in that the stand-in server loads.
package org.bukkit.plugin;

public interface Plugin {
}
