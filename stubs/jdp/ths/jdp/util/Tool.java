package ths.jdp.util;

/**
 * Stand-in for the ths.jdp framework.
 */
public class Tool {

	public static boolean isNull(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}
}
