/*
 * Where the app to install comes from: a local path, a local application manager file, or a cloud
 * application.
 */
package com.torlelin.appsetup;

public enum SourceType {
	LOCAL_FROM_PATH,
	LOCAL_FROM_APPLICATION_MANAGER,
	CLOUD_FROM_APPLICATION_MANAGER
}
