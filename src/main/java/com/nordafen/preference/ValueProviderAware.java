/*
 * Lets a preference receive the ValueProvider its stored-value reads fall back to.
 */
package com.nordafen.preference;

public interface ValueProviderAware {
	public void setValueProvider(ValueProvider valueProvider);
}
