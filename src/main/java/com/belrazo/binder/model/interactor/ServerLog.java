package com.belrazo.binder.model.interactor;

/**
 * One entry of a live session's server log: the tag of the class that wrote it and its message.
 * toString gives the text that is posted.
 */
class ServerLog {
    private final String tag;
    private final String msg;

    ServerLog(String tag, String msg) {
        this.tag = tag;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return tag + ": " + msg;
    }
}
