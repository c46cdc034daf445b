package imagestudio.lnf;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Installs the studio's look and feel (the system's) before a studio window is opened on its own.
 * A look and feel that cannot be installed leaves the current one in place.
 */
public class LookAndFeelSetup {

	private static final Logger log = Logger.getLogger(LookAndFeelSetup.class);

	public LookAndFeelSetup() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			log.warn("Could not install the system look and feel", e);
		}
	}
}
