/*
 * HashMap whose lookup returns a default for absent keys or null values.
 */
package ch.miretec.ilp.base.text;

import java.util.HashMap;

public class DefaultValueMap<V, T> extends HashMap<V, T> {
  public T getOrElse(V key, T defaultValue) {
    T value = get(key);
    return value == null ? defaultValue : value;
  }
}
