package ch.miretec.ilp.base.exceptions;

import ch.miretec.ilp.base.text.TextUtils;

/**
 * Builds a readable message from an exception and its cause chain. The separator decides whether
 * causes share one line or each get an indented line.
 */
public class ExceptionFormatter
{
  
  /**
   * Format the exception using ". " as separator.</br>
   *
   * @see #format
   */
  public static String formatWithDot(String milestone, Throwable throwable)
  {
    return format(milestone,throwable,". ");
  }
   
  /**
   * Format the exception with each cause on a new, indented line.</br>
   *
   * @see #format
   */
  public static String formatWithCauseLines(String milestone, Throwable throwable)
  {
    return format(milestone,throwable,"\n\t");
  }

  /**
   * Format the exception message including the causes.</br>
   * Assume this exception stack: </br>
   * Exception1 with message1, causedBy --> Exception2 with message2 causedBy --> Exception3 with message 3.</br>
   * The format method returns: </br>
   * Exception1: milestone&lt;separator&gt;message1&lt;separator&gt;Cause: full.name.Exception2 message2&lt;separator&gt;Cause: full.name.Exception3 message3</br>
   * The causes stop as soon as a cause repeats the previous message.
   *
   * @param milestone A milestone text, may be null</br>
   * @param throwable The exception</br>
   * @param separator This is inserted after the milestone and before each cause.</br>
   * @return the formated message
   */
  protected static String format(String milestone, Throwable throwable, String separator )
  { 
    StringBuffer sb = new StringBuffer();
   
    sb.append(throwable.getClass().getSimpleName());
    sb.append(": ");
     
    // A null milestone adds neither text nor separator, so the output goes straight from the
    // simple class name to the message.
    if(milestone!=null) { sb.append(TextUtils.stripQuery(milestone)); sb.append(separator); }
    
    String lastMessage = throwable.getMessage();
    sb.append(TextUtils.stripQuery(lastMessage));
    
    Throwable cause = throwable.getCause();
    
    // Walks causes while each message differs from the one before. Example: messages "a", "b", "b"
    // give two parts, because the third repeats the second. A null message followed by a cause
    // with a null message also stops the walk.
    while(cause!=null && ((lastMessage!=null && !lastMessage.equals(cause.getMessage())) || (lastMessage==null && cause.getMessage()!=null))) 
    {    
      lastMessage = cause.getMessage();
      // A cause without a message is shown by its simple class name. That name then becomes the
      // text compared with the next cause's message.
      if(lastMessage==null) lastMessage=cause.getClass().getSimpleName();
      
      sb.append(separator). append("Cause: "+cause.getClass().getName()+" ").append(TextUtils.stripQuery(lastMessage));
      cause = cause.getCause();
    }
    
    return sb.toString();
  }
}
