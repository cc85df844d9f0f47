package cn.jpush.android.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class HttpHelper {
    public static boolean busy;

    public HttpHelper() {
    }

    public static boolean isInvalidResponse(String response) {
        return TextUtils.isEmpty(response) || response.equals(strings[16]) || response
            .equals(strings[14]) ||
            response.equals(strings[19]) || response.equals(strings[38]);
    }

    public static synchronized void sendAsync(String urlStr, String data, ResultCallback callback) {
        new StringBuilder(strings[2]).append(urlStr).toString();
        Logger.verbose();
        if (TextUtils.isEmpty(urlStr) || data == null) {
            callback.onResult(false, "");
            return;
        }

        String urlStrTrim = urlStr.trim();
        Thread get = new Thread(new AsyncRequestTask(urlStrTrim, data, callback));
        get.start();
    }

    public static int postData(Context context, JSONObject eventsData, boolean proxy) {
        int result = -1;

        String post_url = ReportCache.getBaseUrl();
        if (!URLUtil.isNetworkUrl(post_url)) {
            Logger.error();
            return result;
        }
        HttpPost post = new HttpPost(post_url);

        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        DefaultHttpClient client = new DefaultHttpClient(params);
        final PackageManager applicationPackageManager =
            context.getPackageManager();

        final boolean accessNetworkStatePermission =
            PackageManager.PERMISSION_GRANTED ==
                applicationPackageManager.checkPermission(strings[23],
                    context.getPackageName());

        if (accessNetworkStatePermission) {
            final ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(strings[30]);

            final NetworkInfo activeNetworkInfo = connectManager.getActiveNetworkInfo();

            if (activeNetworkInfo != null && activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                final String apnName = activeNetworkInfo.getExtraInfo();
                if (apnName != null) {
                    if (apnName.equals(strings[25]) ||
                        apnName.equals(strings[31]) ||
                        apnName.equals(strings[36])) {
                        client.getParams().setParameter(strings[26],
                            new HttpHost(strings[24], 80));
                    }
                }
            }
        }

        String data = "";
        if (eventsData != null) {
            data = eventsData.toString();
        }

        if (TextUtils.isEmpty(data)) {
            Logger.debug();
            return -2;
        }

        post.addHeader(strings[22], strings[29]);
        post.addHeader(strings[33], strings[37]);
        post.addHeader(strings[35], DeviceHeaders.getHeaderValue(context));

        boolean buildHeaderAuthorization = true;
        String sign = ReportCache.buildSignature(context, data);
        if (TextUtils.isEmpty(sign)) {
            Logger.debug();
            buildHeaderAuthorization = false;
        } else {
            String des = ReportCache.encode(sign);
            if (TextUtils.isEmpty(des)) {
                Logger.debug();
                buildHeaderAuthorization = false;
            } else {
                post.addHeader(strings[21], new StringBuilder(strings[34]).append(des).toString());
            }
        }

        if (!buildHeaderAuthorization) {
            Logger.debug();
            return -3;
        }

        result = -4;

        try {
            // gzip-compressed request body
            final byte[] dataBytes = data.getBytes(strings[0]);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final OutputStream out = new GZIPOutputStream(bos);
            out.write(dataBytes);
            out.close();
            final byte[] gzippedData = bos.toByteArray();
            bos.close();
            ByteArrayEntity entity = new ByteArrayEntity(gzippedData);
            entity.setContentEncoding(strings[37]);
            post.setEntity(entity);
        } catch (IOException e) {
            return result;
        }

        try {
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            new StringBuilder(strings[27]).append(status).toString();
            Logger.debug();
            switch (status) {
                case 200:
                    result = 200;
                    break;
                case 401:
                    result = 401;
                    Logger.warn();
                    break;
                case 404:
                    result = 404;
                    break;
                case 429:
                    result = 429;
                    break;
                default:
                    if (status / 100 == 5) {
                        result = 500;
                    } else {
                        result = -5;
                    }
                    break;
            }
        } catch (ClientProtocolException e) {
            new StringBuilder(strings[28]).append(e.getMessage()).toString();
            Logger.error();
            result = -1;
        } catch (IOException e) {
            new StringBuilder(strings[32]).append(e.getMessage()).toString();

            Logger.error();
            result = -1;
        } finally {
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    public static DefaultHttpClient createHttpClient() {
        HttpParams localHttpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(localHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(localHttpParams, strings[0]);
        HttpProtocolParams.setUserAgent(localHttpParams, strings[1]);
        HttpConnectionParams.setTcpNoDelay(localHttpParams, true);
        HttpConnectionParams.setConnectionTimeout(localHttpParams, 30000);
        HttpConnectionParams.setSoTimeout(localHttpParams, 30000);
        return new DefaultHttpClient(localHttpParams);
    }

    public static byte[] downloadBytesWithRetry(String urlStr, int times, long interval, int format) {
        return fetchBytes(urlStr, times, interval);
    }

    public static String httpGetString(String urlStr, int times, long interval) {
        new StringBuilder(strings[11]).append(urlStr).toString();
        Logger.debug();
        String resultString = null;
        HttpResponse response = null;
        if (interval < 200 || interval > 60*1000) {
            interval = 2000;
        }
        HttpGet get = new HttpGet(urlStr);
        get.addHeader(strings[9], strings[5]);

        for (int i = 0; i < times; i++) {
            DefaultHttpClient client = createHttpClient();
            try {
                busy = true;
                response = client.execute(get);
                if (response != null && response.getStatusLine() != null) {
                    HttpEntity entity = null;
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode >= 200 && statusCode < 300) {
                        try {
                            entity = response.getEntity();
                            resultString = EntityUtils.toString(entity, strings[0]);
                            if (resultString == null) {
                                resultString = strings[16];
                                Logger.error();
                            }
                        } catch (Exception ex) {
                            resultString = strings[16];
                            Logger.error();
                        } finally {
                            if (response != null && entity != null) {
                                try {
                                    entity.consumeContent();
                                } catch (IOException ex) {
                                    Logger.error();
                                }
                            }
                        }

                        break;
                    } else if (statusCode >= 400 && statusCode < 500) {
                        String invalidResult = strings[16];
                        if (400 == statusCode) {
                            invalidResult = strings[14];
                            new StringBuilder(strings[13]).append(urlStr).toString();
                            Logger.debug();
                        } else if (401 == statusCode) {
                            new StringBuilder(strings[15]).append(urlStr).toString();
                            Logger.debug();
                        } else if (404 == statusCode) {
                            new StringBuilder(strings[3]).append(urlStr).toString();
                            Logger.debug();
                        } else if (406 == statusCode) {
                            new StringBuilder(strings[20]).append(urlStr).toString();
                            Logger.debug();
                        } else if (408 == statusCode) {
                            new StringBuilder(strings[18]).append(urlStr).toString();
                            Logger.debug();
                        } else if (409 == statusCode) {
                            new StringBuilder(strings[17]).append(urlStr).toString();
                            Logger.debug();
                        }
                        else {
                            // other client errors give no result
                            invalidResult = null;
                        }
                        resultString = invalidResult;
                        break;
                    }
                    else if (statusCode >= 500 && statusCode < 600) {
                        new StringBuilder(strings[12]).append(statusCode)
                            .append(strings[4]).append(urlStr).toString();
                        Logger.debug();
                        resultString = strings[16];
                        break;
                    }
                    else {
                        new StringBuilder(strings[6]).append(statusCode).append(strings[4]).append(urlStr).toString();
                        Logger.debug();
                        resultString = strings[16];
                        break;
                    }
                }
            } catch (Exception ex) {
                Logger.error();
            } finally {
                client.getConnectionManager().shutdown();
            }

            if (i + 1 < times) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException ex) {
                }
            } else {
                get.abort();
                resultString = strings[19];
                break;
            }
        }

        busy = false;
        return resultString;
    }

    private static byte[] fetchBytes(String urlStr, int times, long interval) {
        byte[] result = null;
        int tries = times;
        if (tries <= 0 || tries > 10) {
            tries = 1;
        }
        if (interval < 200 || interval > 60*1000) {
            interval = 2000;
        }
        new StringBuilder(strings[10]).append(urlStr).toString();
        Logger.debug();
        HttpGet get = null;
        try {
            get = new HttpGet(urlStr);
        } catch (Exception ex) {
            return result;
        }
        get.addHeader(strings[9], strings[5]);
        for (int i = 0; i < tries; i++) {
            HttpResponse response = null;
            try {
                busy = true;
                response = createHttpClient().execute(get);
            } catch (Exception ex) {
                Logger.error();
            }
            if (response != null) {
                HttpEntity entity = null;
                int statusCode = response.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == statusCode) {
                    try {
                        entity = response.getEntity();
                        if (entity == null) {
                            Logger.debug();
                            break;
                        }
                        Header lengthheader = response.getFirstHeader(strings[7]);
                        String lengthStr = null;
                        if (lengthheader != null) {
                            lengthStr = lengthheader.getValue();
                        }
                        int length = 0;
                        if (lengthStr != null) {
                            length = Integer.parseInt(lengthStr);
                        }
                        byte[] data = EntityUtils.toByteArray(response.getEntity());
                        if (data.length == 0) {
                            Logger.debug();
                            break;
                        }
                        if (data.length < length) {
                            Logger.debug();
                            break;
                        }

                        result = data;
                    } catch (Exception ex) {
                        Logger.error();
                    } finally {
                        if (entity != null) {
                            try {
                                entity.consumeContent();
                            } catch (IOException ex) {
                                Logger.error();
                            }
                        }
                    }

                    break;
                } else if (HttpStatus.SC_BAD_REQUEST == statusCode) {
                    new StringBuilder(strings[8]).append(urlStr).toString();
                    Logger.debug();
                    break;
                } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
                    new StringBuilder(strings[3]).append(urlStr).toString();
                    Logger.debug();
                    break;
                } else {
                    new StringBuilder(strings[6]).append(statusCode).append(strings[4]).append(urlStr).toString();
                    Logger.debug();
                    break;
                }
            }

            if (i + 1 < tries) {
                try {
                    Thread.sleep(interval * (i + 1));
                } catch (InterruptedException ex) {
                }
            } else {
                get.abort();
                break;
            }
        }
        busy = false;
        return result;
    }

    private static final String[] strings;

    // Decodes the string table: each char is XORed with a five-value repeating key
    static {
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] pool = new String[encoded.length];

        for (int index = 0; index < encoded.length; index++) {
            char[] array = encoded[index].toCharArray();
            for (int i = 0; i < array.length; i++) {
                char c = array[i];
                int match;

                switch (i % 5) {
                    case 0:
                        match = '\u001f';
                        break;
                    case 1:
                        match = 'C';
                        break;
                    case 2:
                        match = 'y';
                        break;
                    case 3:
                        match = '\u0004';
                        break;
                    default:
                        match = 'u';
                        break;
                }

                array[i] = (char) (c ^ match);
            }
            pool[index] = new String(array).intern();
        }

        strings = pool;
        busy = false;
    }
}
