/*
 * Offers a static log method whose body ignores the message.
 */
package app.text;

public class Trace {

    public static void log(String message) {
    }

}
