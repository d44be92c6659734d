/*
 * Picks a population member with probability proportional to its fitness, recomputing every
 * fitness on each call while holding the population's lock.
 */
package net.evterel.ai.ga;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class RouletteWheele implements Selector {

	private Collection population;
	private Evaluator fitnessCalc;

	public RouletteWheele(Collection p, Evaluator ev) {
		population = p;
		fitnessCalc = ev;
	}

	public Object select() {
		Object ret = null;
		double total = 0;
		Vector fit = new Vector();
		synchronized (population) {
			Iterator pit = population.iterator();
			while (pit.hasNext()) {
				Object cur = pit.next();
				double curfit = fitnessCalc.fitness(cur);
				total += curfit;
				fit.add(new Double(curfit));
			}

			// For example, fitnesses 1 and 3 give a total of 4, and r=2.5 stops at the second
			// member once the running sum reaches 4.
			double r = random.nextDouble() * total;
			double sum = 0;

			Iterator sit = population.iterator();
			Iterator fit_ = fit.iterator();
			// When r is 0, which always happens if total is 0, the loop never runs and select
			// returns null.
			while (sum < r && sit.hasNext()) {
				sum += ((Double) fit_.next()).doubleValue();
				ret = sit.next();
			}
		}
		return ret;
	}

	private static Random random = new Random();

}
