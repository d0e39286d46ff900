/*
 * Part of the small working replacement for the remote-command library (ej.rcommand), which no
 * registry serves.
 */
package ej.rcommand.synchronous;

/**
 * One message on a remote connection: a name and its parameters. Commands, their answers and the
 * events that the other side sends all travel as one.
 */
public class Command {

	private final String name;
	private final byte[][] arguments;

	public Command(String name, byte[]... arguments) {
		this.name = name;
		this.arguments = arguments;
	}

	public String getName() {
		return this.name;
	}

	public byte[][] getArguments() {
		return this.arguments;
	}
}
