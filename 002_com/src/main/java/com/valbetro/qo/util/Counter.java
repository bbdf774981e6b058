/*
 * Mutable int holder: getValue and getCount both return the same stored value, and toString prints
 * it.
 */
package com.valbetro.qo.util;

class Counter {
	private int value;

	public Counter(int i) {
		this.value = i;
	}

	public int getValue() {
		return this.value;
	}

	public int getCount() {
		return this.value;
	}

	public void setValue(int i) {
		this.value = i;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
