package com.ixvatro.common.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * A named command with named parameters, sent from an overlay to its listener, e.g.
 * "COMMAND_TOOLTIP_CLICKED" with the parameter "PARAMETER_TOOLTIP_ODV".
 */
public class Command {

	private final String command;
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	public Command(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * null for a name that was never set.
	 */
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Overwrites an earlier value of the same name; returns this so calls can be chained.
	 */
	public Command setParameter(String name, Object value) {
		parameters.put(name, value);
		return this;
	}
}
