/*
 * Checked exception with only the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package ch.miretec.ilp.base.exceptions;

public class BaseException extends Exception
{
}
