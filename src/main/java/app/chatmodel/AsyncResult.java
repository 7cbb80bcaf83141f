/*
 * Carries the outcome of an asynchronous request: an optional payload, a RequestState, a numeric
 * code, a message and an error. Constructors fill whichever subset the caller has. Those without a
 * state argument default to IDLE, and any field not passed stays null or 0.
 */
package app.chatmodel;

public class AsyncResult<T> {
    private T data;
    private RequestState state;
    private int code;
    private String message;
    private Throwable error;

    public AsyncResult() {
        state = RequestState.IDLE;
    }

    public AsyncResult(T data) {
        state = RequestState.IDLE;
        this.data = data;
    }

    public AsyncResult(RequestState state) {
        this.state = state;
    }

    public AsyncResult(T data, RequestState state) {
        this.data = data;
        this.state = state;
    }

    public AsyncResult(RequestState state, int code) {
        // Delegates with a null message, so only state and code are set.
        this(state, code, null);
    }

    public AsyncResult(RequestState state, int code, String message) {
        this.state = state;
        this.code = code;
        this.message = message;
    }

    public AsyncResult(T data, RequestState state, int code, String message) {
        this.data = data;
        this.state = state;
        this.code = code;
        this.message = message;
    }

    public AsyncResult(RequestState state, Throwable error) {
        this.state = state;
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public RequestState getState() {
        return state;
    }

    /**
     * The two LOAD_MORE values are separate from REQUESTING and COMPLETED, so callers can tell
     * which of the two kinds of request a state belongs to.
     */
    public enum RequestState {
        IDLE,
        REQUESTING,
        COMPLETED,
        FAILED,
        LOAD_MORE_REQUESTING,
        LOAD_MORE_COMPLETED,
    }
}
