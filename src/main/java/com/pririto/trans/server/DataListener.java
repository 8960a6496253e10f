/*
 * Callbacks for one request: start, success with its result, or error.
 */
package com.pririto.trans.server;

public interface DataListener<T> {
    void onStart();
    void onSuccess(T object);
    void onError(int code, String desc);
}
