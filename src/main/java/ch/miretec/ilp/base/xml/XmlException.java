/*
 * Checked exception for XML errors that carries an optional message and an optional cause through
 * Exception's constructors.
 */
package ch.miretec.ilp.base.xml;

public class XmlException extends Exception {

    public XmlException() {
        super();
    }

    /**
     * Create XMl Exception
     */
    public XmlException(String err, Throwable e) {
        super(err, e);
    }

    /**
     * Create XMl Exception
     */
    public XmlException(String err) {
        super(err);
    }
}
