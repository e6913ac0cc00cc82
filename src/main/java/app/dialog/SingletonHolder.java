/*
 * Holds the one ConnectionManager, created when this class first initializes.
 */
package app.dialog;

class SingletonHolder {
    public static final ConnectionManager INSTANCE = new ConnectionManager();
}
