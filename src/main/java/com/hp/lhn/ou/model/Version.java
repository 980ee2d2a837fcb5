package com.hp.lhn.ou.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A release version such as 08.00.00.00, 9.1.00.26 or 1.5.0.0-04, compared number by number; a missing number
 * counts as 0, so 9.1 equals 9.1.0.0.
 */
public class Version implements Comparable<Version> {
	private final String text;
	private final List<Long> numbers = new ArrayList<Long>();

	public Version(String text) {
		if (text == null || text.trim().isEmpty()) {
			throw new IllegalArgumentException("The version cannot be null or empty");
		}
		this.text = text.trim();
		for (String part : this.text.split("\\D+")) {
			if (!part.isEmpty()) {
				// A part too long for a long makes parseLong throw NumberFormatException.
				numbers.add(Long.parseLong(part));
			}
		}
		// trailing zeros change nothing in the order, and dropping them keeps equals and hashCode consistent
		while (!numbers.isEmpty() && numbers.get(numbers.size() - 1) == 0) {
			numbers.remove(numbers.size() - 1);
		}
	}

	public int getMajorRelease() {
		return (int) number(0);
	}

	public int getMinorRelease() {
		return (int) number(1);
	}

	private long number(int index) {
		// A text with no digits at all holds no numbers and so compares equal to 0.
		return index < numbers.size() ? numbers.get(index) : 0;
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
			int result = Long.compare(number(i), other.number(i));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && numbers.equals(((Version) obj).numbers);
	}

	@Override
	public int hashCode() {
		return numbers.hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
