package ths.jdp.core.context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the ths.jdp framework: the settings of config.properties on the classpath.
 */
public class PropertyConfigure {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = PropertyConfigure.class.getResourceAsStream("/config.properties")) {
			if (in != null) {
				PROPERTIES.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getProperty(String name) {
		return PROPERTIES.getProperty(name);
	}
}
