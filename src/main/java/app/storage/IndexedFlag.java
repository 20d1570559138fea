/*
 * Holds two integers and a boolean flag, stored as given, with no checks applied.
 */
package app.storage;

public class IndexedFlag {

    public int first;
    public int second;
    
    public boolean enabled;

    public IndexedFlag(int first, int second, boolean enabled) {
        this.first = first;
        this.second = second;
        this.enabled = enabled;
    }
}
