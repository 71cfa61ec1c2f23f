package com.zalterix.util.ws;

/**
 * An error the signalling server sent over its socket, with the server's text.
 */
public class WsException extends Exception {
    public String message;

    public WsException(String message) {
        super(message);
        this.message = message;
    }
}
