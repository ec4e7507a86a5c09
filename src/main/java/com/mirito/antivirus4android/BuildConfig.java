package com.mirito.antivirus4android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.mirito.antivirus4android";
  public static final String BUILD_TYPE = "release";
  public static final long BUILD_TIME = 1613656736578L;
}
