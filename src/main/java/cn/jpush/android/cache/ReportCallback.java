package cn.jpush.android.cache;

/**
 * Told of a cached report's upload.
 */
public interface ReportCallback {
}
