package app.fitness;

/**
 * One screen of the band's remote display: shown or not (state 1 or 0), its icon and its flags.
 */
public class ItemState {
    /** The flag bit that marks the screen's alternate layout. */
    public static final int flagMask = 0x1;

    public int state;
    public int iconIndex;
    public int flags;
    /** Added to the screen's value before the workout screen sends it to the band (display units). */
    public float offset;

    public ItemState(int iconIndex, int state, int flags) {
        this.iconIndex = iconIndex;
        this.state = state;
        this.flags = flags;
    }
}
