/*
 * Enumerates four apply outcomes, from error to not started yet.
 */
package com.torlelin.device.android.minicap.client;

enum ApplyState
{
	ERROR,
	NO_NEED_TO_APPLY,
	APPLY,
	NOT_STARTED_YET
}
