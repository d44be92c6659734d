/*
 * AntEngine calls this to dissipate each element's marks and to forward feedback levels.
 */
package net.evterel.ai.ant;

public interface Marker {
	public void dissipate(Object marked);
	public void feedback(Object fed, float level);
}
