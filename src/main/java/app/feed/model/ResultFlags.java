/*
 * A mutable pair of an int code and an enabled flag, with public fields. createWithCode sets the
 * code and leaves enabled false.
 */
package app.feed.model;

public class ResultFlags {
    public int code;
    public boolean enabled = false;

    public static ResultFlags create() {
        return new ResultFlags();
    }

    public static ResultFlags createWithCode(int code) {
        final ResultFlags res = create();
        res.code = code;
        return res;
    }
}
