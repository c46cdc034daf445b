/*
 * Gives access to the ScreenView that receives a source's screen frames.
 */
package com.torlelin.image.agent.appiphone;

public interface ScreenViewProvider {
	
	public ScreenView getView();

}
