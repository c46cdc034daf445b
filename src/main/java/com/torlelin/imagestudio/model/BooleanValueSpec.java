/*
 * Validity and default rules for a property whose only accepted strings are "true" and "false".
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.InternalException;

class BooleanValueSpec extends EnumValueSpec {
  private static final String[] BOOLEAN_VALUES = { "true", "false" };
  private final boolean defaultBooleanValue;

  BooleanValueSpec(boolean defaultBooleanValue) {
    // The default is kept both as text, for the inherited string lookups, and as a primitive that
    // getDefaultBooleanValue returns directly.
    super(BOOLEAN_VALUES, Boolean.toString(defaultBooleanValue));
    this.defaultBooleanValue = defaultBooleanValue;
  }

  public boolean getDefaultBooleanValue() {
    return defaultBooleanValue;
  }

  public int getDefaultIntegerValue() {
    throw new InternalException(null, "Method getDefaultIntegerValue() is not supported in class " + getClass().getCanonicalName(), "OPERATION_FAILURE");
  }
}
