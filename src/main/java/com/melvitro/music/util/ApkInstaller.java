package com.melvitro.music.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** 更新包：下载、把网盘上的 zip 还原成 APK、交给系统安装器。 */
public final class ApkInstaller {
    public interface Progress { void onProgress(long done, long total); }

    public static class Out {
        public boolean ok;
        public File apk;
        public String msg = "";
    }

    private ApkInstaller() {}

    /** 更新包目录（下方的 Files 只对外提供这里的文件） */
    public static File dir(Context c) {
        File d = c.getExternalFilesDir("update");
        if (d == null) d = new File(c.getFilesDir(), "update");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 下载到 dst，失败返回 null；total 未知时为 -1 */
    public static File download(String url, File dst, Progress p) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0.0.0");
            if (c.getResponseCode() / 100 != 2) return null;
            long total = c.getContentLengthLong(), done = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (p != null) p.onProgress(done, total);
                }
            }
            return done > 0 ? dst : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** zip 里带 .apk 就解出来；本身就是 APK（含 AndroidManifest.xml）则直接改名。 */
    public static Out convert(File raw, File apkDst) {
        Out o = new Out();
        try (ZipFile z = new ZipFile(raw)) {
            if (z.getEntry("AndroidManifest.xml") != null) {
                z.close();
                if (!raw.equals(apkDst) && !raw.renameTo(apkDst)) { o.msg = "无法保存安装包"; return o; }
                o.ok = true; o.apk = apkDst;
                return o;
            }
            java.util.Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                if (e.isDirectory() || !e.getName().toLowerCase().endsWith(".apk")) continue;
                try (InputStream in = z.getInputStream(e); OutputStream out = new FileOutputStream(apkDst)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                o.ok = true; o.apk = apkDst;
                return o;
            }
            o.msg = "更新包里没有找到 APK";
        } catch (Exception e) {
            o.msg = "更新包已损坏或不是 zip，请重新下载";
        }
        return o;
    }

    /** 打开系统安装器；成功启动返回 true */
    public static boolean install(Context c, File apk) {
        try {
            Uri uri = Uri.parse("content://" + c.getPackageName() + ".update/" + Uri.encode(apk.getName()));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 只读地把更新目录里的 APK 交给安装器（content://<包名>.update/<文件名>） */
    public static class Files extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = new File(dir(getContext()), new File(uri.getLastPathSegment()).getName());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
