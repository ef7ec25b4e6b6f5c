/*
 * Static helpers shared across the app: building drawable state lists, showing and hiding dialogs,
 * toasts and the soft keyboard, formatting sizes, prices and times, assembling request URLs from
 * SERVER_URL and query maps, patching JSON text with string replacements, installing a launcher
 * shortcut, and refreshing the shopping-cart badge. The methods keep no state between calls beyond
 * the shared static formatters and SERVER_URL. Dialog and toast helpers work in pairs: each show
 * method returns the instance that the matching hide method later dismisses. The reuse variants
 * take that returned instance back in, so repeated calls update one object instead of stacking new
 * ones.
 */
package eltario.her.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.text.format.Time;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import eltario.her.R;
import eltario.her.SoftApplication;
import eltario.her.db.DBHelper;
import eltario.her.db.ShoppingcartBean;

public class Tools {
    /**
     * Base address that getSearchUrl and getUrlShopping put in front of request paths; it is
     * assembled from a byte array when the class loads and, not being final, can be reassigned at
     * run time.
     */
    public static String SERVER_URL = new String(new byte[] { (byte) 104,
            (byte) 116, (byte) 116, (byte) 112, (byte) 58, (byte) 47,
            (byte) 47, (byte) 99, (byte) 108, (byte) 105, (byte) 101,
            (byte) 110, (byte) 116, (byte) 46, (byte) 97, (byte) 112,
            (byte) 105, (byte) 46, (byte) 110, (byte) 115, (byte) 46,
            (byte) 99, (byte) 110, (byte) 47, (byte) 110, (byte) 115,
            (byte) 47
    });
    public final static String NS_NEWSTAT_URL = new String(new byte[] {
            (byte) 104, (byte) 116, (byte) 116, (byte) 112, (byte) 58,
            (byte) 47, (byte) 47, (byte) 99, (byte) 108, (byte) 105,
            (byte) 101, (byte) 110, (byte) 116, (byte) 46, (byte) 97,
            (byte) 112, (byte) 105, (byte) 46, (byte) 110, (byte) 115,
            (byte) 46, (byte) 99, (byte) 110, (byte) 47, (byte) 110,
            (byte) 101, (byte) 119, (byte) 115, (byte) 116, (byte) 97,
            (byte) 116, (byte) 105, (byte) 115, (byte) 46, (byte) 106,
            (byte) 115, (byte) 111, (byte) 110
    });
    /**
     * Shared pattern used by formateTime: four-digit year, two-digit month and day, and a 24-hour
     * clock with seconds.
     */
    public final static SimpleDateFormat simpleDF = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /**
     * Price pattern with a yuan sign and exactly two decimals, so formatePrice(12.5) yields
     * ￥12.50.
     */
    public static DecimalFormat decFormat = new DecimalFormat("￥0.00");

    /** 建立一个选择器 */
    public static StateListDrawable newSelector(Context context, int idNormal,
            int idPressed, int idFocused, int idUnable) {
        // A state list picks the first entry whose required states are all present, so the order
        // of the addState calls below decides the result: pressed and enabled comes first, then
        // enabled and focused, then any enabled view. The focused, window-focused and empty
        // entries are reached only by disabled views, with the empty set as the catch-all. Passing
        // -1 for an id stores null for that state.
        StateListDrawable bg = new StateListDrawable();
        Drawable normal = idNormal == -1 ? null : context.getResources()
                .getDrawable(idNormal);
        Drawable pressed = idPressed == -1 ? null : context.getResources()
                .getDrawable(idPressed);
        Drawable focused = idFocused == -1 ? null : context.getResources()
                .getDrawable(idFocused);
        Drawable unable = idUnable == -1 ? null : context.getResources()
                .getDrawable(idUnable);
        bg.addState(new int[] { android.R.attr.state_pressed,
                android.R.attr.state_enabled }, pressed);
        bg.addState(new int[] { android.R.attr.state_enabled,
                android.R.attr.state_focused }, focused);
        bg.addState(new int[] { android.R.attr.state_enabled }, normal);
        bg.addState(new int[] { android.R.attr.state_focused }, focused);
        bg.addState(new int[] { android.R.attr.state_window_focused }, unable);
        bg.addState(new int[] {}, normal);
        return bg;
    }

