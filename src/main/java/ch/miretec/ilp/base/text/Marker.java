/*
 * Declares an empty interface with no methods to implement.
 */
package ch.miretec.ilp.base.text;

public interface Marker {

}
