package com.google.firebase.n;

/**
 * A library name and its version, as g publishes it into the f_2 component set that c_2 reads.
 */
final class f_2 {
  private final String libraryName;
  private final String version;

  private f_2(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  static f_2 a(String libraryName, String version) {
    return new f_2(libraryName, version);
  }

  String b() {
    return libraryName;
  }

  String c() {
    return version;
  }
}
