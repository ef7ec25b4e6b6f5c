/*
 * Loads images from http URLs and caches them at two levels. Decoded bitmaps sit in an in-memory
 * list of soft references whose file sizes are capped at MAX_CACHE, and files sit on disk under
 * FILENAME_IMGCACHE, named after the URL. loadImg skips URLs already downloading and asks
 * isUrlLoaded for a memory or disk hit. On a miss it starts a LoadURLThread, which downloads to a
 * temporary file, renames it, caches the bitmap and posts REFRESH_NETWORK_IMG with the view to the
 * caller's handler. URLs that return 4xx codes are blacklisted. The loading and blacklist lists
 * are locked on themselves, and the memory cache on the manager.
 */
package eltario.her.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.LinkedList;

/**
 * 高效控制网络图片的加载与缓存<br>
 * <br>
 * 说明:<br>
 * 通过静态方法获得实例化对象:<br>
 * imgManager = URLImageManager.initStaticInstance();<br>
 * <br>
 * 在使用 ListView、Gallery 等对象中，缓存图片时应通过feedTag(…)和View 的 tag 进行同步。
 */
public class URLImageManager {
    /**
     * Process-wide singleton, created lazily by initStaticInstance.
     */
    private static URLImageManager manager;
    /** 缓存在内存中的Bitmap对象 */
    private LinkedList<BitmapBean> listCacheBitmap;
    /** 黑名单的URL */
    private LinkedList<String> list404URL;
    /**
     * URLs with a download thread in flight; loadImg checks this list so that a URL already being
     * fetched is skipped, and each thread removes its URL when it finishes.
     */
    private LinkedList<String> listLoadingURL;
    /** 最大缓存的容量大小:2M */
    public static final long MAX_CACHE = 2 * 1024 * 1024;
    /** URL所在的文件路径进行分隔时的分隔符 */
    public static final String SEPARATOR_CHAR = "/";
    public static final String SEPARATOR = "~!#~";
    public static final String COLON_CHAR = ":";
    public static final String COLON = "~#!~";
    public static final String DOT = ".";
    public static final String DOT_IMG = DOT + "img";
    /** 已使用的缓存大小 */
    private long usedCacheSize;
    /** 图片缓存目录 */
    public static final String FILENAME_IMGCACHE = File.separator
            + "sdcard"
            + File.separator
            + "ns"
            + File.separator
            + "her"
            + File.separator
            + "imgcache"
            + File.separator;
    /**
     * Only URLs with this exact prefix are looked up or loaded; anything else, including https
     * addresses, is ignored.
     */
    public static final String HTTP_HEAD = "http://";

    private URLImageManager() {
        init();
    }

    /**
     * Always replaces the blacklist, so each call through initStaticInstance clears it. The
     * loading and memory-cache lists are created only when missing, so they survive. The cache
     * directory is created if it does not exist.
     */
    private void init() {
        list404URL = new LinkedList<String>();
        if (listLoadingURL == null) {
            listLoadingURL = new LinkedList<String>();
        }
        // 初始化文件缓存地址
        File fileCache = new File(FILENAME_IMGCACHE);
        if (!fileCache.exists()) {
            fileCache.mkdirs();
        }
        if (listCacheBitmap == null) {
            listCacheBitmap = new LinkedList<BitmapBean>();
        }
    }

    /** 单例模式向本类输出一个实例化对象 */
    public static URLImageManager initStaticInstance() {
        if (manager == null) {
            manager = new URLImageManager();
        } else {
            manager.init();
        }
        return manager;
    }

