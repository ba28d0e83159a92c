/*
 * Singleton factory that builds a c_2 from the container's set of f_2 entries and d_2.a(); c_2.b()
 * registers it.
 */
package com.google.firebase.n;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class b_2 implements ComponentFactory {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static ComponentFactory b() {
    return a;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new c_2(container.setOf(f_2.class), d_2.a());
  }
}
