/*
 * Names of four element attributes: label, value, identifier and class.
 */
package com.torlelin.device.ios;

public enum ElementAttribute {
    Label,
    Value,
    Identifier,
    Class
}
