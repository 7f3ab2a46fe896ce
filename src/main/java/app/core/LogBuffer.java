/*
 * A bounded, thread-safe history of recent entries: once it is full, each append drops the oldest
 * entry.
 */
package app.core;

import java.util.ArrayDeque;

/**
 * Keeps the last capacity entries appended; toString joins them in order.
 */
public class LogBuffer {

	private final int capacity;
	private final ArrayDeque<String> entries = new ArrayDeque<>();

	public LogBuffer(int capacity) {
		this.capacity = capacity;
	}

	public synchronized void append(String entry) {
		if (entries.size() == capacity) {
			entries.removeFirst();
		}
		entries.addLast(entry);
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (String entry : entries) {
			// Entries are joined without separators, so any line breaks must be part of the
			// entries themselves.
			sb.append(entry);
		}
		return sb.toString();
	}
}
