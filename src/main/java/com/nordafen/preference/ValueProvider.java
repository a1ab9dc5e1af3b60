/*
 * Supplies a fallback value per key when shared preferences hold none.
 */
package com.nordafen.preference;

public interface ValueProvider {
	public Object getDefault(String key, Object defaultValue);
}
