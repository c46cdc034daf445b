/*
 * Exposes a ProjectProperty as a Boolean value holder, backed by a BooleanPropertySource built
 * from the property and a fallback default.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.logging.AppLogger;
import com.torlelin.utils.ValueHolder;

public class BooleanPropertyHolder extends ValueHolder<Boolean> {
  static AppLogger _log = AppLogger.getLogger(BooleanPropertyHolder.class);

  public BooleanPropertyHolder(ProjectProperty projectProperty, boolean defaultInitialValue) {
    super(new BooleanPropertySource(projectProperty, defaultInitialValue));
  }
}
