/*
 * Contract shared by the property specs: a validity test on raw text plus inherited default
 * accessors.
 */
package com.torlelin.imagestudio.model;

interface ValueSpec extends DefaultValueProvider {
  public boolean isValid(String value, boolean testExactCase);
}
