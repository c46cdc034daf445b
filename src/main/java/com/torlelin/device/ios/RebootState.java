/*
 * Lists the phases of a reboot, from never rebooted to ended.
 */
package com.torlelin.device.ios;

enum RebootState {
	NEVER_REBOOT, REBOOT_STARTED, TIMEOUT_PASSED_AFTER_REBOOT, REBOOT_ENDED;
}
