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
        int type = 2;
        String jsonStr = null;
        HttpURLConnection httpConn = NetworkTool.openUrl(context, url);
        if (httpConn == null) {
            type = 0;
        } else {
            if (NetworkTool.connect(httpConn) == 200) {
                NetworkTool.fetchData_doClose(httpConn, bean);
                if (bean.goon) {
                    jsonStr = new String(bean.data).replace("\r", "");
                } else {
                    type = 1;
                }
            } else {
                type = 1;
            }
            NetworkTool.disconnect(httpConn);
        }
        if (smoothly != 3) {
            smoothly = 2;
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
