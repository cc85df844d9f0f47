/*
 * Buffers report records as one JSON object, kept in memory and in an app-private file, and
 * uploads them in size-limited chunks. Callers hand records to cacheAsync or cacheJson, which
 * queue a CacheTask on a single background thread. saveAndUpload appends the new records to the
 * cached array, splits it with splitJsonArray and posts each chunk through ReportClient. Depending
 * on each status it drops the chunk (removeAndSave), re-saves what is left (mergeAndSave) or
 * clears everything. cachedJson is the shared in-memory copy, and writeFile serialises whole-file
 * writes under lock; small helpers build a signature, the base URL and a Base64 body.
 */
package cn.jpush.android.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCache {
    /**
     * Filled once in the static block and used both as messages and as keys. Index 0 is the cache
     * file name passed to every cache read and write. Index 1 is the key of the record array
     * inside the cached object.
     */
    static final String[] strings;
    static final String TAG;
    /**
     * In-memory copy of the cache file. Null means it is not loaded yet or was cleared, and
     * saveAndUpload then reloads it from the file.
     */
    public static JSONObject cachedJson;
    private static String fileSuffix;
    /**
     * One worker thread, so queued cache tasks run one at a time in submission order.
     */
    private static ExecutorService executor;
    private static String baseUrl;
    /**
     * Returned by resolveHost when its lookup succeeds.
     */
    private static final String localUrl;
    public static WeakReference<JSONObject> cacheRef;
    // 类似多进程中的文件锁，只不过此处是处理多线程并发问题
    private static Object lock;
    static{
        final String[] string = new String[32];
        string[0] = decode("");
        string[1] = decode("");
        string[2] = decode("");
        string[3] = decode("");
        string[4] = decode("");
        string[5] = decode("");
        string[6] = decode("");
        string[7] = decode("");
        string[8] = decode("");
        string[9] = decode("");
        string[10] = decode("");
        string[11] = decode("");
        string[12] = decode("");
        string[13] = decode("");
        string[14] = decode("");
        string[15] = decode("");
        string[16] = decode("");
        string[17] = decode("");
        string[18] = decode("");
        string[19] = decode("");
        string[20] = decode("");
        string[21] = decode("");
        string[22] = decode("");
        string[23] = decode("");
        string[24] = decode("");
        string[25] = decode("");
        string[26] = decode("");
        string[27] = decode("");
        string[28] = decode("");
        string[29] = decode("");
        string[30] = decode("");
        string[31] = decode("");
        strings = string;
        TAG = ReportCache.class.getSimpleName();
        baseUrl = "";
        fileSuffix = decode("");
        // fileSuffix must already be assigned here; if it were still null, StringBuilder would
        // append the text "null".
        localUrl = new StringBuilder(ReportCache.strings[31]).append(fileSuffix).toString();
        executor = Executors.newSingleThreadExecutor();
        cacheRef = null;
        cachedJson = null;
        lock = new Object();
    }

    public ReportCache() {
        super();
    }

    // 按位置循环异或解码混淆的字符串常量
    private static String decode(final String encoded) {
        final char[] cs = encoded.toCharArray();
        int i = 0;
        while (i < cs.length) {
            final char c = cs[i];
            int n;
            switch (i % 5) {
                case 0:
                    n = 122;
                    break;
                case 1:
                    n = 12;
                    break;
                case 2:
                    n = 86;
                    break;
                case 3:
                    n = 19;
                    break;
                default:
                    n = 51;
                    break;
            }
            cs[i] = (char) (n ^ c);
            i++;
        }
        return new String(cs).intern();
    }

    public static String getBaseUrl() {
        return ReportCache.baseUrl;
    }

    /**
     * Returns null if time is empty, the uid is 0, the token is empty or the digest is empty.
     * Otherwise it returns the uid's decimal digits followed by hash(uid + hash(token) + time);
     * with uid 42 the result is "42" plus the digest. uid + hash(token) is string concatenation,
     * because the right operand is a String.
     */
    public static String buildSignature(final Context context, final String time) {
        String res = null;
        if (TextUtils.isEmpty(time)) {
            Logger.warn();
        }
        else {
            final long uid = DeviceHeaders.getUid(context);
            if (uid == 0L) {
                Logger.warn();
            }
            else {
                final String token = DeviceHeaders.getToken(context);
                if (TextUtils.isEmpty(token)) {
                    Logger.warn();
                }
                else {
                    final String digest = DeviceHeaders.hash(uid + DeviceHeaders.hash(token) + time);
                    if (!TextUtils.isEmpty(digest)) {
                        res = uid + "" + digest;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Adds the strings[13] prefix and the fileSuffix only when each is missing, so passing in a
     * URL this method already returned gives it back unchanged. A null url throws
     * NullPointerException from startsWith.
     */
    public static String setBaseUrl(String url) {
        if (!url.startsWith(strings[13])) {
            url = new StringBuilder(strings[13]).append(url).toString();
        }
        if (!url.endsWith(fileSuffix)) {
            url = url + fileSuffix;
        }
        ReportCache.baseUrl = url;
        return url;
    }

    /**
     * Walks the source from the last item to the first, so the newest appended records land in the
     * first chunk and order is reversed. Sizes are counted in encoded bytes, not chars. A new
     * chunk starts when adding an item would push the current one past 20480 bytes. For example,
     * items of 15000 then 8000 bytes give chunks [15000] and [8000], since 23000 > 20480.
     */
    private static ArrayList<JSONArray> splitJsonArray(final JSONArray source, final int limit) {
        final ArrayList<JSONArray> res = new ArrayList<JSONArray>();
        JSONArray arr = new JSONArray();
        if (source != null && source.length() > 0) {
            int total = 0;
            int count = 0;
            int index = source.length() - 1;
            while (index >= 0) {
                final JSONObject item = source.optJSONObject(index);
                if (item != null) {
                    try {
                        final int length = item.toString().getBytes(strings[12]).length;
                        total += length;
                        // Once the running byte total of the visited items passes 204800 and index
                        // is above 1, the chunks built so far are returned without the current
                        // item or any older ones.
                        if (total > 204800 && index > 1) {
                            if (index > 1) {
                                res.add(arr);
                                return res;
                            }
                            if (index == 1) {
                                arr.put(item);
                                res.add(arr);
                                return res;
                            }
                        }
                        // If the very first item alone exceeds 20480, an empty array is added
                        // before it, which is why saveAndUpload skips empty chunks.
                        if (count + length > 20480) {
                            res.add(arr);
                            arr = new JSONArray();
                            arr.put(item);
                            count = length;
                        }
                        else {
                            arr.put(item);
                            count += length;
                        }
                    }
                    catch (UnsupportedEncodingException e) {
                        e.getMessage();
                        Logger.error();
                    }
                }
                --index;
            }
            if (arr.length() > 0) {
                res.add(arr);
            }
        }
        return res;
    }

    /**
     * Writing a null object stores an empty file, which readFile later reports as no data.
     */
    private static void clearCache(final Context context) {
        ReportCache.cachedJson = null;
        writeFile(context, strings[0], null);
    }

    /**
     * Makes room for size more bytes so the cache stays within 204800. Oldest items are dropped
     * from the front until the bytes dropped reach the overflow. Example: a 200000-byte cache and
     * size 10000 give overflow 5200; with items of 3000, 3000 and 4000 bytes, the first two start
     * at offsets 0 and 3000, below 5200, and are dropped, while the third starts at 6000 and is
     * kept.
     */
    public static void trimCache(final Context context, final int size) {
        if (ReportCache.cachedJson != null) {
            if (size >= 204800) {
                clearCache(context);
            }
            else {
                int count = 0;
                try {
                    count = ReportCache.cachedJson.toString().getBytes(strings[11]).length;
                }
                catch (UnsupportedEncodingException ex) {}
                final int overflow = count + size - 204800;
                if (overflow > 0) {
                    final JSONArray items = ReportCache.cachedJson.optJSONArray(strings[1]);
                    if (items != null && items.length() > 0) {
                        try {
                            try {
                                final JSONArray kept = new JSONArray();
                                int offset = 0;
                                for (int index = 0; index < items.length(); ++index) {
                                    final JSONObject item = items.getJSONObject(index);
                                    if (item != null) {
                                        if (offset >= overflow) {
                                            kept.put(item);
                                        }
                                        offset += item.toString().getBytes(strings[11]).length;
                                    }
                                }
                                if (kept.length() > 0) {
                                    ReportCache.cachedJson.put(strings[1], kept);
                                }
                                else {
                                    // If every item was dropped, the cache is reset and writeFile
                                    // stores an empty file.
                                    ReportCache.cachedJson = null;
                                }
                                writeFile(context, strings[0], ReportCache.cachedJson);

                            }
                            catch (JSONException ex2) {}
                        }
                        catch (UnsupportedEncodingException ex3) {}
                    }
                }
            }
        }
    }

    /**
     * Returns at once; the work runs later on the executor thread, after any tasks queued before
     * it.
     */
    public static void cacheAsync(final Context context, final JSONArray array, final ReportCallback callback) {
        ReportCache.executor.execute(new CacheTask(context, array, callback));
    }

    public static void cacheJson(final Context context, final JSONObject json) {
        cacheAsync(context, new JSONArray().put(json), null);
    }

    /**
     * Flattens the chunks still pending back into one array under strings[1], skipping non-object
     * entries, then makes json the cache in memory and on disk so those records are retried later.
     * json may also hold the identity fields added during upload, and they are persisted too.
     */
    private static void mergeAndSave(final Context context, final JSONObject json, final ArrayList<JSONArray> list) {
        // An empty list clears the file first, but the code goes on and stores an object with an
        // empty array.
        if (list == null || list.size() <= 0) {
            clearCache(context);
        }
        final JSONArray merged = new JSONArray();
        for (int index = 0; index < list.size(); ++index) {
            final JSONArray chunk = list.get(index);
            int item = 0;
            while (item < chunk.length()) {
                if (chunk.optJSONObject(item) != null) {
                    merged.put(chunk.optJSONObject(item));
                }
                ++item;
            }
        }
        try {
            json.put(strings[1], merged);
        }
        catch (JSONException ex) {}
        ReportCache.cachedJson = json;
        writeFile(context, strings[0], json);
    }

    /**
     * Called after a chunk is finished, either sent or rejected. The list is the caller's
     * remaining list, and it shrinks in place. When exactly one chunk is left, it is taken to be
     * the one just handled, so the cache is cleared. A null sent with several chunks changes
     * nothing.
     */
    static void removeAndSave(final Context context, final JSONObject json, final JSONArray sent, final ArrayList<JSONArray> list) {
        if (list == null) {
            return;
        }
        if (list.size() == 1) {
            ReportCache.cachedJson = null;
            clearCache(context);
        }
        else if (sent != null && list.size() > 1) {
            list.remove(sent);
            final JSONArray merged = new JSONArray();
            for (int index = 0; index < list.size(); ++index) {
                final JSONArray chunk = list.get(index);
                int item = 0;
                while (item < chunk.length()) {
                    if (chunk.optJSONObject(item) != null) {
                        merged.put(chunk.optJSONObject(item));
                    }
                    ++item;
                }
            }
            try {
                json.put(strings[1], merged);
            }
            catch (JSONException ex) {}
            ReportCache.cachedJson = json;
            writeFile(context, strings[0], json);
        }
    }

    private static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Writes the object's text to the app-private file, or an empty string when json is null.
     * Returns true only if the bytes were written. type only selects wording for log messages.
     */
    public static boolean writeFile(Context context, final String file, final JSONObject json) {
        boolean res = false;
        String type = null;
        if (TextUtils.isEmpty(file)) {
            Logger.warn();
        }
        else {
            if (file.equals(strings[0])) {
                type = strings[15];
            }
            else {
                type = strings[22];
            }
            if (context == null) {
                new StringBuilder(strings[19]).append(type).toString();
                Logger.warn();
            }
            else {
                // Holds the lock for the whole open-write-close, so writes from different threads
                // never interleave within one file.
                synchronized (lock) {
                    String param = "";
                    if (json != null) {
                        param = json.toString();
                        if (file.equals(strings[0])) {
                            try {
                                new StringBuilder(strings[17]).append(json.toString(1)).toString();
                                Logger.debug();
                            }catch (final Exception e) {
                                new StringBuilder(strings[17]).append(json.toString()).toString();
                                Logger.debug();
                            }
                        }
                    }
                    FileOutputStream fos = null;
                    try {
                        // Mode 0 is Context.MODE_PRIVATE, which truncates and replaces the
                        // previous contents.
                        fos = context.openFileOutput(file, 0);
                        fos.write(param.getBytes(strings[12]));
                        res = true;
                    } catch (FileNotFoundException e){
                        new StringBuilder(strings[20]).append(type).append(strings[14])
                                .append(e.getMessage()).toString();
                        Logger.warn();
                    } catch (UnsupportedEncodingException e) {
                        new StringBuilder(strings[18]).append(type).append(strings[21])
                                .append(e.getMessage()).toString();
                        Logger.warn();
                    } catch (IOException e) {
                        new StringBuilder(strings[16]).append(type).append(strings[21])
                                .append(e.getMessage()).toString();
                        Logger.warn();
                    } finally {
                        closeQuietly(fos);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Returns null for an empty name, a null context, a missing or unreadable file, empty content
     * or text that is not valid JSON. Otherwise it returns the parsed object.
     */
    public static JSONObject readFile(final Context context, final String file) {
        String type;
        JSONObject res = null;
        FileInputStream fis = null;
        byte[] buf;
        if (file == null || file.length() <= 0) {
            Logger.warn();
        } else {
            if (file.equals(strings[0])) {
                type = strings[15];
            } else {
                type = strings[22];
            }
            if (context == null) {
                new StringBuilder(strings[23]).append(type).toString();
                Logger.warn();
            } else {
                try {
                    fis = context.openFileInput(file);
                    buf = new byte[fis.available() + 1];
                    fis.read(buf);
                } catch (FileNotFoundException e) {
                    new StringBuilder(strings[20]).append(type).append(strings[24]).append(e.getMessage()).toString();
                    Logger.warn();
                    // The finally block still closes the stream on this early return.
                    return res;
                } catch (IOException e) {
                    new StringBuilder(strings[28]).append(type).append(strings[25]).append(e.getMessage()).toString();
                    Logger.warn();
                    return res;
                } finally {
                    closeQuietly(fis);
                }
                try {
                    final String content = new String(buf, strings[12]);
                    if (TextUtils.isEmpty(content)) {
                        Logger.warn();
                    } else {
                        res = new JSONObject(content);
                    }
                } catch (UnsupportedEncodingException e) {
                    new StringBuilder(strings[18]).append(type).append(strings[25]).append(e.getMessage()).toString();
                    Logger.warn();
                } catch (JSONException e) {
                    new StringBuilder(strings[26]).append(type).append(strings[29]).append(e.getMessage()).toString();
                    Logger.warn();
                }
            }
        }
        return res;
    }

    /**
     * Main cache-and-upload path, run on the executor thread. New records are appended to the
     * cached array. If uploading is not allowed, that array is saved and the method returns.
     * Otherwise each chunk is posted in turn, and the status decides whether the chunk is dropped,
     * the remainder re-saved or the whole cache cleared.
     */
    static void saveAndUpload(final Context context, final JSONArray array, final ReportCallback callback) {
        if (context == null) {
            Logger.warn();
            return;
        }
        if (array == null || array.length() <= 0) {
            Logger.warn();
            return;
        }
        final String file = strings[0];
        if (ReportCache.cachedJson == null) {
            ReportCache.cachedJson = readFile(context, file);
        }
        JSONObject json = ReportCache.cachedJson;
        if (json == null) {
            json = new JSONObject();
        }
        // optJSONArray returns the array held inside cachedJson, so the appends below also change
        // the in-memory copy.
        JSONArray all = json.optJSONArray(strings[1]);
        if (all == null) {
            all = new JSONArray();
        }
        try {
            for (int index = 0; index < array.length(); index++) {
                all.put(array.get(index));
            }
            // 不能上报时只保存到本地文件
            if (!DeviceHeaders.canUpload(context)) {
                json.put(strings[1], all);
                writeFile(context, strings[0], json);
                return;
            }
        } catch (JSONException e) {}
        final ArrayList<JSONArray> chunks = splitJsonArray(all, 20480);
        // Starts as a copy of the chunks and loses each chunk as removeAndSave handles it; it is
        // what mergeAndSave persists.
        final ArrayList<JSONArray> remaining = new ArrayList<JSONArray>();
        remaining.addAll(chunks);
        try {
            new StringBuilder(strings[6]).append(all.toString().getBytes(strings[11]).length).toString();
            Logger.warn();
        } catch (UnsupportedEncodingException e) {}
        new StringBuilder(strings[7]).append(chunks.size()).append(strings[4]).toString();
        Logger.warn();
        boolean stopped = false;
        for (int index = 0; index < chunks.size(); index++) {
            final JSONArray chunk = chunks.get(index);
            // Set by a 401 response, so no further chunk is posted after one.
            if (stopped) {
                return;
            }
            if (chunk.length() <= 0) {
                remaining.remove(chunk);
            } else {
                try {
                    // The record array is replaced by this chunk alone, so the request body
                    // carries one chunk per post.
                    json.put(strings[1], chunk);
                } catch (JSONException e) {
                    new StringBuilder(strings[5]).append(e).toString();
                    Logger.warn();
                    removeAndSave(context, json, chunk, remaining);
                    continue;
                }
                try {
                    json.put(strings[2], "");
                    final long uid = DeviceHeaders.getUid(context);
                    boolean ready;
                    if (uid == 0L) {
                        Logger.error();
                        ready = false;
                    } else {
                        json.put(strings[10], uid);
                        final String clientId = DeviceHeaders.getClientId(context);
                        if (TextUtils.isEmpty(clientId)) {
                            Logger.error();
                            ready = false;
                        } else {
                            json.put(strings[8], clientId);
                            ready = true;
                        }
                    }
                    // Without a uid or client id nothing can be sent, so all pending chunks are
                    // saved back and the loop ends.
                    if (!ready) {
                        mergeAndSave(context, json, remaining);
                        return;
                    }
                } catch (Exception e) {
                    new StringBuilder(strings[9]).append(e).toString();
                    Logger.warn();
                    mergeAndSave(context, json, remaining);
                    return;
                }
                if (json != null) {
                    try {
                        new StringBuilder(strings[3]).append(json.toString(1)).toString();
                        Logger.info();
                    } catch (JSONException e) {
                        new StringBuilder(strings[3]).append(json.toString()).toString();
                        Logger.info();
                    }
                }
                // Negative codes -2 to -5 and 200 discard the chunk. Codes -1, 404, 429 and 500
                // re-save all remaining chunks, and the loop still moves on to the next chunk. 401
                // clears the cache and stops.
                switch (ReportClient.post(context, json, true)) {
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                        removeAndSave(context, json, chunk, remaining);
                        break;
                    case -1:
                    case 404:
                    case 429:
                    case 500:
                        mergeAndSave(context, json, remaining);
                        break;
                    case 200:
                        removeAndSave(context, json, chunk, remaining);
                        break;
                    case 401:
                        stopped = true;
                        clearCache(context);
                        break;
                    // Any other status leaves the chunk in remaining, so later saves still include
                    // it.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Replaces the memory copy and the file together, keeping them in step.
     */
    private static void setAndSave(final Context context, final JSONObject json) {
        ReportCache.cachedJson = json;
        writeFile(context, strings[0], json);
    }

    /**
     * Looks up the host in strings[30] and returns localUrl when it resolves. Any exception,
     * including a failed lookup, returns baseUrl instead; the call blocks while the lookup runs.
     */
    public static String resolveHost(){
        try {
            InetAddress.getByName(strings[30]);
        } catch (Exception e) {
            return baseUrl;
        }
        return localUrl;
    }

    /**
     * Encodes the platform-default bytes as URL-safe Base64 without line breaks. Any failure,
     * including a null input, returns null.
     */
    public static String encode(String postData){
        String result =null;
        try{
            byte[] data = postData.getBytes();
            result = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
        }catch (Exception e){
            Logger.error();
        }
        return result;

    }
}
