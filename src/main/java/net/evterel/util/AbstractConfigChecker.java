package net.evterel.util;

/**
 * Checks each property given on the command line.
 */
public abstract class AbstractConfigChecker {

	/**
	 * @return 0 when the property is accepted, else an error code.
	 */
	public abstract int checkProperty(String name, String value);
}
