/*
 * Holds one message between two users as mutable fields: an id, a date kept as a long, sender and
 * receiver ids, the text and a read flag, set through setters and read through getters.
 */
package app.training;

public class Message
{
    private long id;
    private long date;
    private long senderId;
    private long receiverId;
    private String text;
    private boolean read;

    public Message()
    {}

    public long getDate()
    {
        return date;
    }

    /**
     * Returns an empty string when no text was set or it was set to null, so callers always get a
     * non-null value.
     */
    public String getText()
    {
        if (text == null)
            return "";
        return text;
    }

    public long getId()
    {
        return id;
    }

    public long getReceiverId()
    {
        return receiverId;
    }

    public long getSenderId()
    {
        return senderId;
    }

    public boolean isRead()
    {
        return read;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * Package-private, so only code in this package, such as the message table's row reader, can
     * assign the id.
     */
    void setId(long id)
    {
        this.id = id;
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

    public void setReceiverId(long rId)
    {
        receiverId = rId;
    }

    public void setSenderId(long sId)
    {
        senderId = sId;
    }

    @Override
    public String toString()
    {
        return "ID:" + id + "Date:" + date + "SenderID:" + senderId + "ReceiverID:" + receiverId + "Message: " + text + "Read: " + read;
    }
}
