package ch.miretec.ilp.base.exceptions;

/**
 * similar to IllegalStateException, can be thrown outside a try catch, no throws clause required.
 */
public class UncheckedException extends RuntimeException
{
   /**
    * Unchecked, so no throws clause is needed. Unlike ILPException, it has no cause-only
    * constructor.
    */
   public UncheckedException()
   {
      super();
   }
   
   public UncheckedException(String message)
   {
      super(message);
   }
   
   public UncheckedException(String message,Throwable ex)
   {
      super(message,ex);
   }
 
}
