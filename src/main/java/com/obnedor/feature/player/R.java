package com.obnedor.feature.player;

public final class R {
  private R() {
  }
}
