/*
 * Single-method visitor that receives one DeviceCommand element per visit call.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;

public interface ElementVisitor {
    public void visit(DeviceCommand element);
}
