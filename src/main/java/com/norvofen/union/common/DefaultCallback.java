package com.norvofen.union.common;

/**
 * How an adapter answers the game: a result code, a message and optional data.
 */
public interface DefaultCallback {
    void onCallback(int code, String msg, String data);
}
