/*
 * Subclass of ILPIssueDef that adds no fields or methods of its own.
 */
package ch.miretec.ilp.book.mo;

public class ILPTransientIssueDef extends ILPIssueDef {

}
