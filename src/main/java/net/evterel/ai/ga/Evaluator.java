/*
 * Scores a candidate; RouletteWheele uses the scores directly as selection weights.
 */
package net.evterel.ai.ga;

public interface Evaluator {
	public abstract double fitness(Object candidate);
}
