package com.zalterix.chat.p2a.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the avatar engine draws for a prop: element files by element id (1 base bundle, 4 hair,
 * 8 clothes, 32 glasses, 64 decoration, 1024 controller), a normal prop's files, the background and
 * the face and hair colours (channels 0..1).
 */
public class P2ACharacter {
    public String characterId;
    public boolean isAvatar;
    public CharacterControlConfig controlConfig;
    public int propType;
    public float faceWhiten;
    public float faceBlend;
    public int gender;
    public double[] faceColors;
    public double[] hairColors;

    public final Map<Integer, String> elements = new TreeMap<>();
    public List<String> normalElements = new ArrayList<>();
    public boolean normalElementsAnimated;
    public String background;
    public boolean backgroundBlurred;

    public void updateNormalElement(List<String> paths, boolean animated) {
        normalElements = paths;
        normalElementsAnimated = animated;
    }

    public void updateBackgroundElement(boolean enabled, String path, boolean blurred) {
        background = enabled ? path : null;
        backgroundBlurred = blurred;
    }

    /**
     * A null path clears the element.
     */
    public void updateElement(int element, String path) {
        if (path == null) elements.remove(element);
        else elements.put(element, path);
    }
}
