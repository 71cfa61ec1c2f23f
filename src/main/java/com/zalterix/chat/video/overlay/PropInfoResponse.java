package com.zalterix.chat.video.overlay;

import com.zalterix.model.api.ApiResponse;

import java.util.List;

/**
 * The answer to GET /chat/props: the prop sets in order.
 */
public class PropInfoResponse extends ApiResponse {
    public List<PropInfoSet> propList;
}
