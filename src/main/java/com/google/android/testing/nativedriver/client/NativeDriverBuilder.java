/*
 * Collects the adb tool's path and an optional port, timeout and retry count, then builds an
 * AdbConnection from them. The adb path is either given directly to withAdbPath or searched for
 * inside an SDK directory, which is given or read from ANDROID_SDK; whichever of these calls comes
 * last wins. build needs a path, while the other three settings may stay null.
 */
package com.google.android.testing.nativedriver.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Builder for adb connections.
 */
public class NativeDriverBuilder {

  /**
   * Set by withAdbPath or withSdkPath; build throws NullPointerException while it is still null.
   */
  @Nullable private String adbPath;
  @Nullable private Integer port;
  @Nullable private Integer timeout;
  @Nullable private Integer retryCount;

  public NativeDriverBuilder withAdbPath(String adbPath) {
    this.adbPath = Preconditions.checkNotNull(adbPath);
    return this;
  }

  /**
   * Locates adb inside the SDK named by the ANDROID_SDK environment variable.
   */
  public NativeDriverBuilder withAdbFromEnvironment() {
    String sdkPath = System.getenv("ANDROID_SDK");
    if (sdkPath == null) {
      throw new IllegalStateException("Could not find the adb tool because the ANDROID_SDK "
          + "environment variable has not been set.");
    }
    return withSdkPath(sdkPath);
  }

  public NativeDriverBuilder withSdkPath(String sdkPath) {
    this.adbPath = findAdbInSdk(Preconditions.checkNotNull(sdkPath));
    return this;
  }

  public NativeDriverBuilder withPort(Integer port) {
    this.port = port;
    return this;
  }

  public NativeDriverBuilder withTimeout(Integer timeout) {
    this.timeout = timeout;
    return this;
  }

  public NativeDriverBuilder withRetryCount(Integer retryCount) {
    this.retryCount = retryCount;
    return this;
  }

  public AdbConnection build() {
    return new AdbConnection(
        Preconditions.checkNotNull(adbPath), port, timeout, retryCount);
  }

  /**
   * Overridable so a test can replace the file-system check that findAdbInSdk relies on.
   */
  @VisibleForTesting protected boolean fileExists(String path) {
    return new File(path).exists();
  }

  /**
   * With separator '/', first 'sdk/' and rest {'tools', 'adb'} give 'sdk/tools/adb'; only one
   * trailing separator is removed.
   */
  private static String joinPath(String first, String[] rest) {
    // Drop one trailing separator from first before joining.
    if (first.endsWith(File.separator)) {
      first = first.substring(0, first.length() - 1);
    }
    return Joiner.on(File.separator).join(Lists.asList(first, rest));
  }

  /**
   * Tries platform-tools before tools and returns the first adb path that exists; if neither
   * exists, throws AdbException listing both paths it tried.
   */
  private String findAdbInSdk(String sdkPath) {
    String[] searchPaths = {
        "platform-tools",
        "tools",
    };
    List<String> candidates = Lists.newArrayList();
    for (String searchPath : searchPaths) {
      String candidate = joinPath(sdkPath, new String[] {searchPath, "adb"});
      if (fileExists(candidate)) {
        return candidate;
      }
      candidates.add(candidate);
    }
    throw new AdbException("Could not find adb in any of the expected locations: " + candidates);
  }
}
