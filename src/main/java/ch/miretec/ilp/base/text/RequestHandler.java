/*
 * Abstract callback taking a source, custodian ids and a count out of total; may throw
 * ILPException.
 */
package ch.miretec.ilp.base.text;

import ch.miretec.ilp.base.exceptions.ILPException;

public abstract class RequestHandler {
	public abstract void process(Object source, String custodianIds, int count, int total)throws ILPException;
}
