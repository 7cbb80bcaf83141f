package app.feature;

/**
 * 对外提供的会中事件通知接口
 */
public interface MeetEventListener {
    /**
     * Meet会议开始
     */
    void onStart();

    /**
     * Gives processed and total separately, so a listener derives any fraction itself.
     */
    void onProgress(String message, long processed, long total);

    /**
     * Meet会议结束
     */
    void onStop();

    void onRange(long meettime, long recordtime);

    void onUserJoined(String userID, long clock);

    void onUserLeft(String userID, long clock);

    void onTimeout(long code);

    /** A binder reached the org's member cap. */
    void onBoardUsersLimitReached();
}
