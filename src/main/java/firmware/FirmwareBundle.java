package firmware;

/**
 * A firmware image for the band: the bytes, the address they are written at, and the battery
 * level (percent) the upload needs besides the profile's retry margin. tag names the image,
 * version is the firmware version it installs and type its kind (bits of the parts it replaces).
 */
public class FirmwareBundle {
    public int address;
    public byte[] data;
    public int requiredCapacity;
    public Object tag;
    public String version;
    public int type;

    public boolean isInvalid() {
        return data == null || data.length == 0;
    }

    /** The battery level the upload itself needs. */
    public int getSize() {
        return requiredCapacity;
    }

    public int getRequiredCapacity() {
        return requiredCapacity;
    }

    public String getVersion() {
        return version;
    }

    public int getType() {
        return type;
    }
}
