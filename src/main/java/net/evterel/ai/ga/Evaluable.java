/*
 * Supplies the Evaluator that AntEngine.trace uses to score an element.
 */
package net.evterel.ai.ga;

public interface Evaluable {
	public abstract Evaluator getEvaluator();
}
