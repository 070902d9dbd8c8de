package io.almezo.api;

/**
 * The callback of both API clients: a parsed answer, or the status and raw body of a failure.
 */
public interface AlmezoApiHandler<T> {
    void onSuccess(int statusCode, T response);

    void onFailure(int statusCode, String response);
}
