package googlefit2;

/** Watches the screens Google Fit opens to resolve a connection. */
public interface FitResolutionObserver {
}
