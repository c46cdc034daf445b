/*
 * Handles cloud server reserve and release events by finding the registered device with the
 * event's serial number and updating its state. Events for types other than IOS and IOS_APP are
 * ignored. Only the first serial match in DeviceRegistry's list is changed.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloud2.CloudServerListener;

import com.torlelin.device.DeviceInfoImpl;

import java.util.List;

final class DeviceEventListener implements CloudServerListener {
	private IosDeviceManager owner;

	DeviceEventListener(IosDeviceManager iosDeviceManager) {
		owner = (IosDeviceManager) iosDeviceManager;
	}

	/**
	 * Candidates are IOS_APP devices, local or remote, and remote IOS devices. The first serial
	 * match is marked reserved and set Ready.
	 */
	@Override
	public final void onDeviceReserved(DeviceInfoImpl deviceINFO) {
		// If a local IOS device and a remote IOS device share a serial, only the remote one can
		// match, because local IOS devices are skipped in the loop.
		if (deviceINFO.getDeviceType().equals(DeviceType.IOS_APP) || deviceINFO.getDeviceType().equals(DeviceType.IOS)) {
			List<AbstractDevice> devices = DeviceRegistry.getInstance().devices;
		    AbstractDevice result = null;
		    for (AbstractDevice abstractDevice : devices) {
		    	if (!abstractDevice.getDeviceInfo().isRemote() || !abstractDevice.getDeviceInfo().getDeviceType().equals(DeviceType.IOS)) {
		    		if (!abstractDevice.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP)) {
		    			continue;
		    		}
		    	}
		        String curSerial = abstractDevice.getDeviceInfo().getSerialNumber();
		        if (deviceINFO.getSerialNumber().equals(curSerial)) {
		            result = abstractDevice;
		            break;
		        }
		    }
            // When no candidate has the serial, nothing changes. A found device is flagged
            // reserved and set Ready.
            if (result != null) {
                ((AbstractDevice) result).getDeviceInfo().setReserved(true);
                ((AbstractDevice) result).setState(DeviceStatus.Ready);
            }
		}
	}

	/**
	 * Release considers only remote IOS and IOS_APP devices. A local IOS_APP device marked
	 * reserved by onDeviceReserved is not changed here.
	 */
	@Override
	public final void onDeviceReleased(DeviceInfoImpl deviceINFO) {
		if (deviceINFO.getDeviceType().equals(DeviceType.IOS_APP) || deviceINFO.getDeviceType().equals(DeviceType.IOS) ) {
			List<AbstractDevice> devices = DeviceRegistry.getInstance().devices;
		    AbstractDevice result = null;
		    for (AbstractDevice abstractDevice : devices) {
		    	if (!abstractDevice.getDeviceInfo().getDeviceType().equals(DeviceType.IOS)) {
	    			if (!abstractDevice.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP)) {
		    			continue;
		    		}		    		
		    	}
		        String curSerial = abstractDevice.getDeviceInfo().getSerialNumber();
		        // A local device is skipped here even when its serial matches.
		        if (!abstractDevice.getDeviceInfo().isRemote()) {
		        	continue;
		        }
		        if (deviceINFO.getSerialNumber().equals(curSerial)) {
		            result = abstractDevice;
		            break;
		        }
		    }
            if (result != null) {
                // The matched device is closed first and then set Offline.
                result.close();
                result.setState(DeviceStatus.Offline);
            }
		}
		}

	@Override
	public void onServerChanged() {
		
	}
}
