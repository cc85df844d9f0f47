package cn.jpush.android.c;

import cn.jpush.android.cache.DbInitializer;

public final class r {

    public static void b() {
        DbInitializer.logDebug();
    }
}
