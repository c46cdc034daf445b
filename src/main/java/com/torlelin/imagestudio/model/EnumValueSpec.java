/*
 * Validity and defaults for a property restricted to a fixed list of strings; the default is kept
 * as text and parsed on request.
 */
package com.torlelin.imagestudio.model;

import static com.torlelin.utils.ParseUtils.equalsAny;
import static com.torlelin.utils.ParseUtils.parseBoolean;
import static com.torlelin.utils.ParseUtils.parseInt;

import com.torlelin.image.agent.InternalException;

class EnumValueSpec implements ValueSpec {
  protected final String[] values;
  private final String defaultValue;

  EnumValueSpec(String[] values, String defaultValue) {
    // A null list becomes an empty array, so isValid always has an array to check against.
    this.values = values == null ? new String[] {} : values;
    this.defaultValue = defaultValue;
  }

  public boolean isValid(String value, boolean testExactCase) {
    return equalsAny(value, testExactCase, values);
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public int getDefaultIntegerValue() {
    if (defaultValue != null) {
      // The default text goes through ParseUtils.parseInt with 0 as the fallback argument; the
      // boolean variant below passes false.
      return parseInt(defaultValue, 0);
    } else {
      // A null default throws InternalException; ProjectProperty's typed getters catch that type.
      throw new InternalException(null, "Method getDefaultIntegerValue() is not supported for null", "OPERATION_FAILURE");
    }
  }

  public boolean getDefaultBooleanValue() {
    if (defaultValue != null) {
      return parseBoolean(defaultValue, false);
    } else {
      throw new InternalException(null, "Method getDefaultBooleanValue() is not supported for null", "OPERATION_FAILURE");
    }
  }
}
