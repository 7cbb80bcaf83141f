/*
 * Abstract meet listener that adds tick and message callbacks.
 */
package app.feature;

/**
 * 对外提供的Meet事件通知接口
 */
public abstract class BaseMeetListener implements MeetEventListener {
    public abstract void onTick(long timeOfs);

    public abstract void onMessage(String msg, long code);
}
