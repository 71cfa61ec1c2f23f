/*
 * Local hair prop; the path constructor takes the file name as its id, e.g. "/a/x.png" gives
 * "x.png".
 */
package com.zalterix.chat.video.overlay;

import java.io.File;

public class PropInfoLocalHair extends PropInfo {
    public int previewDrawable;
    public String path;

    public PropInfoLocalHair(String path) {
        this.id = new File(path).getName();
        this.path = path;
    }

    public PropInfoLocalHair() {
    }
}
