package com.zalterix.model.api;

/**
 * The body of an API answer; an error answer carries its message.
 */
public class ApiResponse {
    public String message;
}
