// Stand-in for Bukkit's CommandSender, not the real one: whoever typed a command gets its replies.
package org.bukkit.command;

public interface CommandSender {
	
	void sendMessage(String message);
}
