package jp.obnotia.vamp.player.ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obnotia.vamp.util.CommonUtils;
import jp.obnotia.vamp.util.ProgressParser;
import jp.obnotia.vamp.device.DebugLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerPrivacySettings;

/**
 * Various functions.
 */
public class PlayerUtils {

    /**
     * Cache for the disk.
     */
    private static DiskCache diskCache;

    /**
     * Replaces the macro of the given URL with the specified information.
     * @param context {@link Context}
     * @param srcUrl Source URL of the macro (with "[]")
     * @return URL of the macro
     * @throws MalformedURLException if the URL is illegal.
     */
    public static URL replaceUrlMacros(Context context, URL srcUrl)
            throws MalformedURLException {
        // With no context the URL comes back unchanged and no macro is replaced.
        if (context == null) {
            return srcUrl;
        }

        String appId = context.getPackageName();
        PackageManager pkgManager = context.getPackageManager();
        String appName = "";
        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo(appId,
                    PackageManager.GET_ACTIVITIES);
            appName = String.valueOf(pkgManager.getApplicationLabel(pkgInfo.applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the app name stays empty and the macros are replaced
            // with "".
            DebugLog.debug(VAMPPlayerError.UNSPECIFIED.toString(), e);
        }

        // set the advertising ID.
        String advertisingId = "";

        // set the advertising ID if "LimitAdTracking" is false and the app is not child-directed.
        if (!AdIdHelper.isLimitAdTracking() && !VAMPPlayerPrivacySettings.isChildDirected()) {
            // When ad tracking is limited or the app is child-directed, the ID macro still gets
            // replaced, but with an empty string.
            advertisingId = String.valueOf(AdIdHelper.getAdvertisingId());
        }

        String parsedUrl = srcUrl.toString();

        parsedUrl = parsedUrl.replace("[user_id]", advertisingId + ""); // replaces the ad ID.
        parsedUrl = parsedUrl.replace("[app_name]", appName + ""); // replaces the app name.
        parsedUrl = parsedUrl.replace("[app_id]", appId + ""); // replaces the package name.
        // The current time in milliseconds gives each request a different URL.
        parsedUrl = parsedUrl.replace("[CACHEBUSTING]", System.currentTimeMillis() + "");
        SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 give at most 26 characters (130 / 5).
        parsedUrl = parsedUrl.replace("[RANDOM]",
                new BigInteger(130, random).toString(32) + "");


        // The ${} spellings are replaced separately. Time and random values are drawn again, so
        // both spellings in one URL can get different values.
        parsedUrl = parsedUrl.replace("${user_id}", advertisingId + "");
        parsedUrl = parsedUrl.replace("${app_name}", appName + "");
        parsedUrl = parsedUrl.replace("${app_id}", appId + "");
        parsedUrl = parsedUrl.replace("${CACHEBUSTING}", System.currentTimeMillis() + "");
        SecureRandom random2 = new SecureRandom();
        parsedUrl = parsedUrl.replace("${RANDOM}",
                new BigInteger(130, random2).toString(32) + "");
        // Rebuilding the URL can throw MalformedURLException after the substitution.
        return new URL(parsedUrl);

    }

    /**
     * A throwable to check NULL.
     * @param reference reference
     * @param errorMessageTemplate message to be in the throwable
     */
    public static void checkNotNull(Object reference, String errorMessageTemplate) {
        if (reference == null) {
            // format() is given an extra "" argument. A template with a bad specifier falls back
            // to the raw text instead of throwing.
            throw new NullPointerException(format(errorMessageTemplate, ""));
        }
    }

    /**
     * Determines if the current thread is the main thread.
     * @param errorMessage error message
     */
    public static void checkMainThread(String errorMessage) {
        // A thread without a looper has a null myLooper and also fails this check.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new IllegalStateException(format(errorMessage, ""));
        }
    }

    /**
     * Parses the format of the message.
     * @param template Template of the message
     * @param args Arguments of the template
     * @return Message
     */
    private static String format(String template, Object... args) {
        try {
            // String.valueOf turns a null template into "null" instead of throwing.
            return String.format(String.valueOf(template), args);
        } catch (IllegalFormatException err) {
            DebugLog.debug("Preconditions had a format exception: " + err.getMessage());
        }
        return String.valueOf(template);
    }

