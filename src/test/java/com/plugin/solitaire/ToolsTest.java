/*
 * Tests the plugin's tools directly: asset loading through the activity, emoji code conversion,
 * and saving and reading text in shared storage.
 */
package com.plugin.solitaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.plugin.solitaire.tools.AssetLoad;
import com.plugin.solitaire.tools.EmojiTools;
import com.plugin.solitaire.tools.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Test
    public void loadFileReadsAssetThroughUnityActivity() {
        // The activity is built only so that its onCreate makes it UnityPlayer.currentActivity,
        // which AssetLoad reads assets through.
        Robolectric.buildActivity(SolitaireActivity.class).setup();
        assertArrayEquals("card deck v1\n".getBytes(StandardCharsets.UTF_8), AssetLoad.loadFile("sample.txt"));
        // A missing asset gives an empty array, not null or an exception.
        assertArrayEquals(new byte[0], AssetLoad.loadFile("missing.txt"));
    }

    @Test
    public void emojiCodesBecomeCharacters() {
        // U+1F602 becomes its surrogate pair with no space after it, while plain words keep a
        // trailing space. U+ZZ is not hex, so it is dropped.
        assertEquals("hi \uD83D\uDE02there ", EmojiTools.getEmojiStr("hi U+1F602 there"));
        assertEquals("a b ", EmojiTools.getEmojiStr("a U+ZZ b"));
    }

    @Test
    public void sharedStorageSaveReplacesAndReadsBack() {
        FileUtils.saveToExternal("game", "data.txt", "first\nline");
        // Lines are read back joined with no separator, so the newline is lost.
        assertEquals("firstline", FileUtils.readFromExternal("game", "data.txt"));
        FileUtils.saveToExternal("game", "data.txt", "second");
        assertEquals("second", FileUtils.readFromExternal("game", "data.txt"));
        assertEquals("", FileUtils.readFromExternal("game", "missing.txt"));
    }
}
