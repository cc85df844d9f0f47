package cn.jpush.android.cache;

import android.util.Base64;

public final class Base64Coder {

    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
