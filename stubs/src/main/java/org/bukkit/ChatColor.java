// A stand-in for the Bukkit API: the chat colours, as their colour codes.
package org.bukkit;

public enum ChatColor {
	/**
	 * Only two colours exist here; Bukkit's ChatColor has every colour and format code.
	 */
	RED('c'), AQUA('b');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00a7" + code;
	}
}
