package com.belrazo.mxcb;

/**
 * Stand-in for the co-browse library's description of one error code it may report.
 */
public class ErrorInfo {
    private final int code;
    private final String name;

    public ErrorInfo(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
