/*
 * Launches an application on the command's device by identifier and passes the launch arguments
 * wrapped in an ArgumentMap. The identifier is checked and trimmed at construction. execute
 * rejects identifiers that BlacklistChecker flags, reports the chosen identifier to the
 * onAppSelected callback, and only then asks the device to launch. The status is marked successful
 * once launchApplication returns.
 */
package com.torlelin.image.agent.commands.app;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.imagestudio.apps.BlacklistChecker;
import com.torlelin.utils.MessageBundle;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

public class StartAppCommand extends BaseCommand {

	private final String appIdentifier;
	private final ArgumentMap launchArgs;
	private final Consumer<String> onAppSelected;

	public StartAppCommand(CommandStatus status, String appIdentifier, Map<String, Object> arguments, int timeout,
						   Consumer<String> onAppSelected) {
		super(status, timeout);
		// A missing identifier fails at construction, before any device work, tagged as a user
		// input error.
		if (appIdentifier == null) {
			throw new InternalException(null, "appIdentifier argument is not specified.", "USER_INPUT_ERROR");
		}
		this.appIdentifier = appIdentifier.trim();
		// Null arguments become an empty map, so launchArgs is never null.
		this.launchArgs  = ArgumentMap.of(arguments == null ? Collections.emptyMap() : arguments);
		this.onAppSelected = onAppSelected;
	}

	@Override
	public void execute() {
		if (BlacklistChecker.isBlacklisted(appIdentifier)) {
			throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), "OPERATION_FAILURE");
		}
		// The callback runs before the launch, so it is notified even if launchApplication then
		// throws.
		this.onAppSelected.accept(appIdentifier);
		getDevice().launchApplication(appIdentifier, this.launchArgs);
		this.status.setStatus(true);
	}
}
