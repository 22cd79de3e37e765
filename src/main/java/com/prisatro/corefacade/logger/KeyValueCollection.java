/*
 * Collects the pairs of a telemetry event in insertion order and renders them as one line of
 * key=value pairs separated by spaces.
 */
package com.prisatro.corefacade.logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key and value pairs of one telemetry event, kept in the order they were added.
 */
public class KeyValueCollection {
	private final Map<String, String> m_pairs = new LinkedHashMap<String, String>();

	public static KeyValueCollection create() {
		return new KeyValueCollection();
	}

	public static void destroy(KeyValueCollection collection) {
		// Only empties the pairs; the object itself stays usable.
		collection.m_pairs.clear();
	}

	public void add(String key, String value) {
		// A repeated key replaces its value but keeps its first position, as LinkedHashMap does.
		m_pairs.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> pair : m_pairs.entrySet()) {
			// The space goes only before pairs after the first: adding a=1 then b=2 gives "a=1
			// b=2".
			line.append(line.length() == 0 ? "" : " ").append(pair.getKey()).append('=').append(pair.getValue());
		}
		return line.toString();
	}
}
