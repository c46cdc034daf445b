package com.torlelin.image.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Project;

import imagestudio.model.AppSettings;

public class ConfigDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AbstractButton button(Container parent, String text) {
		for (Component child : parent.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void okConfirmsTheSettingsAndCancelDoesNot() throws Exception {
		ImageStudioConfiguration.initWithProgramName("agent-test");
		AppSettings.getInstance().setProject(Project.openProject(tmp.newFolder("project")));
		SwingUtilities.invokeAndWait(() -> {
			ConfigDialog ok = new ConfigDialog(null);
			button(ok.getContentPane(), "OK").doClick();
			assertTrue(ok.confirmed);
			ConfigDialog cancel = new ConfigDialog(null);
			button(cancel.getContentPane(), "Cancel").doClick();
			assertFalse(cancel.confirmed);
		});
	}
}
