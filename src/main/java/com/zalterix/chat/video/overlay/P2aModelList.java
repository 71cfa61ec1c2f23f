package com.zalterix.chat.video.overlay;

import java.util.Map;

/**
 * The files of a P2A avatar, as its model list names them: the base bundle, the hair bundles by
 * hair id (the default one among them), the gender and the controller version it was made for.
 */
public class P2aModelList {
    public String final_bundle;
    public Map<String, String> hair_bundles;
    public String default_hair;
    public int gender;
    public String controllerVersion;

    /**
     * The bundle of this hair id; the default hair's for null or an unknown id.
     */
    public String getHairPath(String hair) {
        if (hair_bundles == null) return null;
        return hair_bundles.containsKey(hair) ? hair_bundles.get(hair) : hair_bundles.get(default_hair);
    }
}
