/*
 * An immutable name and value pair; the constructor stores either one as given, null included.
 */
package com.zalterix.util.http;

public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
