package mqtt;

/**
 * The MQTT quality of service of a message: at most once (0), at least once (1), exactly once (2).
 */
public enum PodDevice {
    AT_MOST_ONCE(0), AT_LEAST_ONCE(1), EXACTLY_ONCE(2);

    public static final PodDevice DEFAULT = AT_LEAST_ONCE;

    private final int value;

    PodDevice(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Unknown values give DEFAULT. */
    public static PodDevice fromValue(int value) {
        for (PodDevice qos : values()) {
            if (qos.value == value) {
                return qos;
            }
        }
        return DEFAULT;
    }
}