    /**
     * 如果指定图片地址在内存缓存图片列表或磁盘缓存中,那么立即返回该Bitmap对象<br>
     * 如果图片只在磁盘缓存中，会根据<code>add2cache</code>的值载入并缓存该图片<br>
     * 
     * @param urlImg
     *            图片的地址
     * @param add2cache
     *            图片载入时，用于是否缓存图片到内存中
     * @return Bitmap对象
     */
    public synchronized Bitmap isUrlLoaded(String urlImg, boolean add2cache) {
        Bitmap bitmap = null;
        boolean result = false;
        int size = listCacheBitmap.size();
        if (urlImg != null && urlImg.startsWith(HTTP_HEAD)) {
            // Walks the list from tail to head. A hit whose soft reference still holds a bitmap is
            // returned at once; a hit cleared by the garbage collector is removed, and the lookup
            // falls through to the disk file.
            for (int i = size - 1; i >= 0; i--) {
                BitmapBean bean = listCacheBitmap.get(i);
                if (bean.url.equals(urlImg)) {
                    result = true;
                    if (bean.bit.get() != null) {
                        return bean.bit.get();
                    } else {
                        listCacheBitmap.remove(bean);
                        result = false;
                    }
                }
            }
            if (result == false) {
                // 搜索图片缓存文件
                String localImgFileName = urlImg.substring(HTTP_HEAD.length());
                // The disk file is consulted and decoded only when add2cache is true, so with
                // false a disk-only image yields null; a decoded file enters the memory cache
                // before it is returned.
                localImgFileName = FILENAME_IMGCACHE
                        + localImgFileName.replace(SEPARATOR_CHAR, SEPARATOR)
                                .replace(COLON_CHAR, COLON) + DOT_IMG;
                File fileImg = new File(localImgFileName);
                if (fileImg.exists() && add2cache) {
                    BitmapBean bean = BitmapBean.createBean(urlImg, fileImg);
                    add2Cache(bean);
                    return bean.bit.get();
                }
            }
        }
        return bitmap;
    }

    private synchronized void modifyUsedCacheSize(long modify) {
        // Running total, in bytes, of the file sizes of cached entries, shared by add2Cache and
        // clearCache.
        usedCacheSize += modify;
    }

    private synchronized void add2Cache(BitmapBean bean) {
        if (listCacheBitmap == null) {
            listCacheBitmap = new LinkedList<BitmapBean>();
            usedCacheSize = 0;
        }
        if (bean != null) {
            // Evicts from the tail, where the oldest insertions sit because new entries go to the
            // head, until the new file fits under MAX_CACHE or the list is empty. For example,
            // with 1.9 MB used, adding 0.3 MB drops tail entries until at most 1.7 MB remain. An
            // image larger than MAX_CACHE empties the list and is still added.
            while (usedCacheSize + bean.size > MAX_CACHE
                    && !listCacheBitmap.isEmpty()) {
                BitmapBean tmpBean = listCacheBitmap.removeLast();
                tmpBean.bit = null;
                modifyUsedCacheSize(-tmpBean.size);
            }
            listCacheBitmap.addFirst(bean);
            modifyUsedCacheSize(bean.size);
        }
    }

    /** 清空内存缓存 */
    public synchronized void clearCache() {
        // Subtracts each removed entry's size, so usedCacheSize falls by the total of the listed
        // sizes; System.gc only asks the runtime to collect.
        if (listCacheBitmap != null) {
            int size = listCacheBitmap.size();
            for (int i = size - 1; i >= 0; i--) {
                BitmapBean bitBean = listCacheBitmap.get(i);
                listCacheBitmap.remove(bitBean);
                modifyUsedCacheSize(-bitBean.size);
            }
        }
        // 提醒系统垃圾回收
        System.gc();
    }

