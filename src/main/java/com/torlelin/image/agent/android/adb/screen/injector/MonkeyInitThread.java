/*
 * Disposes any existing monkey device on the owner and replaces it with a new AdbMonkeyDevice;
 * errors are only logged, so a caller finds failure by a null monkeyDevice after joining.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

class MonkeyInitThread extends Thread {
	final MonkeyInjector owner;
	MonkeyInitThread(MonkeyInjector owner,String s) {
		super(s);
		this.owner=owner;
	}
	@Override
	public void run() {
		try{
			if (owner.monkeyDevice != null){
				try{
					owner.monkeyDevice.dispose();
					owner.monkeyDevice = null;
				}catch(Throwable e){} // ignore
				// Clears the field even when dispose threw.
				owner.monkeyDevice = null;
			}
			owner.monkeyDevice = new AdbMonkeyDevice(
				owner.androidDevice, 
				owner.deviceBridge, 
				60*1000
			);
			
			MonkeyInjector._log.info("Monkey Init successfully");
			
		}catch(Throwable e){
			MonkeyInjector._log.error("Failed to init monkey",e);		
		}
	}
}
