package workout;

/** A split of a live workout; the engine keeps a list of them for the session. */
public class SplitRecord {
}
