/*
 * Builds a user-agent string from a set of f_2 entries, each rendered as b() and c() joined by a
 * slash, entries separated by spaces. The component from b() depends on that set and uses b_2 as
 * its factory.
 */
package com.google.firebase.n;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements UserAgentPublisher {

  private final d_2 b;
  private final String a;

  c_2(Set<f_2> libraries, d_2 b) {
    // Computed once here; getUserAgent() appends the d_2 part fresh on every call.
    a = d(libraries);
    this.b = b;
  }

  /** Returns a component for the info provider */
  public static Component<UserAgentPublisher> b() {
    Component.Builder builder = Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(f_2.class));
    builder.factory(b_2.b());
    return builder.build();
  }

  /**
   * Entries come in the set's iteration order; two entries with b() "x", c() "1" and "y", "2" give
   * "x/1 y/2", and an empty set gives "".
   */
  private static String d(Set<f_2> infos) {
    StringBuilder versionInfo = new StringBuilder();
    for (Iterator<f_2> it = infos.iterator(); it.hasNext(); ) {
      f_2 info = it.next();
      versionInfo.append(info.b()).append('/').append(info.c());
      if (it.hasNext()) {
        versionInfo.append(' ');
      }
    }
    return versionInfo.toString();
  }

  @Override
  public String getUserAgent() {
    // When the set from b.b() is empty only the cached part is returned, with no trailing space.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + ' ' + d(b.b());
  }
}
