/*
 * An immutable name and description for one formula function, as ExpressEngine.getFunctionList
 * lists them.
 */
package jes.beehive.mvel.function;

/** A formula function: its name and description. */
public class ExpressModel {
	private final String name;
	private final String description;

	public ExpressModel(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
