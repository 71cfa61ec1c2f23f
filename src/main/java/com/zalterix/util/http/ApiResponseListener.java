package com.zalterix.util.http;

import com.zalterix.model.api.ApiResponse;

import java.util.List;

/**
 * Receives an API answer on the main thread, its body read as the given class.
 */
public class ApiResponseListener<T> {
    public final Class<T> type;

    public ApiResponseListener(Class<T> type) {
        this.type = type;
    }

    public void onFinish(ApiRequest req, T resp) throws Exception {
    }

    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                       ApiResponse resp, Throwable t) {
    }
}
