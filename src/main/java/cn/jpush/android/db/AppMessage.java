package cn.jpush.android.db;

/**
 * A push message that offers an app: filterData and filterKey name the package and the version
 * that count as already on the device.
 */
public class AppMessage extends PushMessage {
    public String packageName;
    public String filterData;
    public int filterKey;
    public boolean hasExtraInfo;
    public String extraInfo;
    public boolean notifyWhenDone;
    public boolean installWhenDone;

    @Override
    public boolean isAppMessage() {
        return true;
    }
}
