package workout;

/** A marker of a live workout; the engine keeps a list of them for the session. */
public class MarkerRecord {
}
