/*
 * Base for tasks run with one input that hold a callback chosen by the subclass.
 */
package chat2;

public abstract class ChatTask<T, K> {
    protected K callback;

    protected ChatTask(K callback) {
        this.callback = callback;
    }

    public abstract void execute(T param);
}
