package com.zalterix.pushservice;

/**
 * A prop's task state, as a status poll reports it.
 */
public class PropInfoLite {
    public String id;
    public int status;
    public int errorCode;
    public String targetUrl;
}