    /**
     * Parses and searches the actual URL of an application for the given URL.
     * If it is available: What the parsing result is set as the value for the given URL.
     * If it is unused, does nothing, but merely returns or sets it as the value for the given URL.
     * @param context {@link Context}
     * @param srcUrl Source URL
     * @return actual URL of the application (an INTENT entry for the given URL if it is not resolved)
     */
    public static HashMap<String, String> buildLinkInfo(Context context, String srcUrl) {
        HashMap<String, String> linkInfo = null;

        // An empty srcUrl skips resolution and ends in the INTENT default below.
        if (!ProgressParser.isEmpty(srcUrl)) {
            String baseUrl = normalizeUrl(srcUrl);
            linkInfo = resolveLink(context, baseUrl);
            // Store schemes are rewritten to web addresses only when the normalized URL cannot be
            // resolved.
            if (linkInfo == null) {
                String newUrl = srcUrl;
                if (ProgressParser.isEmpty(srcUrl)) {
                } else if (srcUrl.indexOf("market://details?") != -1) {
                    // Replaces the market link scheme with the Google Play link
                    int start = srcUrl.indexOf("market://details?") + 17;
                    String queryStr = srcUrl.substring(start);
                    newUrl = "https://play.google.com/store/apps/details?"
                            + queryStr;
                } else if (srcUrl.indexOf("line://shop/detail/") != -1) {
                    // LINE stickers
                    int start = srcUrl.indexOf("line://shop/detail/") + 19;
                    String queryStr = srcUrl.substring(start);
                    newUrl = "https://store.line.me/stickershop/product/"
                            + queryStr;
                } else if (srcUrl.indexOf("line://shop/theme/detail?") != -1) {
                    // LINE theme
                    String productId = Uri.parse(srcUrl).getQueryParameter("id");
                    newUrl = "https://store.line.me/themeshop/product/" + productId;
                }

                // If the URL was set, re-searches for its actual URL after setting it.
                if (!newUrl.equals(baseUrl)) {
                    linkInfo = resolveLink(context, newUrl);
                }
            }
        }

        // The fallback always carries all four keys: INTENT, the original URL and empty button
        // labels.
        if (linkInfo == null) {
            linkInfo = new HashMap<String, String>();
            linkInfo.put("type", LinkOpenMode.INTENT.name());
            linkInfo.put("url", srcUrl);
            linkInfo.put("button_wait", "");
            linkInfo.put("button_auto", "");
        }

        return linkInfo;
    }

    /**
     * Initializes the disk cache.
     * @param context {@link Context}
     * @return Whether initialize successfully.
     */
    public static boolean initDiskCache(Context context) {
        if (context == null) {
            return false;
        }
        // The cache is opened once per process. Later calls go straight to the cleanup check.
        if (diskCache == null) {
            String cachePath = null;
            File cacheDir = null;

            // External cache is preferred when mounted, with internal cache used when it is
            // unavailable.
            if (Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = context.getExternalCacheDir();
            }
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            cachePath = cacheDir.getPath();
            // Creates the cache directory.
            File diskCacheDir = new File(cachePath + File.separator + "vampplayer");
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdir();
            }
            long diskCacheSize = 0;
            try {
                StatFs stats = new StatFs(diskCacheDir.getAbsolutePath());
                // This is 2% of the volume (total bytes / 50). The long cast comes before
                // multiplying so large volumes cannot overflow int.
                diskCacheSize = ((long) stats.getBlockCount() * stats.getBlockSize()) / 50;
            } catch (IllegalArgumentException e) {
                DebugLog.debug("Unable to calculate 2% of available disk space, defaulting to minimum");
            }

            // The size is clamped to 30–100 MiB. A 16 GiB volume gives about 327 MiB and is capped
            // at 100 MiB. A failed StatFs leaves 0, which becomes 30 MiB.
            diskCacheSize = Math.max(Math.min(diskCacheSize, 100 * 1024 * 1024), 30 * 1024 * 1024);

            try {
                diskCache = DiskCache.open(diskCacheDir, 1, 1,
                        diskCacheSize);

            } catch (IOException e) {
                DebugLog.debug(VAMPPlayerError.CACHE_SERVICE_ERROR.toString(), e);
                // diskCache stays null, so the next call tries to open it again.
                return false;
            }

        }

        // If it fails to open, does nothing.
        if (diskCache == null) {
            return true;
        }

