/*
 * Receives an asynchronous request's outcome: whether it succeeded, plus the answer text.
 */
package cn.jpush.android.cache;

public interface ResultCallback {
    void onResult(boolean success, String response);
}
