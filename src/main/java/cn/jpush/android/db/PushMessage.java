package cn.jpush.android.db;

import java.io.Serializable;

/**
 * A push message that offers something to download: a file, a rich page, or (AppMessage) an app.
 */
public class PushMessage implements Serializable {
    public static final int TYPE_FILE = 1;
    public static final int TYPE_RICH = 2;

    public String messageId;
    public String title;
    public String actionType;
    public int type;
    public int downloadStatus;
    public boolean shouldDispatch;
    public boolean skipDownload;
    public boolean reportOnDownload;
    public boolean bigPicture;
    // the file to download, and where it was saved
    public String url;
    public String savedPath;

    public boolean isAppMessage() {
        return false;
    }

    public boolean isRichMessage() {
        return type == TYPE_RICH;
    }

    public boolean isFileDownload() {
        return type == TYPE_FILE;
    }

    public boolean isBigPicture() {
        return bigPicture;
    }

    public String getFilePath() {
        return savedPath;
    }
}
