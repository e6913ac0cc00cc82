package googlefit2;

/** Told whether a weight reading was saved. */
public interface FitStateListener {
    void onWeightSaved(boolean saved);
}
