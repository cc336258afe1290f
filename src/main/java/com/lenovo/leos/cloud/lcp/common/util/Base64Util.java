package com.lenovo.leos.cloud.lcp.common.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files to and from Base64 text.
 */
public final class Base64Util {
    private Base64Util() {
    }

    public static String encodeBase64File(String path) throws IOException {
        byte[] data = IOUtil.readBytes(new FileInputStream(path));
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /** Decodes the text into the file at path (made anew). */
    public static void decoderBase64File(String base64, String path) throws IOException {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
            out.flush();
        } finally {
            IOUtil.close(out);
        }
    }
}
