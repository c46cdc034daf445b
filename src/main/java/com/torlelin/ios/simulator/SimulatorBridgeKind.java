/*
 * Lists three simulator bridge path kinds, with no behavior attached.
 */
package com.torlelin.ios.simulator;

enum SimulatorBridgeKind {
	SYDER_HTTP_PATH,
	SYDER_COMMAND_PATH,
	SYDER_IMAGE_PATH
}
