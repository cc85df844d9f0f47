/*
 * Runs one HTTP POST on whatever thread executes it. The body is the data's UTF-8 bytes and the
 * answer is read as UTF-8. Every outcome, success or exception, ends in a single onResult call
 * from that thread.
 */
package cn.jpush.android.cache;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Posts the data to the url and calls back with whether it succeeded and the answer.
 */
final class AsyncRequestTask implements Runnable {
    private final String url;
    private final String data;
    private final ResultCallback callback;

    AsyncRequestTask(String url, String data, ResultCallback callback) {
        this.url = url;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean success = false;
        String answer = "";
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new ByteArrayEntity(data.getBytes("UTF-8")));
            HttpResponse response = HttpHelper.createHttpClient().execute(post);
            int status = response.getStatusLine().getStatusCode();
            if (response.getEntity() != null) {
                answer = EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            // Only a 2xx status counts as success, but other statuses still pass back the body
            // read above; for example, a 500 gives false with the server's text.
            success = status >= 200 && status < 300;
        } catch (Exception e) {
            Logger.error();
            // On any exception the answer becomes the exception's message, or the text "null" when
            // it has none, because String.valueOf turns a null message into that word.
            answer = String.valueOf(e.getMessage());
        }
        callback.onResult(success, answer);
    }
}
