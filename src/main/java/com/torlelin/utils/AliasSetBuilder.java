/*
 * Collects main values in order and an alias-to-main table, then wraps both in an AliasSet.
 */
package com.torlelin.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AliasSetBuilder<T> {
  private final List<T>       values;
  private final Map<T, T>     aliases;
  
  AliasSetBuilder() {
    this.values = new LinkedList<>();
    this.aliases = new HashMap<>();
  }
  
  public AliasSetBuilder add(T value, T ... aliases) {
    this.values.add(value);
    for (T alias: aliases) {
      // Null aliases and aliases equal to the main value are skipped; an alias given again maps to
      // the latest main value.
      if (alias != null && !alias.equals(value)) {
        this.aliases.put(alias, value);
      }
    }
    
    return this;
  }
  
  public AliasSet<T> build() {
    return (new AliasSet<>(values, aliases));
  }
}
