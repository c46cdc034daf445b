/*
 * Windows settings for ProcessRunner: the binary is named adb.exe and path entries are joined by
 * semicolons.
 */
package com.torlelin.utils;

class WindowsAdbPathBuilder extends ProcessRunner {

  @Override
  protected String getAdbBinaryName() {
    return "adb.exe";
  }

  @Override
  protected void appendPathEntry(StringBuilder sb, String p) {
    sb.append(';').append(p);
  }

}
