package com.ralvitra.bleconfig;

import android.util.Base64;

public class KeyCodec {

    /**
     * The device key as Base64 text without line breaks.
     */
    public static String encode(byte[] key) {
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }
}
