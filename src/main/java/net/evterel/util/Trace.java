package net.evterel.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamped traces on the standard output.
 */
public class Trace {

	private static SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");

	public static void time(String msg) {
		synchronized (format) {
			System.out.println(format.format(new Date())+" "+msg);
		}
	}
}
