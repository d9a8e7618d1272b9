package com.obnedor.provider.standard;

public final class R {
  private R() {
  }
}
