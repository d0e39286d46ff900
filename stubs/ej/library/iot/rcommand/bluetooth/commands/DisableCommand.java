/*
 * Part of the small working replacement for the Bluetooth host library
 * (ej.library.iot.rcommand.bluetooth), which no registry serves.
 */
package ej.library.iot.rcommand.bluetooth.commands;

import ej.rcommand.synchronous.Command;

/**
 * Disables the Bluetooth Controller.
 */
public class DisableCommand extends Command {

	public static final String NAME = "disable";

	public DisableCommand() {
		super(NAME);
	}
}
