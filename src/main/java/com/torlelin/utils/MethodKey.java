/*
 * Identifies a method by name and parameter types only, ignoring declaring class and return type,
 * so a method and its override in a subclass compare equal.
 */
package com.torlelin.utils;

import com.google.common.base.Objects;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

final class MethodKey {

  private final String name;
  private final List<Class<?>> parameterTypes;

  MethodKey(Method method) {
    this.name = method.getName();
    this.parameterTypes = Arrays.asList(method.getParameterTypes());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, parameterTypes);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof MethodKey) {
      MethodKey other = (MethodKey) o;
      return name.equals(other.name)
          && parameterTypes.equals(other.parameterTypes);
    }
    return false;
  }
}
