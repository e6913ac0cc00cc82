/*
 * Plain record of one friend request: the other user's id, name, gender and icon URL, plus a
 * status, a request type and a note.
 */
package app.club;

public class FriendRequest
{
    public int     status;
    public String  uid;
    public int     requestType;
    public int     gender;
    public String  userName;
    public String  iconUrl;
    public String  note;

    /**
     * A request built this way starts with zeros and empty strings, so none of its strings is
     * null.
     */
    public FriendRequest() {
        status = 0;
        uid = "";
        requestType = 0;
        gender = 0;
        userName = "";
        iconUrl = "";
        note = "";
    }

    /**
     * iconUrl starts empty here, so a caller that has an icon URL must set it separately.
     */
    public FriendRequest(int status, String uid, String userName, int gender, int requestType, String note) {
        this.status = status;
        this.uid = uid;
        this.requestType = requestType;
        this.gender = gender;
        this.userName = userName;
        this.iconUrl = "";
        this.note = note;
    }
}
