package com.obnedor.core.player;

public final class R {
  private R() {
  }
}
