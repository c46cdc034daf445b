/*
 * Handles the getVisualDump command. It maps the first argument to a dump type, builds a view tree
 * for the device and returns that tree as XML text in the command status. Any failure, including
 * an unsupported type, becomes an exception response.
 */
package com.torlelin.image.agent.controller.device.dump;

import com.torlelin.device.Device;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.DumpFactory;
import com.torlelin.image.agent.DumpType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.device.NamedDeviceCommand;
import com.torlelin.image.agent.controller.wrapper.ArgumentIndex;
import com.torlelin.image.agent.controller.wrapper.HandlerCommand;
import com.torlelin.imagestudio.model.FileUtils;

import java.util.Map;

import org.w3c.dom.Document;

@HandlerCommand(commandNames = "getVisualDump")
public class VisualDumpCommand extends NamedDeviceCommand {

    //region members
    @ArgumentIndex(0)
    private String type;
    //endregion


    public VisualDumpCommand(ControllerContext controllerContext, CommandStatus st) {
        super(controllerContext, st);
    }

    @Override
    protected Map<String, ?> executeOnDevice(Device device) {
        try {
            // Set before the type is checked, so the line is already in place when the mapping
            // below throws.
            reportingLogic.setErrorLine(getSt(), "Get visual dump: " + type);

            DumpType dumpType;

            // Matching ignores case, so "Web" or "NATIVE" are accepted; "native" maps to APP and
            // "non-instrumented" to OUT_APP. A null type also throws inside the try and ends in
            // the exception response.
            if (type.equalsIgnoreCase("web")) {
                dumpType = DumpType.WEB;
            } else if (type.equalsIgnoreCase("native")) {
                dumpType = DumpType.APP;
            } else if (type.equalsIgnoreCase("non-instrumented")) {
                dumpType = DumpType.OUT_APP;
            } else {
                // Caught below and reported with the generic dump failure message.
                throw new InternalException(null, "Dump type is not supported: " + type, "USER_INPUT_ERROR");
            }

            ViewNode root = DumpFactory.createDump(dumpType, device);
            root.reset();

            Document doc = root.toXml(false);
            getSt().setText(FileUtils.toString(doc));
            getSt().setStatus(true);

            return buildResponse(5);

        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get visual dump.");
        }
    }
}
