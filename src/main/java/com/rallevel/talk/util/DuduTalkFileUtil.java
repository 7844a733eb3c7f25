package com.rallevel.talk.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DuduTalkFileUtil {

    /**
     * IO failures are ignored. If copyFile throws, neither stream is closed, and a partial target
     * file may remain.
     */
    public static void copyAssetsFile(Context context, String fileNameInAssets, String targetPath) {
        AssetManager assetManager = context.getAssets();

        InputStream in;
        OutputStream out;

        try {
            in = assetManager.open(fileNameInAssets);
            out = new FileOutputStream(targetPath);

            copyFile(in, out);
            in.close();
            out.close();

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
