package com.zalterix.util;

/**
 * Text helpers.
 */
public class StringUtils {

    /**
     * The number of emoji when the text holds nothing but emoji, else 0. A sequence joined by
     * zero-width joiners, a flag (two regional indicators) and an emoji with its variation selector
     * or skin tone count as one.
     */
    public static int getPureEmojiCount(String text) {
        if (text == null) return 0;
        int count = 0;
        boolean joined = false;
        boolean halfFlag = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == 0x200D) {
                joined = true;
            } else if (cp == 0xFE0F || (cp >= 0x1F3FB && cp <= 0x1F3FF)) {
                if (count == 0) return 0;
            } else if (cp >= 0x1F1E6 && cp <= 0x1F1FF) {
                if (!halfFlag) count++;
                halfFlag = !halfFlag;
            } else if (isEmoji(cp)) {
                if (!joined) count++;
                joined = false;
            } else {
                return 0;
            }
        }
        return count;
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2300 && cp <= 0x23FF) || (cp >= 0x2B00 && cp <= 0x2BFF);
    }
}
