// Stand-in for Bukkit's Command, not the real one: the command that was typed.
package org.bukkit.command;

public interface Command {
	
	String getName();
}
