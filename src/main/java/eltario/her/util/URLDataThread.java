/*
 * Fetches one URL on a background thread through NetworkTool and passes the outcome, with the
 * caller's what code, to JsonInflater.inflateByJson. The volatile smoothly field is shared with
 * the thread that started the fetch: it is TYPE_LOADING until run finishes and TYPE_LOADED after
 * delivery. A caller that sets TYPE_BREAK through setSmoothly suppresses the callback and clears
 * the bean's goon flag.
 */
package eltario.her.util;

import android.content.Context;

import java.net.HttpURLConnection;

public class URLDataThread extends Thread {
    private Context context;
    private JsonInflater jsonInflater;
    private String url;
    private URLDataBean bean;
    private int what;
    private volatile int smoothly;

    public static final int TYPE_LOADING = 1;
    public static final int TYPE_LOADED = 2;
    public static final int TYPE_BREAK = 3;

    public URLDataThread(Context context, JsonInflater jsonInflater,
            String url, int what) {
        this.context = context;
        this.jsonInflater = jsonInflater;
        this.url = url;
        this.what = what;
        bean = new URLDataBean();
        smoothly = TYPE_LOADING;
    }

    @Override
    public void run() {
        // Starts as TYPE_OK and drops to a network error when no connection opens, or to a server
        // error on a non-200 status or a cleared goon flag; in both error cases jsonStr stays
        // null.
        int type = JsonInflater.TYPE_OK;
        String jsonStr = null;
        HttpURLConnection httpConn = NetworkTool.openUrl(context, url);
        if (httpConn == null) {
            type = JsonInflater.TYPE_NETWORK_ERROR;
        } else {
            if (NetworkTool.connect(httpConn) == HttpURLConnection.HTTP_OK) {
                NetworkTool.fetchData_doClose(httpConn, bean);
                if (bean.goon) {
                    // The bytes are decoded with the platform default charset, and carriage
                    // returns are removed.
                    jsonStr = new String(bean.data).replace("\r", "");
                } else {
                    type = JsonInflater.TYPE_SERVER_ERROR;
                }
            } else {
                type = JsonInflater.TYPE_SERVER_ERROR;
            }
            NetworkTool.disconnect(httpConn);
        }
        // The result is delivered only when no TYPE_BREAK was set, and the state is marked loaded
        // first.
        if (smoothly != TYPE_BREAK) {
            smoothly = TYPE_LOADED;
            jsonInflater.inflateByJson(type, jsonStr, what);
        }

    }

    public void setSmoothly(int type) {
        this.smoothly = type;
        if (smoothly == TYPE_BREAK) {
            bean.goon = false;
        }
    }

    public int getSmoothly() {
        return smoothly;
    }

    static class URLDataBean {
        byte[] data;
        volatile boolean goon;

        public URLDataBean() {
            goon = true;
        }
    }
}
