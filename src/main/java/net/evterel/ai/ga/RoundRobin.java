/*
 * Returns population members in iteration order, one per call, and wraps to the start after the
 * last.
 */
package net.evterel.ai.ga;

import java.util.Collection;
import java.util.Iterator;

public class RoundRobin implements Selector {
	
	private Collection population;
	private int index;	
	
	public RoundRobin(Collection p) {
		population = p;
		index = 0;
	}

	public Object select() {
		Object ret = null;
		synchronized (population) {
			Iterator it = population.iterator();
			int cur = 0;
			while (it.hasNext() && cur <= index) {
				cur++;
				ret = it.next();
			}
			// The index resets after the last member is returned; an index beyond a shrunken
			// collection yields its last member.
			if (it.hasNext()) {
				index++;
			} else {
				index = 0;
			}
		}
		return ret;
	}
	

}