    /** 根据当前SDCard是否存在/可操作而返回相应boolean状态 */
    public static boolean hasSDCard() {
        // Only MEDIA_MOUNTED counts; a card mounted read-only reports a different state and yields
        // false.
        boolean result = false;
        String stat = Environment.getExternalStorageState();
        if (stat.equals(Environment.MEDIA_MOUNTED)) {
            result = true;
        }
        return result;
    }

    /** 将长整型的物理空间大小值转换成得到文本 */
    public static String formatPhysicalSpace2Text(long size) {
        // Sizes of 1024 bytes or less, including zero and negatives, fail every strict comparison
        // below and return this default.
        String line = "0.0B";
        // Each unit is used only when size strictly exceeds its threshold; for example 1536 bytes
        // skips the GB and MB checks, divides to 1.5, and is formatted by Const.DECIMAL_FORMAT
        // with a KB suffix.
        if (size > (1024 * 1024 * 1024)) {
            line = Const.DECIMAL_FORMAT.format((1.0 * size)
                    / (1024 * 1024 * 1024))
                    + "GB";
        } else if (size > (1024 * 1024)) {
            line = Const.DECIMAL_FORMAT.format((1.0 * size) / (1024 * 1024))
                    + "MB";
        } else if (size > 1024) {
            // 1K至1M之间
            line = Const.DECIMAL_FORMAT.format((1.0 * size) / 1024) + "KB";
        }
        return line;
    }

    public static String getSearchUrl(final String keyword) {
        // The keyword is URL-encoded with the platform default charset by the single-argument
        // encode, so spaces become plus signs.
        return SERVER_URL
                + "api/search.ashx?appkey=YOUR_APP_KEY&keywords="
                + URLEncoder.encode(keyword)
                + "&appkey=YOUR_APP_KEY";
    }

    /**
     * Shows a modal alert with a single confirm button whose null listener just closes it; nothing
     * is returned, so the caller cannot dismiss it from code.
     */
    public static void showDialog(Activity context, String strTitle,
            String strText, int icon) {
        AlertDialog.Builder tDialog = new AlertDialog.Builder(context);
        tDialog.setIcon(icon);
        tDialog.setTitle(strTitle);
        tDialog.setMessage(strText);
        tDialog.setPositiveButton(R.string.ensure, null);
        tDialog.show();
    }

