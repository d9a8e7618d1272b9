package com.obnedor.app;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int tv_banner = 2131034213;

    private drawable() {
    }
  }

  public static final class style {
    public static int Theme_Obnedor = 2131492905;

    private style() {
    }
  }
}
