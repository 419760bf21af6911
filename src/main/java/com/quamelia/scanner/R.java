package com.quamelia.scanner;

public final class R {
  private R() {}
}
