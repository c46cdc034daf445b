/*
 * Runs one command in three steps: it checks the evaluation limit and the global stop flag, stores
 * the call arguments and injects them into the subclass's annotated fields, then asks the subclass
 * to build the result map. Each execute call replaces the stored arguments, so the injected fields
 * and getOriginalArg reflect the latest call only. The response helpers look up the current device
 * by the context's device name and pass the command status, a code or throwable, and that device
 * to the reporting logic.
 */
package com.torlelin.image.agent.controller.wrapper;

import com.torlelin.device.Device;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.SeeTestInternalError;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.ExecutionConfig;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.controller.StopException;
import com.torlelin.image.agent.controller.device.DeviceHelper;
import com.torlelin.licenseutil.LicenseManager4;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.ReflectionUtils;

public abstract class CommandHandler {

	protected Logger log;
	protected final CommandStatus state;
	protected final ControllerContext controllerContext;
	/**
	 * Set by each execute call. After the first call it is never null, because a null argument
	 * array is replaced by an empty one.
	 */
	private Object[] originalArgs;
	protected final ExecutionConfig executionConfiguration;
	protected final ReportingLogic reportingLogic;

	public CommandHandler(ControllerContext controllerContext, CommandStatus state) {
		this.log = Logger.getLogger(this.getClass());
		this.state = state;
		this.controllerContext = controllerContext;
		this.executionConfiguration = controllerContext.getExecutionConfiguration();
		this.reportingLogic = controllerContext.getReportingLogic();
	}

	protected CommandStatus getSt() {
		return state;
	}

	/**
	 * The stop check runs before any field is injected. A stopped or over-limit run therefore
	 * throws before the handler's state changes.
	 */
	public Map<String, ?> execute(Object[] args) {
		checkStop();
		setArgsAndInject(args);
		return buildResult();
	}

	protected void checkStop() {
		// The operation limit applies only in evaluation mode and only when a client id is
		// present. Above 1000 operations, for example at 1001, every command fails.
		if (LicenseManager4.getInstance().isEvaluation() && controllerContext.getClientId() != null) {
			long wastTime = LicenseManager4.getInstance().getOperationCount();
			if (wastTime > 1000) {
				throw new SeeTestInternalError(
						"You are currently using an evaluation version that is limited"
								+ " in the number of operations that can be performed");
			}
		}
		// The global stop flag is cleared before throwing, so one stop request aborts only the
		// command that sees it.
		if (Controller.isStopped()) {
			Controller.setStop(false);
			throw new StopException();
		}
	}

	public abstract Map<String, ?> buildResult();

	/**
	 * The cast is unchecked, so the caller's type parameter decides the type. A mismatch appears
	 * as a ClassCastException at the caller's assignment.
	 */
	final <T> T getOriginalArg(int idx) {
		if (originalArgs.length > idx) {
			return (T) originalArgs[idx];
		} else {
			throw new IllegalStateException("could not find argument #" + idx);
		}
	}
	final int getArgCount() {
		return originalArgs.length;
	}

	private void setArgsAndInject(Object[] args) {
		// A null argument array becomes an empty one, so getArgCount returns 0 and no field is
		// injected.
		if (args == null) {
			args = new Object[0];
		}
		this.originalArgs = args;
		// Only fields declared directly on the concrete subclass are scanned; inherited fields are
		// not. The handler is both the argument source and the injection target.
		ReflectionUtils.doWithLocalFields(getClass(), new ArgumentInjector(this, this));
	}

	/**
	 * Maps a local full path back to the client's original path by first reducing it to a relative
	 * path in the external client file mapping.
	 */
	protected String getClientPathFromLocalPath(String fullPath) {
		String relativePath = controllerContext.getExternalClientFileMapping().getRelativePath(fullPath);
		return controllerContext.getExternalClientFileMapping().findOriginalPath(relativePath);
	}

	protected ExternalClientFileMapping getExternalClientFileMapping() {
		return controllerContext.getExternalClientFileMapping();
	}

	protected Map<String, Object> buildDeviceResponse(int code, Device device) {
		return reportingLogic.buildResponse(getSt(), code, device);
	}

	protected Map<String, ?> buildDeviceErrorResponse(Throwable throwable, String prefixMessage, Device device) {
		return reportingLogic.buildExceptionResponse(getSt(), throwable, prefixMessage, device);
	}

	/**
	 * Resolves the device by the context's device name. When no device is found, the response is
	 * built with a null device.
	 */
	protected Map<String, ?> buildResponse(int code) {
		java.util.Optional<? extends Device> device = DeviceHelper.findDevice(controllerContext.getDeviceName());
		return device.isPresent()
				? buildDeviceResponse(code, device.get())
				: buildDeviceResponse(code, null);
	}

	/**
	 * Uses the same device lookup as buildResponse, but builds an error response that carries the
	 * throwable and the prefix message.
	 */
	protected Map<String, ?> buildExceptionResponse(Throwable err, String prefixMessage) {
		java.util.Optional<? extends Device> device = DeviceHelper.findDevice(controllerContext.getDeviceName());
		return device.isPresent()
				? buildDeviceErrorResponse(err, prefixMessage, device.get())
				: buildDeviceErrorResponse(err, prefixMessage, null);
	}
}
