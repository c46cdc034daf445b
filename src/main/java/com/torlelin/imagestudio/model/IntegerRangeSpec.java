/*
 * Validity and defaults for an integer property bounded by an inclusive minimum and maximum.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.InternalException;

class IntegerRangeSpec implements ValueSpec {
  private final int defaultIntegerValue;
  private final int minValue;
  private final int maxValue;

  IntegerRangeSpec(int defaultIntegerValue, int minValue) {
    // Without a maximum, the bound is Integer.MAX_VALUE, so only the minimum limits values.
    this(defaultIntegerValue, minValue, Integer.MAX_VALUE);
  }

  IntegerRangeSpec(int defaultIntegerValue, int minValue, int maxValue) {
    this.defaultIntegerValue = defaultIntegerValue;
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  public boolean isValid(String value, boolean testExactCase) {
    // testExactCase has no effect here. With minValue 2 and maxValue 4, "3" passes and "5" fails.
    // Null, "abc" and "3000000000" throw inside parseInt and give false.
    try {
      int integerValue = Integer.parseInt(value);
      return integerValue >= minValue && integerValue <= maxValue;
    } catch (Throwable t) {
      return false;
    }
  }

  public String getDefaultValue() {
    return Integer.toString(defaultIntegerValue);
  }

  public int getDefaultIntegerValue() {
    return defaultIntegerValue;
  }

  public boolean getDefaultBooleanValue() {
    throw new InternalException(null, "Method getDefaultBooleanValue() is not supported in class " + getClass().getCanonicalName(), "OPERATION_FAILURE");
  }
}
