/*
 * Action handler that presses one fixed key on the window's device: it notifies the screen
 * listener, if there is one, with its screen id, then sends keydown followed by keyup through the
 * device's command channel.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class KeyPressListener implements ActionListener{

	protected DeviceWindow agent;
	int key;
	int screenId;

	public KeyPressListener(DeviceWindow agent, int key, int screenId) {
		this.agent = agent;
		this.key = key;
		this.screenId = screenId;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Without a device nothing happens, not even the screen notification.
		if(agent.getDevice() == null) return;
		if(agent.getScreenListener() != null){
			agent.getScreenListener().notifyAction(screenId, null);
		}


		try {
			agent.getDevice().getCommandChannel().sendKey("keydown", key);
			agent.getDevice().getCommandChannel().sendKey("keyup", key);
		} catch (Exception e1) {
			agent.getDevice().setConnection((DeviceConnection) null);
			com.torlelin.logging.LogHelper.getLogger(this).warn("", e1);

		}

	}

}
