/*
 * Reads a file bundled in the Unity activity's assets into a byte array. loadFile opens the asset
 * and passes the stream to readBytes, which copies it in 1024-byte chunks and then closes it.
 */
package com.plugin.solitaire.tools;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetLoad {
	/**
	 * byte[]读取
	 */
	private static byte[] readBytes(InputStream input) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		int read;
		byte[] data = new byte[1024];
		try {
			while ((read = input.read(data)) != -1) {
				byteStream.write(data, 0, read);
			}
			byteStream.close();
			input.close();
		} catch (IOException e) {
			Log.e("读取assets文件失败", e.getMessage());
		}
		// On a read error, the bytes copied before the failure are still returned.
		return byteStream.toByteArray();
	}


	public static byte[] loadFile(String filepath) {
		InputStream input = null;
		try {
			input = UnityPlayer.currentActivity.getAssets().open(filepath);
		} catch (IOException e) {
			Log.e("读取assets文件失败 " + filepath, e.getMessage());
		}
		if (input == null) {
			Log.e("asset文件不存在", filepath);
			// An asset that cannot be opened gives an empty array, never null.
			return new byte[]{};
		}
		return readBytes(input);
	}


}
