package com.torlelin.device;

import com.torlelin.utils.Waiter;

class InjectorReinitializer implements Runnable {
    final AndroidDevice2 device;

    InjectorReinitializer(AndroidDevice2 device) {
        this.device = device;
    }

    @Override
    public void run() {
        // Both loops share one deadline of 7,200,000 ms, which is two hours from the start.
        long timeToExpire = System.currentTimeMillis() + 1000 * 60 * 120;
        // Polls every 10 s until an injector connection exists or the deadline passes.
        while (device.getInjector() == null && System.currentTimeMillis() < timeToExpire) {
            Waiter.sleep(1000 * 10);
        }
        AndroidDevice2._log.info("reset injector");

        device.close(false);
        AndroidDevice2._log.info("try to reinit injector");
        // Each retry sleeps first, then calls reboot. running is set only after an attempt
        // succeeds, and the loop ends at the deadline without success.
        while (System.currentTimeMillis() < timeToExpire) {
            Waiter.sleep(1000 * 10);
            try {
                device.reboot();
            } catch (Exception e) {
                AndroidDevice2._log.debug("reinit injector failed , will try again", e);
                continue;
            }
            device.running = true;

            AndroidDevice2._log.info("reinit injector success");

            break;
        }
    }
}
