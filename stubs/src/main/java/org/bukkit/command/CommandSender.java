// A stand-in for the Bukkit API: whoever typed a command, and is answered.
package org.bukkit.command;

public interface CommandSender {
	/**
	 * Only sendMessage exists here; Bukkit's CommandSender also has getName and permissions.
	 */
	void sendMessage(String message);
}
