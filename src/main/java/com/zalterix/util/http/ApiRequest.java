package com.zalterix.util.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A call to the API server: a path with query (GET) or body (POST) params.
 */
public class ApiRequest {
    public String path;
    public boolean post;
    public boolean chatServer;
    public int verify;
    public final List<NameValuePair> params = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ApiRequest req = new ApiRequest();

        public Builder path(String path) {
            req.path = path;
            return this;
        }

        public Builder param(String name, String value) {
            req.params.add(new NameValuePair(name, value));
            return this;
        }

        /**
         * 1: the call is made on behalf of the signed-in account.
         */
        public Builder verify(int verify) {
            req.verify = verify;
            return this;
        }

        public Builder chatServer() {
            req.chatServer = true;
            return this;
        }

        public Builder post() {
            req.post = true;
            return this;
        }

        public ApiRequest build() {
            return req;
        }
    }
}
