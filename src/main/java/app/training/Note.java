/*
 * Holds a note's id, title, body and timestamp; the title and body getters turn null into an empty
 * string, so callers never receive null text.
 */
package app.training;

public class Note {
   private long id;
   private String title;
   private String body;
   private long timestamp;

   public String getTitle() {
      return (title == null) ? "" : title;
   }

   public String getBody() {
      return (body == null) ? "" : body;
   }

   public long getId() {
      return id;
   }

   long getTimestamp() {
      return timestamp;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setBody(String body) {
      this.body = body;
   }

   public void setId(long id) {
      this.id = id;
   }

   void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }
}