    /**
     * Shows the custom loading layout in a dialog styled by R.style.dialog and returns it so the
     * caller can later pass it to hideDialog.
     */
    public static Dialog showDialog(Activity context) {
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.loading_pregressdialog);
        dialog.show();
        return dialog;
    }

    /**
     * Accepts null, so it can be called even when showDialog was never reached.
     */
    public static void hideDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Creates an indeterminate, cancelable progress dialog with an empty title only when none is
     * passed in, then makes sure it is showing. Callers keep the returned reference, hand it back
     * on later calls so one dialog is reused, and close it with hideDialogLoading.
     */
    public static final ProgressDialog showDialogLoading(ProgressDialog dialog,
            Activity owner) {
        if (dialog == null) {
            dialog = ProgressDialog.show(owner, "", "loading...", true, true);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reusing the passed toast replaces its text and shows it again instead of queuing a second
     * toast; callers store the returned instance for the next call and for hideshowToast.
     */
    public static final Toast showToast(Context context, String text,
            Toast toast) {
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
        return toast;
    }

    public static final void hideshowToast(Toast toast) {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Interprets the epoch milliseconds in the device's default time zone through a Calendar and
     * formats the result with the shared simpleDF.
     */
    public static String formateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return simpleDF.format(calendar.getTime());
    }

    /**
     * Appends the query fragment with & when the head already carries a query string and with ?
     * otherwise, so a?x=1 plus y=2 gives a?x=1&y=2, while a plus y=2 gives a?y=2.
     */
    public static String getUrl(String urlHead, String urlSubfix) {
        String urlBase;
        if (urlHead.contains("?")) {
            urlBase = urlHead + "&";
        } else {
            urlBase = urlHead + "?";
        }
        return urlBase + urlSubfix;
    }

    public static String getUrlSubfix(HashMap<String, String> map) {
        // Stays null when the map is empty or every value is null, and callers must handle that
        // before passing the result to getUrl.
        String urlSubfix = null;
        Set<String> set = map.keySet();
        // Pairs follow HashMap iteration order, which is unspecified, and neither keys nor values
        // are encoded; entries with null values are skipped, so {a=1, b=null} yields a=1.
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
            String key = iterator.next();
            String value = map.get(key);
            if (value != null) {
                String item = key + "=" + value;
                if (urlSubfix == null) {
                    urlSubfix = item;
                } else {
                    urlSubfix += "&" + item;
                }
            }
        }
        return urlSubfix;
    }

    public static String getUrlShopping(String suffix) {
        return SERVER_URL + suffix;
    }

    public static final void hideDialogLoading(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static String formatePrice(double price) {

        return decFormat.format(price);
    }

    /**
     * The keyboard is hidden only when some view in the activity holds focus, because the window
     * token comes from that view; any exception is printed and swallowed.
     */
    public static void hideKeyboard(Activity owner) {
        try {
            InputMethodManager inputMag = (InputMethodManager) owner
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = owner.getCurrentFocus();
            if (view != null) {
                inputMag.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String JsonModifyHttp(String dataStr, String key) {
        return dataStr.replace(key, "http:\\/\\/");
    }

    /**
     * The replacement depends on the shape of key. A key containing ] after its first character is
     * replaced by ], the exact keys ]}} and }, become }, }{ becomes },{ and ,} is removed. A key
     * that matches no case returns null rather than the unchanged text. ]}} starts with ], so its
     * index is 0 and it skips the first test.
     */
    public static String JsonReplace(String dataStr, String key) {
        String result = null;
        if (key.indexOf("]") > 0) {
            result = dataStr.replace(key, "]");
        } else if (key.equals("]}}")) {
            result = dataStr.replace(key, "}");
        } else if (key.equals("},")) {
            result = dataStr.replace(key, "}");
        } else if (key.equals("}{")) {
            result = dataStr.replace(key, "},{");
        } else if (key.equals(",}")) {
            result = dataStr.replace(key, "");
        }
        return result;
    }

    /**
     * Every occurrence of key becomes ]]}}}.
     */
    public static String JsonReplace4Search(String dataStr, String key) {
        return dataStr.replace(key, "]]}}}");
    }

    /**
     * Strips every occurrence of key, such as a currency sign, before parsing, so ￥12.50 with key
     * ￥ gives 12.5; any non-numeric text left over makes parseDouble throw NumberFormatException.
     */
    public static double Price2Double(String price, String key) {
        return Double.parseDouble(price.replace(key, ""));
    }

    public static String replaceJsonContent(String content, String key,
            String endKey, final String oldStr, final String newStr) {
        // Line breaks are dropped first so the markers are found even when they span lines, and
        // the returned text keeps this flattened form.
        String text = content.replace("\n", "").replace("\r", "");
        String keyPre = "<" + key;
        String keySuf = endKey;
        int idxPre = text.indexOf(keyPre);
        // The end marker is searched for only after the opening marker; if it is absent, idxSuf is
        // -1 and the substring call below throws StringIndexOutOfBoundsException.
        int idxSuf = text.indexOf(keySuf, keyPre.length() + idxPre);
        String bodyPre = text.substring(0, keyPre.length() + idxPre);
        // oldStr is replaced by newStr only in the text between the opening marker and the end
        // marker; everything before and after is left as it is.
        String body = text.substring(keyPre.length() + idxPre, idxSuf).replace(
                oldStr, newStr);
        System.out.println(body);
        String bodySuf = text.substring(idxSuf);
        // A double quote is inserted between the edited body and the suffix, which still begins
        // with endKey.
        return bodyPre + body + "\"" + bodySuf;
    }

    public static String getTime() {
        // Reads the current instant in a fixed GMT+8 zone regardless of the device setting.
        // Time.month is zero-based, hence the +1. No zero-padding is applied, so single-digit
        // months and days stay one digit.
        Time time = new Time("GMT+8");
        time.setToNow();
        return String.valueOf(time.year) + "-"
                + String.valueOf(time.month + 1) + "-"
                + String.valueOf(time.monthDay);
    }

    /** 为应用程序创建快捷方式 */
    public static boolean addShortcut(Context context, String pkg) {
        // These defaults stay in place until a launcher activity of pkg is found; if mainAct is
        // still null, the package has none and the method returns false without broadcasting.
        String title = "unknown";
        String mainAct = null;
        int iconIdentifier = 0;
        PackageManager pkgMag = context.getPackageManager();
        Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
        queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pkgMag.queryIntentActivities(queryIntent,
                PackageManager.GET_ACTIVITIES);
        // Only the first launcher activity belonging to pkg is used; it supplies the label, the
        // activity class name and the application's icon resource id.
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info.activityInfo.packageName.equals(pkg)) {
                title = info.loadLabel(pkgMag).toString();
                mainAct = info.activityInfo.name;
                iconIdentifier = info.activityInfo.applicationInfo.icon;
                break;
            }
        }
        if (mainAct == null) {
            return false;
        }
        // 创建快捷方式
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式名
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // 禁止重复
        shortcut.putExtra("duplicate", false);
        // 快捷方式的操作
        ComponentName comp = new ComponentName(pkg, mainAct);
        // The shortcut launches exactly that component with ACTION_MAIN.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
                Intent.ACTION_MAIN).setComponent(comp));
        // 快捷方式的图标
        Context pkgContext = null;
        // The icon id belongs to pkg's resources, so it must be resolved against a Context of that
        // package. For another package such a Context is created, and if that fails the shortcut
        // is still sent, only without an icon extra.
        if (context.getPackageName().equals(pkg)) {
            pkgContext = context;
        } else {
            try {
                pkgContext = context.createPackageContext(pkg,
                        Context.CONTEXT_INCLUDE_CODE
                                | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (pkgContext != null) {
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
                    .fromContext(pkgContext, iconIdentifier);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        }
        // 广播通知桌面添加快捷方式
        context.sendBroadcast(shortcut);
        // True only means the broadcast was sent; whether a launcher receives it and adds the
        // shortcut is not checked.
        return true;
    }

    public static void countShoppingcartNum(Context context,
            SoftApplication application) {
        // The table is opened, read in full and closed before any totals are computed, so the
        // vector is used after the database is closed.
        DBHelper dbHelper = new DBHelper(context, ShoppingcartBean.TABLE);
        dbHelper.openReadableDatabase();
        Vector<ShoppingcartBean> vecShoppingcartBean = dbHelper
                .getAllShoppingcartBeans();
        dbHelper.close();
        int allAmount = 0;
        // Sums the amount field of every row, so rows with amounts 2 and 3 give 5; a null or empty
        // result is marked with -1.
        if (vecShoppingcartBean != null && vecShoppingcartBean.size() > 0) {
            int size = vecShoppingcartBean.size();
            for (int i = 0; i < size; i++) {
                ShoppingcartBean tmp = vecShoppingcartBean.get(i);
                allAmount += tmp.amount;
            }
        } else {
            allAmount = -1;
        }
        // Both an empty cart and rows whose amounts total zero hide the badge, passing -1 as the
        // count; any other total is shown, so the 2 plus 3 example calls
        // setIsNeed2ShowShoppingNum(true, 5).
        if (allAmount == 0 || allAmount == -1) {
            application.setIsNeed2ShowShoppingNum(false, -1);
        } else {
            application.setIsNeed2ShowShoppingNum(true, allAmount);
        }
    }
}
