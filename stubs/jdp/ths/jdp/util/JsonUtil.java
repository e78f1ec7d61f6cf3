package ths.jdp.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the ths.jdp framework: JSON through Jackson.
 */
public class JsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJson(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T toObject(String text, Class<T> type) {
		if (Tool.isNull(text)) {
			return null;
		}
		try {
			return MAPPER.readValue(text, type);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
