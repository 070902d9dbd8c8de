/*
 * Wraps one JSON HTTP call for Volley. The constructors pick the method (GET with no body, POST
 * with a JSON string, or any method without a body) and fix the headers and body. Volley reads
 * these through getHeaders, getBody and getBodyContentType. On a worker thread,
 * parseNetworkResponse records the status and raw text and parses the text into the target class.
 * On the main thread, deliverResponse hands the result to the listener from setListener. Parse
 * failures go to the error listener as a ParseError.
 */
package io.almezo.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request whose answer is parsed by Gson into the given class, with the same date format
 * the clients write.
 */
public class GsonRequest<T> extends Request<T> {
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";
    /**
     * Shared by every request. A date in the answer that does not fit this pattern makes Gson
     * throw JsonSyntaxException, so the whole request ends as a ParseError.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private final Class<T> mClass;
    private final Map<String, String> mHeaders;
    private final String mBody;
    /**
     * Neither constructor sets this. If setListener was not called before the answer arrives,
     * deliverResponse drops a successful result.
     */
    private Response.Listener<T> mListener;
    /**
     * Holds zero until parseNetworkResponse has run for this request.
     */
    private int mStatusCode;
    /**
     * Holds null until parseNetworkResponse has run. The text is kept even when parsing it then
     * fails.
     */
    private String mRawJson;

    public GsonRequest(String url, Class<T> classOfT, Map<String, String> headers, Response.ErrorListener errorListener) {
        this(Method.GET, url, null, classOfT, headers, errorListener);
    }

    public GsonRequest(String url, String json, Class<T> classOfT, Map<String, String> headers, Response.ErrorListener errorListener) {
        this(Method.POST, url, json, classOfT, headers, errorListener);
    }

    public GsonRequest(String url, int method, Class<T> classOfT, Map<String, String> headers, Response.ErrorListener errorListener) {
        this(method, url, null, classOfT, headers, errorListener);
    }

    private GsonRequest(int method, String url, String json, Class<T> classOfT, Map<String, String> headers, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = classOfT;
        mHeaders = headers;
        mBody = json;
        // A write is sent once: a retry after a slow answer would store it twice.
        setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
    }

    public void setListener(Response.Listener<T> listener) {
        mListener = listener;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getRawJson() {
        return mRawJson;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return JSON_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            return mBody == null ? null : mBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            mStatusCode = response.statusCode;
            // Decodes with the charset named in the Content-Type header, and uses UTF-8 when none
            // is named.
            mRawJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(gson.fromJson(mRawJson, mClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // An undecodable charset and malformed JSON both end here, so the caller sees them on
            // the error listener and not on the success listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
