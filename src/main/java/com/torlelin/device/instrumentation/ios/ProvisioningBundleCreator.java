package com.torlelin.device.instrumentation.ios;

import com.torlelin.image.agent.InternalException;

import java.io.File;

/**
 * Plain stand-in for the unpacking of the protected signing bundle, which no part holds: it
 * unpacks nothing and always fails, so signing with the bundled identity reports that the bundle
 * is not available.
 */
final class ProvisioningBundleCreator {

	private ProvisioningBundleCreator() {
	}

	static void createBundle(File bundle, File target, int headerSize) {
		throw new InternalException(null, "The signing bundle cannot be unpacked: " + bundle.getName(),
				InternalException.OPERATION_FAILURE);
	}
}
