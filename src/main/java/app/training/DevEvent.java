/*
 * Holds one timestamped device event as three long values plus a row id; the id can only be set
 * from inside the package and has no getter.
 */
package app.training;

public class DevEvent {
   private long id;
   private long eventType;
   private long eventValue;
   private long dateTime;

   public long getDateTime() {
      return this.dateTime;
   }

   public long getEventType() {
      return this.eventType;
   }

   public long getEventValue() {
      return this.eventValue;
   }

   public void setDateTime(long dateTime) {
      this.dateTime = dateTime;
   }

   void setId(long id) {
      this.id = id;
   }

   public void setEventType(long eventType) {
      this.eventType = eventType;
   }

   public void setEventValue(long eventValue) {
      this.eventValue = eventValue;
   }
}
