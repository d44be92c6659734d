/*
 * Runs a daemon Timer that repeatedly asks a Marker to dissipate the marks on each element of an
 * environment collection. Feedback goes straight to the marker, and trace logs each element's
 * fitness.
 */
package net.evterel.ai.ant;

import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.evterel.ai.ga.Evaluable;
import net.evterel.util.Trace;

public class AntEngine implements Runnable {

	private Collection environment = null;
	
	private Marker marker;
	
	private long delay;
	private Timer timer;

	public void run() {
		start();
	}
	
	public void feedback(Object fed, float level) {
		marker.feedback(fed, level);
	}
	
	public AntEngine(Collection env, Marker mark) {
		environment = env;
		marker = mark;
		timer = new Timer(true);
	}
	
	public void start() {
		// The delay is read only here, so setDelay must be called first; the default of 0 makes
		// Timer.schedule reject the period.
		timer.schedule(new Task(this), delay, delay);
	}
	
	public void stop() {
		timer.cancel();
	}
	
	public void step() {
		synchronized (this) {
			// Iterating a copy keeps changes to the environment during dissipation from breaking
			// the loop.
			Iterator it = new Vector(environment).iterator();
			while (it.hasNext()) {
				marker.dissipate(it.next());
			}
		}
	}
	
	public void setDelay(long d) {
		delay = d;
	}
	
	public void trace() {
		synchronized (this) {
			Iterator it = new Vector(environment).iterator();
			while (it.hasNext()) {
				Object o = it.next();
				// Every element must be Evaluable, or the cast throws.
				Trace.time(this+":"+o+":"+((Evaluable)o).getEvaluator().fitness(o));
			}
		}
	}

	private static class Task extends TimerTask {
		private AntEngine engine;
		Task(AntEngine ae) {
			engine = ae;
		}
		public void run() {
			engine.step();
		}
	}
}
