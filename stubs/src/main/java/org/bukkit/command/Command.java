// A stand-in for the Bukkit API: a command typed to the server.
package org.bukkit.command;

public class Command {
	private final String name;

	/**
	 * Bukkit's Command is abstract and also holds usage, aliases and permission.
	 */
	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
