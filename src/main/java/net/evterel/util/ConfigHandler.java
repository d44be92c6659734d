package net.evterel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Builds a configuration from the defaults, then the properties file when it exists, then the
 * "-name value" switches that follow the command word.
 */
public class ConfigHandler {

	private Properties config;
	private String rcFile;
	private String[] args;
	private AbstractConfigChecker checker;

	public ConfigHandler(Properties defaults, String rcFile, String[] args, AbstractConfigChecker checker) {
		config = new Properties();
		config.putAll(defaults);
		// A leading ~ stands for the user's home folder.
		if (rcFile.startsWith("~")) {
			rcFile = System.getProperty("user.home")+rcFile.substring(1);
		}
		this.rcFile = rcFile;
		this.args = args;
		this.checker = checker;
	}

	/**
	 * @return 0 when the configuration is loaded, else the error code of the first refused switch.
	 */
	public int load() {
		File f = new File(rcFile);
		if (f.exists()) {
			try {
				InputStream is = new FileInputStream(f);
				config.load(is);
				is.close();
			} catch (IOException e) {
				System.err.println("Can't read "+rcFile+" : "+e.getMessage());
			}
		}
		// args[0] is the command word.
		for (int i = 1; i < args.length; i += 2) {
			String name = args[i].startsWith("-") ? args[i].substring(1) : args[i];
			String value = i+1 < args.length ? args[i+1] : "";
			int rc = checker.checkProperty(name, value);
			if (rc != 0) {
				return rc;
			}
			config.setProperty(name, value);
		}
		return 0;
	}

	public Properties get() {
		return config;
	}
}