        // CleandiskCache is executed once an hour (3600000 mSec)
        SharedPreferences pref = context.getSharedPreferences("VAMPPlayerSharedPreferences",
                Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (pref != null) {
            long lastCleanup = pref.getLong("cleanup", -1);
            // Cleanup runs at most once an hour, across launches. The time is saved before
            // cleanup, so a failing cleanup is not retried until the hour has passed.
            if (lastCleanup == -1 || lastCleanup <= now - DateUtils.HOUR_IN_MILLIS) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("cleanup", now);
                editor.apply();
                try {
                    diskCache.cleanup();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Puts a bitmap into the disk cache.
     * @param url URL of the vast
     * @param key Key for the cache
     * @param value Bitmap to be cached
     * @return Whether the result is success.
     */
    public static boolean putBitmap(String url, String key, Bitmap value) {
        // With no cache or a null bitmap, the method returns false without touching the cache.
        if (diskCache == null || value == null) {
            return false;
        }
        DiskCache.CacheEditor editor = null;
        try {
            editor = diskCache.edit(cacheKey(url, key));
            // A null editor means the entry cannot be written now, which is reported as failure.
            if (editor == null) {
                return false;
            }
            OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
            // JPEG at quality 82 drops any alpha channel.
            value.compress(Bitmap.CompressFormat.JPEG, 82, out);
            out.flush();
            out.close();
            // The stream is closed and the cache flushed before commit. Any exception aborts the
            // editor instead of committing.
            diskCache.flush();
            editor.commit();
            return true;

        } catch (Exception e) {
            DebugLog.debug("Unable to put to DiskLruCache");
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException e1) {
                }
            }
        }
        return false;
    }

    /**
     * Puts the content of a stream into the disk cache.
     * @param url URL of the vast
     * @param key Key for the cache
     * @param value Stream to be cached
     * @return Whether the result is success.
     */
    public static boolean putStream(String url, String key, InputStream value) {
        if (diskCache == null) {
            return false;
        }
        DiskCache.CacheEditor editor = null;
        OutputStream out = null;
        try {
            editor = diskCache.edit(cacheKey(url, key));
            if (editor == null) {
                return false;
            }
            out = new BufferedOutputStream(editor.newOutputStream(0));

            // The null stream is checked after the editor opens, so the catch block aborts that
            // editor.
            if (value == null) {
                throw new IOException("Unable to copy from or to a null stream.");
            }
            byte[] buffer = new byte[16384];
            int length;
            // The stream is copied in 16 KiB chunks until read returns -1.
            while ((length = value.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
            out.close();
            diskCache.flush();
            editor.commit();
            return true;

        } catch (Exception e) {
            DebugLog.debug("Unable to put to DiskLruCache");
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                }
            }
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException e1) {
                }
            }
        }
        return false;
    }


    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Retrieves the type of the action that is opened with its URL.
     * @param linkInfo Action information
     * @return Action type
     */
    public static LinkOpenMode parseActionType(
            HashMap<String, String> linkInfo) {
        // A missing or unknown type falls back to INTENT. Matching against the enum name is exact
        // and case-sensitive.
        String type = linkInfo.get("type");
        LinkOpenMode types[] = LinkOpenMode.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].name().equals(type)) {
                return types[i];
            }
        }
        return LinkOpenMode.INTENT;
    }

    /**
     * Removes from parent view, when it has a parent layout.
     * @param view View to be removed
     */
    public static void removeFromParent(View view) {
        if (view != null
                && view.getParent() != null
                && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Release all the ImageViews and listeners(onClick, onLongClick) in ViewGroups.
     * @param root Root ViewGroup of the views to recycle
     */
    public static void recycleViews(ViewGroup root) {
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Nested groups are processed depth-first and emptied by their own removeAllViews.
                recycleViews((ViewGroup) child);
            } else if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;

                Drawable drawable = imageView.getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable
                        && ((BitmapDrawable) drawable).getBitmap() != null) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                }
                imageView.setImageDrawable(null);
            }
            // Background and click listeners are cleared for every child, groups included.
            setBackgroundCompat(child, null);
            child.setOnClickListener(null);
            child.setOnLongClickListener(null);
        }

        root.removeAllViews();
    }

    /**
     * Starts an Intent.
     * @param c Application context
     * @param uri URI of the Intent
     * @param start TRUE for starting it, FALSE for only checking
     * @return TRUE for success, FALSE for failure
     */
    private static boolean launchIntentUri(Context c, Uri uri, boolean start) {
        try {
            String scheme = "";
            String action = Intent.ACTION_VIEW;
            String category = "";
            String pkg = "";
            String url = "";

            // The fragment is read as ';'-separated key=value pairs. Pairs without '=' are
            // ignored, and a null fragment falls into the catch and returns false.
            for (String s : uri.getEncodedFragment().split(";")) {
                String[] cols = s.split("=");
                if (cols.length >= 2) {
                    if ("scheme".equals(cols[0])) {
                        scheme = cols[1];
                    } else if ("action".equals(cols[0])) {
                        action = cols[1];
                    } else if ("package".equals(cols[0])) {
                        pkg = cols[1];
                    } else if ("category".equals(cols[0])) {
                        category = cols[1];
                    }
                }
            }
            // Only scheme=line builds a target. Every other scheme returns false.
            if ("line".equals(scheme)) {
                url = scheme + ":" + uri.getEncodedSchemeSpecificPart();
            }

            if (url != null && url.length() > 0) {
                uri = Uri.parse(url);
                Intent intent = new Intent(action, uri);
                if (category != null && category.length() > 0) {
                    intent.addCategory(category);
                }
                if (intent.resolveActivity(c.getPackageManager()) != null) {
                    if (start) {
                        c.startActivity(intent);
                    }
                    return true;
                } else {
                    // If no app handles the intent, the store page for the package is tried, also
                    // only when something can resolve it.
                    if (pkg != null && pkg.length() > 0) {
                        uri = Uri.parse("market://details?id=" + pkg);
                        intent = new Intent(action, uri);
                        if (intent.resolveActivity(c.getPackageManager()) != null) {
                            if (start) {
                                c.startActivity(intent);
                            }
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Starts the browser with the given URL to open the link to it.
     * The optimal application is retrieved.
     * @param context {@link Context}
     * @param url the URL which to be launched.
     * @param start Whether start the intent.
     * @return Whether it start the intent successful.
     */
    private static boolean launchUrl(Context context, String url, boolean start) {
        try {
            Uri uri = Uri.parse(url);
            if ("intent".equals(uri.getScheme())) {
                return launchIntentUri(context, uri, true);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Resolving first avoids ActivityNotFoundException. With start false this is only a
            // probe.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                if (start) {
                    context.startActivity(intent);
                }
                return true;
            } else {
                CommonUtils.logWarning("Can't launch this URL: " + uri.toString());
                return false;
            }
        } catch (Throwable e) {
            CommonUtils.logWarning(e.getMessage());
            return false;
        }
    }

    /**
     * Retrieves whether the media file is cached.
     * @param url The URL of the VAST
     * @param key The Key of the file
     * @return Whether the media file is cached.
     */
    public static boolean isCached(String url, String key) {
        if (diskCache == null) {
            return false;
        }
        try {
            // Any lookup exception is treated as not cached.
            return diskCache.get(cacheKey(url, key)) != null;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Normalizes a URL.
     * @param url URL
     * @return Normalized URL
     */
    private static String normalizeUrl(String url) {
        if (!ProgressParser.isEmpty(url)) {
            if (url.indexOf("//play.google.com/store/apps/details?") != -1) {
                // Is it a Google Play link?
                Uri u = Uri.parse(url);
                return "market://details?" + u.getEncodedQuery();
            } else if (url.indexOf("//store.line.me/stickershop/product/") != -1) {
                // Is it LINE stickers?
                int start = url.indexOf("//store.line.me/stickershop/product/")
                        + "//store.line.me/stickershop/product/".length();
                String[] cols = url.substring(start).split("/", 2);
                return "line://shop/detail/" + cols[0];
            } else if (url.indexOf("//store.line.me/themeshop/product/") != -1) {
                // Is it LINE theme?
                int start = url.indexOf("//store.line.me/themeshop/product/")
                        + "//store.line.me/themeshop/product/".length();
                String[] cols = url.substring(start).split("/", 2);
                return "line://shop/theme/detail?id=" + cols[0];
            } else {
                // removes the scheme.
                Pattern p = Pattern
                        .compile("(https://|http://)\\w+://.*");
                Matcher m = p.matcher(url);
                if (m.find()) {
                    url = url.replace(m.group(1), "");
                }
            }
        }
        return url;
    }

    /**
     * Creates the key for a cache.
     * @param url URL
     * @param key Key
     * @return Key for a cache
     */
    private static String cacheKey(String url, String key) {
        // The key is "<key>-<SHA-1 hex of url>_<ext>". The extension is added only when the last
        // dot is within the final 5 characters (4 or fewer characters after it). For example, key
        // "v" and a URL ending ".mp4" give "v-<hash>_mp4".
        String _namespace = "";
        if (key != null && key.length() > 0) {
            _namespace = key + "-";
        }
        String _suffix = "";
        if (url != null && url.length() > 0) {
            int lastDotPos = url.lastIndexOf(".");
            if (lastDotPos != -1 && url.length() - lastDotPos <= 5) {
                _suffix = "_" + url.substring(lastDotPos + 1);
            }
        }
        return _namespace + HashUtil.sha1Hex(url) + _suffix;
    }

    /**
     * Resolves the type of an actual URL link for the given URL.
     * @param context {@link Context}
     * @param url URL
     * @return URL info
     */
    private static HashMap<String, String> resolveLink(Context context, String url) {
        HashMap<String, String> ret = new HashMap<String, String>();
        // An empty URL resolves to null.
        if (ProgressParser.isEmpty(url)) {
            return null;
        }

        String scheme = Uri.parse(url).getScheme();
        // App schemes resolve only when some installed activity can handle them. Otherwise the
        // result is null.
        if ("android-app".equals(scheme)) {
            if (launchUrl(context, url, false)) {
                ret.put("type", LinkOpenMode.INTENT.name());
                ret.put("url", url);
                putButtonLabels(ret);
                return ret;
            }

        } else if ("market".equals(scheme)) {
            if (launchUrl(context, url, false)) {
                ret.put("type", LinkOpenMode.INTENT.name());
                ret.put("url", url);
                putButtonLabels(ret);
                return ret;
            }
        } else if ("line".equals(scheme)) {
            if (launchUrl(context, url, false)) {
                ret.put("type", LinkOpenMode.INTENT.name());
                ret.put("url", url);
                putButtonLabels(ret);
                return ret;
            }
        } else if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) {
            // Web and file URLs are always WEBVIEW, without any resolve check, and get empty
            // labels.
            ret.put("type", LinkOpenMode.WEBVIEW.name());
            ret.put("url", url);
            ret.put("button_wait", "");
            ret.put("button_auto", "");
            return ret;
        }
        return null;
    }

    /**
     * puts button labels.
     * @param ret HashMap
     */
    private static void putButtonLabels(HashMap<String, String> ret) {
        // Only the "ja" and "ja_JP" locales match. Other Japanese variants get the English labels.
        if (Locale.getDefault().equals(Locale.JAPANESE) || Locale.getDefault().equals(
                Locale.JAPAN)) {
            ret.put("button_wait", "入手");
            ret.put("button_auto", "広告の後に移動します");
        } else { // button label to be displayed in English or others
            ret.put("button_wait", "GET");
            ret.put("button_auto", "GET");
        }
    }

    /**
     * Starts the browser with the given URL to open the link to it.
     * The optimal application is retrieved.
     * @param context {@link Context}
     * @param url URL, which to be opened, of a link
     * @param isResolve Whether the URL is resolved
     * @return True if the URL is opened successfully.
     */
    public static boolean openUrl(Context context, String url, boolean isResolve) {
        if (!ProgressParser.isEmpty(url)) {
            if (isResolve) {
                HashMap<String, String> linkInfo = resolveLink(context, url);
                if (linkInfo != null) {
                    LinkOpenMode mode = parseActionType(linkInfo);
                    // A WEBVIEW link returns false without launching anything.
                    if (mode == LinkOpenMode.WEBVIEW) {
                        // Open by WebView.
                        return false;

                    }
                }
            }
            // Other URLs are normalized first, so store web links are opened through the store
            // schemes.
            url = normalizeUrl(url);
            return launchUrl(context, url, true);
        } else {
            CommonUtils.logWarning("Given URL is null or empty");
            return false;
        }
    }

    /**
     * Retrieves the cache path of the data located in the given URL.
     * @param url The URL of VAST
     * @param namespace The Namespace of VAST
     * @return The cache path
     */
    public static String getCachePath(String url, String namespace) {
        if (diskCache == null) {
            return null;
        }
        String key = cacheKey(url, namespace);

        String _file = "";
        String _suffix = "";
        String _dir = "";
        if (key != null && key.length() > 0) {

            // This mirrors cacheKey: the part before the first '-' becomes a subdirectory, and the
            // part after the last '_' becomes the extension.
            int _namespaceE = key.indexOf("-");
            if (_namespaceE != -1) {
                _dir = key.substring(0, _namespaceE) + File.separator;
                _file = key.substring(_namespaceE + 1);
            } else {
                _file = key;
            }

            int _suffixS = key.lastIndexOf("_");
            if (_suffixS != -1) {
                _suffix = "." + key.substring(_suffixS + 1, key.length());
                _file = _file.substring(0, _file.length() - _suffix.length());
            }
        }
        // e.g. "v-abc_mp4" maps to "<cache dir>/v/abc.0.mp4".
        return diskCache.getDirectory() + File.separator +
                _dir + _file + ".0" + _suffix;
    }
}
