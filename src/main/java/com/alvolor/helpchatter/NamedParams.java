/*
 * Holds a name with its string-to-string parameter map; both fields are final and public, and the
 * getters return the same references.
 */
package com.alvolor.helpchatter;

import java.util.Map;

public final class NamedParams {

  public final String name;
  public final Map params;

  public NamedParams(String name, Map<String, String> params) {
      this.name = name;
      this.params = params;
  }

  public final String getName() {
      return this.name;
  }

  public final Map<String, String> getParams() {
      return this.params;
  }
}
