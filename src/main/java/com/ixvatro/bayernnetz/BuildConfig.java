package com.ixvatro.bayernnetz;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
