package com.telmeno.naosdk.api.external;

import java.util.ArrayList;

/**
 * Alert fired by the engine. The rule list is held by reference.
 */
public final class NaoAlert
{
	final String name;
	final ArrayList<NAOAlertRule> rules;

	public NaoAlert(String name, ArrayList<NAOAlertRule> rules) {
		this.name = name;
		// Not copied: later changes to the list show in getRules and toString.
		this.rules = rules;
	}

	public String getName() {
		return name;
	}

	public ArrayList<NAOAlertRule> getRules() {
		return rules;
	}

	@Override
	public String toString() {
		return "NaoAlert{" +
				"name=" + name +
				",rules=" + rules +
				'}';
	}
}
