/*
 * Tests both selectors on populations of strings whose fitness EVALUATOR reads from the FITNESS
 * table. RouletteWheele is expected to pick in proportion to fitness and never pick a zero, and
 * RoundRobin to cycle in order. Each is expected to return null when there is nothing to choose.
 */
package net.evterel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import net.evterel.ai.ga.Evaluator;
import net.evterel.ai.ga.RoundRobin;
import net.evterel.ai.ga.RouletteWheele;

import org.junit.Test;

public class SelectorsTest {

	private static final Hashtable FITNESS = new Hashtable();
	static {
		FITNESS.put("zero", new Double(0));
		FITNESS.put("one", new Double(1));
		FITNESS.put("three", new Double(3));
	}
	private static final Evaluator EVALUATOR = new Evaluator() {
		public double fitness(Object candidate) {
			// A candidate that is not in FITNESS would make get return null and this unboxing
			// throw, so every population here holds only its keys.
			return ((Double) FITNESS.get(candidate)).doubleValue();
		}
	};

	@Test
	public void rouletteChanceFollowsFitness() {
		Vector population = new Vector();
		population.add("zero");
		population.add("one");
		population.add("three");
		RouletteWheele wheel = new RouletteWheele(population, EVALUATOR);
		int ones = 0, threes = 0;
		// The fitness values 0, 1 and 3 sum to 4, so "one" should come up with a chance of 1/4,
		// about 1000 times in 4000; the 800 to 1200 window allows for random spread.
		for (int i = 0; i < 4000; i++) {
			Object chosen = wheel.select();
			if ("one".equals(chosen)) ones++;
			else if ("three".equals(chosen)) threes++;
		}
		// Every draw landing on "one" or "three" means the zero-fitness entry is never picked.
		assertEquals(4000, ones + threes);
		assertTrue("one chosen " + ones + " times of 4000", ones > 800 && ones < 1200);
	}

	@Test
	public void rouletteOfNothingSelectsNothing() {
		assertNull(new RouletteWheele(new Vector(), EVALUATOR).select());
		Vector zeros = new Vector();
		zeros.add("zero");
		// A population whose total fitness is zero is expected to select null, as an empty one
		// does.
		assertNull(new RouletteWheele(zeros, EVALUATOR).select());
	}

	@Test
	public void roundRobinTakesEachInTurn() {
		Vector population = new Vector();
		assertNull(new RoundRobin(population).select());
		population.add("a");
		population.add("b");
		population.add("c");
		RoundRobin robin = new RoundRobin(population);
		String seen = "";
		for (int i = 0; i < 7; i++) {
			seen += robin.select();
		}
		// Seven picks over three items wrap past the end twice: a b c, a b c, a.
		assertEquals("abcabca", seen);
	}
}
