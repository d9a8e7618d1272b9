package com.obnedor.core.model;

public final class R {
  private R() {
  }
}
