/*
 * Unix settings for ProcessRunner: the binary is named adb and path entries are joined by colons.
 */
package com.torlelin.utils;

class UnixAdbPathBuilder extends ProcessRunner {

  @Override
  protected String getAdbBinaryName() {
    return "adb";
  }

  @Override
  protected void appendPathEntry(StringBuilder sb, String p) {
    sb.append(':').append(p);
  }

}
