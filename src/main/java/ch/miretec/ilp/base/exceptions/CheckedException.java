/*
 * Checked exception whose four constructors pass the message and cause straight to Exception, so
 * callers must catch or declare it.
 */
package ch.miretec.ilp.base.exceptions;

public class CheckedException extends Exception
{
   public CheckedException()
   {
      super();
   }
   
   public CheckedException(String message)
   {
      super(message);
   }
   
   public CheckedException(Throwable ex)
   {
      super(ex);
   }
   
   public CheckedException(String message,Throwable ex)
   {
      super(message,ex);
   }
}
