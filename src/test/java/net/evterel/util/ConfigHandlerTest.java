/*
 * Checks how ConfigHandler merges settings: command-line switches override the properties file,
 * which overrides the defaults. Only switch values pass through the checker, and the first refused
 * switch makes load return the checker's code.
 */
package net.evterel.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class ConfigHandlerTest {

	/**
	 * Collects each name=value pair the checker sees, in order.
	 */
	private Vector checked = new Vector();

	private AbstractConfigChecker checker = new AbstractConfigChecker() {
		public int checkProperty(String name, String value) {
			checked.add(name + "=" + value);
			// Any property named bad is refused with code 4, and every other property is accepted.
			return "bad".equals(name) ? 4 : 0;
		}
	};

	@Test
	public void switchesWinOverTheFileWhichWinsOverDefaults() throws Exception {
		// The file is written under user.home because the handler is given the path
		// ~/conftest/grant.properties.
		File dir = new File(System.getProperty("user.home"), "conftest");
		dir.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(dir, "grant.properties"));
		fos.write("port=8083\nmaxload=2\n".getBytes());
		fos.close();
		Properties defaults = new Properties();
		defaults.setProperty("port", "80");
		defaults.setProperty("maxload", "64");
		defaults.setProperty("node", "host");
		ConfigHandler conf = new ConfigHandler(defaults, "~/conftest/grant.properties",
			new String[] {"start", "-maxload", "5", "-targ", "-1 1"}, checker);
		assertEquals(0, conf.load());
		Properties p = conf.get();
		assertEquals("host", p.getProperty("node"));
		assertEquals("8083", p.getProperty("port"));
		assertEquals("5", p.getProperty("maxload"));
		assertEquals("-1 1", p.getProperty("targ"));
		// Only the switches are checked, never the file.
		assertEquals("[maxload=5, targ=-1 1]", checked.toString());
	}

	@Test
	public void refusedSwitchGivesTheCheckersCode() {
		ConfigHandler conf = new ConfigHandler(new Properties(), "~/none/grant.properties",
			new String[] {"status", "-bad", "1", "-node", "n"}, checker);
		assertEquals(4, conf.load());
		// node=n is absent, so loading stopped at the refused switch before checking the next one.
		assertEquals("[bad=1]", checked.toString());
	}
}
