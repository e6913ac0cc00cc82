/*
 * Holds one sample's id, timestamp, count, status and elapsed value; only setters are declared, so
 * nothing is read back through this class.
 */
package app.training;

public class Sample  {
   private long id;
   private long timestamp;
   private int count;
   private short status;
   private long elapsed;

   public void setElapsed(long elapsed) {
      this.elapsed = elapsed;
   }

   public void setStatus(short status) {
      this.status = status;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public void setCount(int count) {
      this.count = count;
   }

   public void setId(long id) {
      this.id = id;
   }
}
