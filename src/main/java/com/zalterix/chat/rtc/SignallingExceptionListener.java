/*
 * Receives an RTC exception code along with its accompanying WsException.
 */
package com.zalterix.chat.rtc;

import com.zalterix.util.ws.WsException;

public interface SignallingExceptionListener {
    void onRtcException(int rtcExceptionCode, WsException wsException);
}
