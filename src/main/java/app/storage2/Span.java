/*
 * Holds a start and a length with an active flag, all stored unchecked by the constructor.
 */
package app.storage2;

public class Span {
    public int start;
    public int length;
    public boolean active;
    public Span(int start, int length, boolean active) {
        this.start = start;
        this.length = length;
        this.active = active;
    }
}
