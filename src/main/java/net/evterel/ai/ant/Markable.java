/*
 * Gives access to the Marker associated with an object.
 */
package net.evterel.ai.ant;

public interface Markable {
	public abstract Marker getMarker();
}
