/*
 * Maps alias objects to a main value and rewrites a collection or map keys by putting the main
 * value in place of each alias found. The main values and the alias table come from
 * AliasSetBuilder.
 */
package com.torlelin.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Set of objects, some of which are aliased to a given one
 */
public class AliasSet<T> {
  private final List<T> values;
  private final Map<T, T> aliases;
  
  public static <V> AliasSetBuilder of(V      mainValue,
                                       V ... aliases) {
    return (new AliasSetBuilder<V>()).add(mainValue, aliases);
  }
  
  AliasSet(List<T> values,
           Map<T, T> aliases) {
    this.values = Collections.unmodifiableList(values);
    this.aliases = Collections.unmodifiableMap(aliases);
  }
  
  public List<T> getValues() {
    return values;
  }
  
  public <V> void replaceKeys(Map<T, V> map) {
    // Matching keys are copied to an array first, so the map can change inside the loop; a moved
    // value replaces any value already under the main key.
    for (Object key: keysPresent(map.keySet())) {
      V value = map.remove(key);
      map.put(aliases.get(key), value);
    }
  }
  
  public void replaceValues(Collection<T> data) {
    for (Object value: keysPresent(data)) {
      data.remove(value);
      data.add(aliases.get(value));
    }
  }
  
  private Object[] keysPresent(Collection<T> keys) {
    return keys.stream().filter(aliases::containsKey).toArray();
  }
}
