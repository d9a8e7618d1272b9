package com.obnedor.feature.home;

public final class R {
  private R() {
  }
}
