/*
 * Checked exception declared by evaluateScript; its constructors forward the message and cause
 * unchanged to Exception.
 */
package ch.miretec.ilp.base.exceptions;

public class ILPException extends Exception
{
   
   public ILPException()
   {
      super();
   }
   
   public ILPException(String message)
   {
      super(message);
   }
   
   public ILPException(Throwable ex)
   {
      super(ex);
   }
   
   public ILPException(String message,Throwable ex)
   {
      super(message,ex);
   }
   
}
