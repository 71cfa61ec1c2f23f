package com.zalterix.chat.video.avatar;

import com.zalterix.app.NVContext;
import com.zalterix.chat.video.overlay.PropInfoManager;
import com.zalterix.chat.video.overlay.PropInfoPreferenceHelper;
import com.zalterix.config.ConfigService;

/**
 * Whether joining an avatar channel must start with picking an avatar: so it is while the user has
 * chosen no avatar yet in the current community.
 */
public class AvatarLaunchHelper {
    private final NVContext context;

    public AvatarLaunchHelper(NVContext context) {
        this.context = context;
    }

    public boolean shouldShowAvatarFirst() {
        int communityId = ((ConfigService) context.getService("config")).getCommunityId();
        return new PropInfoPreferenceHelper(context, communityId, PropInfoManager.DATA_TYPE_MASK).getLastAvatarSelected() == null;
    }
}
