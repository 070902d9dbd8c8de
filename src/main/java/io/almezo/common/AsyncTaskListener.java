package io.almezo.common;

/**
 * Receives the result of a background task on the main thread.
 */
public interface AsyncTaskListener<T> {
    void onPostExecute(T result);
}
