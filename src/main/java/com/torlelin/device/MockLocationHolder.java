/*
 * A location source whose mock location can be set, cleared, queried and applied.
 */
package com.torlelin.device;

public interface MockLocationHolder extends LocationSource { 
	public void setLocation(MockLocation loc);
	public void clearLocation();
	public MockLocation getMockLocation();
	public boolean hasLocation();
	public void applyLocation();
}
