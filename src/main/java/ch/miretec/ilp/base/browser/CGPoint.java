/*
 * Mutable pair of public double coordinates that point-based WebPlayer calls take.
 */
package ch.miretec.ilp.base.browser;

public class CGPoint
{
   public double x;
   public double y;

   public CGPoint(double wi,double he)
   {
      this.x=wi;
      this.y=he;
   }

   @Override
   public String toString()
   {
      return "CGPoint [x=" + x + ", y=" + y + "]";
   }

}
