package cn.jpush.android.c;

import cn.jpush.android.cache.Logger;

public final class r {

    public static void b() {
        Logger.debug();
    }
}
