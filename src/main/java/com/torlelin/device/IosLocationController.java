/*
 * Sets and clears a mock location on an iOS device. A local device is handled directly through
 * IosUtils by its serial number; a remote one goes through an IosDevicesService client built from
 * the agent host string, and that client is closed after each call. Every failure is wrapped in
 * InternalException with DEVICE_INTERACTION. The remaining accessors delegate to the automation
 * injector of an IosAppDevice.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.ios.IosUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.IosAppDevice;
import com.torlelin.utils.NotImplementedStub;

class IosLocationController implements MockLocationHolder, NotImplementedStub {
  final IosDeviceController device;

  IosLocationController(IosDeviceController device) {
    this.device = device;
  }

  @Override
  public void setLocation(MockLocation location) {
    if (!device.deviceInfo.isRemote()) {
      try {
        IosUtils.setDeviceLocation(
            device.deviceInfo.getSerialNumber(),
            String.valueOf(location.latitude()),
            String.valueOf(location.longitude()));
      } catch (Exception e) {
        throw new InternalException(e, e.getMessage(), "DEVICE_INTERACTION");
      }
    } else {
      IosDevicesService service = null;
      try {
        // splitHostAndPort must yield at least three parts, and the second is parsed as the port;
        // a parse failure is wrapped like any other error.
        String[] split = RemoteAgentManager.splitHostAndPort(device.deviceInfo.getAgentHost());
        service =
            AgentManagementClientFactory.createIosService(
                split[0],
                Integer.parseInt(split[1]),
                split[2],
                30000,
                device.deviceInfo.isSecured());
        service.setLocation(
            device.deviceInfo.getSerialNumber(),
            String.valueOf(location.latitude()),
            String.valueOf(location.longitude()));
      } catch (Exception e) {
        throw new InternalException(e, e.getMessage(), "DEVICE_INTERACTION");
      } finally {
        // service stays null if building the client failed, so close is attempted only on a client
        // that was created.
        if (service != null) {
          AgentManagementClientFactory.closeClient(service);
        }
      }
    }
  }

  @Override
  public void clearLocation() {
    // On iPads, a location of 0.00001, 0.00001 is set before clearing, in both the local and the
    // remote path.
    boolean isPad = device.deviceInfo.getIosModel().isPad();
    if (!device.deviceInfo.isRemote()) {
      try {
        if (isPad) {
          IosUtils.setDeviceLocation(device.deviceInfo.getSerialNumber(), "0.00001", "0.00001");
        }
        IosUtils.clearLocation(device.deviceInfo.getSerialNumber());
      } catch (Exception e) {
        throw new InternalException(e, e.getMessage(), "DEVICE_INTERACTION");
      }
    } else {
      IosDevicesService service = null;
      try {
        String[] split = RemoteAgentManager.splitHostAndPort(device.deviceInfo.getAgentHost());
        service =
            AgentManagementClientFactory.createIosService(
                split[0],
                Integer.parseInt(split[1]),
                split[2],
                30000,
                device.deviceInfo.isSecured());
        if (isPad) {
          service.setLocation(device.deviceInfo.getSerialNumber(), "0.00001", "0.00001");
        }
        service.clearLocation(device.deviceInfo.getSerialNumber());
      } catch (Exception e) {
        throw new InternalException(e, e.getMessage(), "DEVICE_INTERACTION");
      } finally {
        if (service != null) {
          AgentManagementClientFactory.closeClient(service);
        }
      }
    }
  }

  @Override
  public MockLocation getMockLocation() {
    // These accessors cast to IosAppDevice, so any other IosDeviceController throws
    // ClassCastException.
    return ((IosAppDevice) device).getAutomationInjector().getMockLocation();
  }

  @Override
  public boolean hasLocation() {
    return ((IosAppDevice) device).getAutomationInjector().isLocationSupported();
  }

  @Override
  public void applyLocation() {
    ((IosAppDevice) device).getAutomationInjector().resetLocation();
  }
}
