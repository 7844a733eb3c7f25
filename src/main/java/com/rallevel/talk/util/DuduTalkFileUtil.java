package com.rallevel.talk.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DuduTalkFileUtil {

    /**
     * IO failures are ignored. Both streams are closed either way, and if copyFile throws, a
     * partial target file may remain.
     */
    public static void copyAssetsFile(Context context, String fileNameInAssets, String targetPath) {
        AssetManager assetManager = context.getAssets();

        try (InputStream in = assetManager.open(fileNameInAssets);
             OutputStream out = new FileOutputStream(targetPath)) {

            copyFile(in, out);

        } catch (IOException e) {
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream. It does not close or flush either stream.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}
