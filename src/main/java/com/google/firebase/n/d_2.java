package com.google.firebase.n;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The one process-wide set of library versions that c_2 appends to its user agent.
 */
final class d_2 {
  private static volatile d_2 a;
  private final Set<f_2> b = new HashSet<>();

  private d_2() {}

  static d_2 a() {
    if (a == null) {
      synchronized (d_2.class) {
        if (a == null) {
          a = new d_2();
        }
      }
    }
    return a;
  }

  Set<f_2> b() {
    synchronized (b) {
      return Collections.unmodifiableSet(new HashSet<>(b));
    }
  }
}