    /**
     * 下载指定URL的图片对象
     * 
     * @param imgUrl
     *            图片的地址
     * @param view
     *            需要更新图片的View,允许为 null 。<br>
     *            图片可用时，该View会作为消息对象发送给handler。
     * @param handler
     *            执行更新图片对象的Handler
     * @param context
     *            调用时所在的Context上下文
     */
    public void loadImg(String imgUrl, View view, Handler handler,
            Context context) {
        // The steps run in order: a URL that is already being fetched is ignored, a memory or disk
        // hit posts REFRESH_NETWORK_IMG at once with the view as obj, and only a miss starts a
        // download. On the hit path the handler must be non-null, and the message is sent even
        // when the view is null.
        if (imgUrl != null && imgUrl.startsWith(HTTP_HEAD)) {
            // 当当前URL不在下载列表内时，才启动下载线程
            boolean loading = false;
            synchronized (listLoadingURL) {
                loading = listLoadingURL.contains(imgUrl);
            }
            if (loading == false) {
                Bitmap bit = isUrlLoaded(imgUrl, true);
                if (bit == null) {
                    doLoadUrl(imgUrl, view, handler, context);
                } else {
                    Message msg = new Message();
                    msg.what = Const.REFRESH_NETWORK_IMG;
                    msg.obj = view;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /** 启动新的线程进行图片资源下载 */
    private void doLoadUrl(String imgUrl, View view, Handler handler,
            Context context) {
        // No download starts when the URL is blacklisted or no SD card is mounted. The URL enters
        // listLoadingURL before the thread starts, so a later loadImg sees it as in flight.
        boolean is404 = false;
        synchronized (list404URL) {
            is404 = list404URL.contains(imgUrl);
        }
        if (Tools.hasSDCard() && is404 == false) {
            LoadURLThread loadThread = new LoadURLThread(imgUrl, view,
                    handler, context);
            synchronized (listLoadingURL) {
                listLoadingURL.addFirst(imgUrl);
            }
            loadThread.start();
        }
    }

    /** 向指定图片视图控件View中的tag中喂入url文本标志(必须喂入),使其能与生成的图片更新时,进行一一对应 */
    public static void feedTag(View v, String url, BaseAdapter adapter) {
        // The plain tag carries the URL that, per the class note, ties the view to the image it
        // should show; the adapter is stored under the Const.TAG_ADAPTER key.
        v.setTag(url);
        v.setTag(Const.TAG_ADAPTER, adapter);
    }

    /**
     * One memory-cache entry: the decoded bitmap held through a SoftReference so the garbage
     * collector may reclaim it, plus the file length, which is what counts against MAX_CACHE
     * rather than the bitmap's memory.
     */
    static class BitmapBean {
        SoftReference<Bitmap> bit;
        long lastModify;
        long size;
        String url;

        public static BitmapBean createBean(String imgUrl, File fileImg) {
            BitmapBean bean = null;
            // Returns null when the file does not exist.
            if (fileImg.exists()) {
                bean = new BitmapBean();
                Bitmap bit = BitmapFactory.decodeFile(fileImg.getAbsolutePath());
                bean.bit = new SoftReference<Bitmap>(bit);
                bean.lastModify = fileImg.lastModified();
                bean.size = fileImg.length();
                bean.url = imgUrl;
            }
            return bean;
        }
    }

    /** 单个图片下载线程功能 */
    class LoadURLThread extends Thread {
        String imgUrl;
        View view;
        Handler handler;
        Context context;

        public LoadURLThread(String url, View view, Handler handler,
                Context context) {
            this.imgUrl = url;
            this.view = view;
            this.handler = handler;
            this.context = context;
        }

        @Override
        public void run() {
            // --开始下载数据
            HttpURLConnection httpConn = NetworkTool.openUrl(context, imgUrl);
            int respondCode = NetworkTool.connect(httpConn);
            if (respondCode == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the server sends no length.
                long fileSize = httpConn.getContentLength();
                // 生成本地缓存文件名，先下载到临时文件
                String localName = FILENAME_IMGCACHE
                        + imgUrl.substring(HTTP_HEAD.length())
                                .replace(SEPARATOR_CHAR, SEPARATOR)
                                .replace(COLON_CHAR, COLON) + DOT_IMG;
                // Writing to a .tmp name first means that isUrlLoaded, which looks only for the
                // final name, never finds a partly written file.
                String tmpLocalName = localName + ".tmp";
                boolean written = NetworkTool.download2File(httpConn, tmpLocalName);
                // 数据写完,生成本地临时文件；服务器未给出长度(-1)时以写完为准
                File tmpLoadFile = new File(tmpLocalName);
                // The temp file is promoted only if the write succeeded and its length matches the
                // announced size, or no size was announced; otherwise it stays under the .tmp name
                // and no message is sent.
                if (written && (fileSize == -1 || tmpLoadFile.length() == fileSize)) {
                    // 生成本地正式文件
                    File loadFile = new File(localName);
                    tmpLoadFile.renameTo(loadFile);
                    try {
                        BitmapBean bitBean = BitmapBean.createBean(imgUrl,
                                loadFile);
                        add2Cache(bitBean);
                        // A message is posted only when a view was given, unlike the cached path
                        // in loadImg.
                        if (view != null) {
                            Message msg = new Message();
                            msg.what = Const.REFRESH_NETWORK_IMG;
                            msg.obj = view;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // 假如图片无法解码,那么该图片将无法进行图片动态更新
                        e.printStackTrace();
                    }
                }
            } else if (respondCode >= 400 && respondCode <= 415) {
                // 若指定网络图片地址返回4xx错误码，那么将该URL加入到黑名单中。
                synchronized (list404URL) {
                    // Responses 400 through 415 blacklist the URL until init next replaces the
                    // list; other failures only release the loading entry, so a later loadImg can
                    // try again.
                    list404URL.add(imgUrl);
                }
            }
            synchronized (listLoadingURL) {
                // The URL is released whether or not the download succeeded, after which it may be
                // requested again.
                listLoadingURL.remove(imgUrl);
            }
            NetworkTool.disconnect(httpConn);
        }
    }
}
