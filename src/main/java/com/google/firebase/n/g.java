/*
 * Wraps a library name and version through f_2.a into a component contributed to the set of f_2
 * that c_2 reads.
 */
package com.google.firebase.n;

import com.google.firebase.components.Component;

public class g {
    public static Component<?> a(String library, String version) {
        return Component.intoSet(f_2.a(library, version), f_2.class);
    }
}
