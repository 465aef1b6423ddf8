// Stand-in for Bukkit's chat colours, not the real one: each colour's text is its colour code.
package org.bukkit;

public enum ChatColor {
	RED, AQUA;
	
	public String toString() {
		return this == RED ? "\u00a7c" : "\u00a7b";
	}
}
