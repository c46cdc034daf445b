/*
 * Supplies the desktop's size and a full-screen screenshot, taken with the default AWT toolkit and
 * a new Robot, wrapped as a Snapshot.
 */
package com.torlelin.image;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;

public final class DesktopScreenProvider
		implements ScreenProvider
{
	@Override
	public final Dimension getScreenSize()
	{
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	@Override
	public final Snapshot getScreen(boolean forceCapture)
	{
		try
		{
			// Each call creates a new Robot and captures the whole screen at its current size.
			Snapshot screen = new Snapshot(new Robot().createScreenCapture(
					new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())), -1, WindowsDesktopDevice.getInstance().toString());

			return screen;
		}
		catch (Exception e)
		{
			// Capture failures, such as Robot creation failing without a display, are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
}
