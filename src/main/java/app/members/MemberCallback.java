/*
 * Callback type that passes one integer result to the member presenter.
 */
package app.members;

public interface MemberCallback {
    void onResult(int result);
}
