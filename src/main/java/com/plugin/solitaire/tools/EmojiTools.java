/*
 * Builds text from space-separated tokens, turning each token containing U+ into the character for
 * its hexadecimal code point.
 */
package com.plugin.solitaire.tools;

public class EmojiTools {
    public static String getEmojiStr(String emojiStr) {
        String[] words = emojiStr.split(" ");
        StringBuilder emojiBuilder = new StringBuilder();
        for (String str : words) {
            boolean isEmoji = str.contains("U+");
            if (isEmoji) {
                try {
                    // For U+41, the part after '+' parses as 0x41 = 65 and appends 'A' with no
                    // trailing space. A token like U+ with nothing after it throws inside the try
                    // and is dropped.
                    int emojiCode = Integer.parseInt(str.split("\\+")[1], 16);
                    emojiBuilder.append(String.valueOf(Character.toChars(emojiCode)));
                } catch (Exception e) {
                }
            } else {
                emojiBuilder.append(str).append(" ");
            }
        }
        return emojiBuilder.toString();
    }
}
