/*
 * Takes a tag and some text and discards both, because log has an empty body.
 */
package app.storage2;

public class LogStub {

    public static void log(String tag, String text) {
    }
}
