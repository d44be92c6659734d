/*
 * Tests AntEngine on a small fake environment in which each Ant's level is also its fitness, and
 * HalvingMarker halves that level on dissipation and adds to it on feedback. One test runs a
 * single step by hand. One lets the engine run on its own timer and checks that it stops. One
 * captures standard output to read the trace.
 */
package net.evterel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import net.evterel.ai.ant.AntEngine;
import net.evterel.ai.ant.Marker;
import net.evterel.ai.ga.Evaluable;
import net.evterel.ai.ga.Evaluator;

import org.junit.Test;

public class AntEngineTest {

	/** An environment element holding its own level; dissipation halves it. */
	static class Ant implements Evaluable, Evaluator {
		double level;
		Ant(double l) {
			level = l;
		}
		public Evaluator getEvaluator() {
			return this;
		}
		public double fitness(Object candidate) {
			return ((Ant) candidate).level;
		}
		public String toString() {
			return "ant";
		}
	}

	/**
	 * Each dissipation halves the level, so after n steps a level L becomes L/2^n; feedback adds
	 * the given amount unchanged.
	 */
	static class HalvingMarker implements Marker {
		public void dissipate(Object marked) {
			((Ant) marked).level /= 2;
		}
		public void feedback(Object fed, float level) {
			((Ant) fed).level += level;
		}
	}

	@Test
	public void stepDissipatesEveryElementAndFeedbackAdds() {
		Vector env = new Vector();
		Ant a = new Ant(4), b = new Ant(8);
		env.add(a);
		env.add(b);
		AntEngine engine = new AntEngine(env, new HalvingMarker());
		// One step is expected to dissipate every element once: 4 becomes 2 and 8 becomes 4.
		engine.step();
		assertEquals(2, a.level, 0);
		assertEquals(4, b.level, 0);
		// Feedback reaches only the element named: 2 + 1.5 = 3.5.
		engine.feedback(a, 1.5f);
		assertEquals(3.5, a.level, 0);
	}

	@Test
	public void startedEngineDissipatesPeriodicallyUntilStopped() throws Exception {
		Hashtable env = new Hashtable();
		Ant a = new Ant(1024);
		env.put("a", a);
		// Here the environment is the values view of a Hashtable rather than a Vector.
		AntEngine engine = new AntEngine(env.values(), new HalvingMarker());
		// A 10 ms delay over 300 ms allows about thirty steps; the test asks only for three
		// halvings, from 1024 to below 256, which leaves room for a slow machine.
		engine.setDelay(10);
		engine.start();
		Thread.sleep(300);
		engine.stop();
		double stopped = a.level;
		assertTrue("level " + stopped, stopped < 256);
		// Another 100 ms would be about ten more halvings if the engine still ran, so an unchanged
		// level shows that stop ended it.
		Thread.sleep(100);
		assertEquals(stopped, a.level, 0);
	}

	@Test
	public void traceShowsEachFitness() {
		Vector env = new Vector();
		env.add(new Ant(2.5));
		AntEngine engine = new AntEngine(env, new HalvingMarker());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is restored in finally, so a failing trace does not leave later tests writing
		// into this buffer.
		System.setOut(new PrintStream(out));
		try {
			engine.trace();
		} finally {
			System.setOut(old);
		}
		// The expected piece joins the element's toString, "ant", with its fitness, 2.5.
		assertTrue(out.toString(), out.toString().contains(":ant:2.5"));
	}
}
