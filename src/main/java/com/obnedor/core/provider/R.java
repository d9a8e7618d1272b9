package com.obnedor.core.provider;

public final class R {
  private R() {
  }
}
