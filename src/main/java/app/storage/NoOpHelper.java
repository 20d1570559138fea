/*
 * Offers a static method that takes two strings and returns without any effect.
 */
package app.storage;

public class NoOpHelper {

    // helper функция,пустая
    public static void doNothing(String p1,String p2){

    }
}
