package app.training;

/**
 * A device that recorded a diary day (a DeviceInfo row): its type, Bluetooth address and alias.
 */
public class HistoryEntry {
    private long diaryId;
    private long deviceType;
    private String btAddress;
    private String aliasName;

    public long getDiaryId() { return diaryId; }
    public void setDiaryId(long diaryId) { this.diaryId = diaryId; }
    public long getDeviceType() { return deviceType; }
    public void setDeviceType(long deviceType) { this.deviceType = deviceType; }
    public String getBtAddress() { return btAddress; }
    public void setBtAddress(String btAddress) { this.btAddress = btAddress; }
    public String getAliasName() { return aliasName; }
    public void setAliasName(String aliasName) { this.aliasName = aliasName; }
}
