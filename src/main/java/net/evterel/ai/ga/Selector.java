/*
 * Picks one member of a population per call.
 */
package net.evterel.ai.ga;

public interface Selector {
	public abstract Object select();
}
