/*
 * Lets the app's own update web page download, verify and launch installation of a newer APK
 * through a JavaScript bridge. install checks the calling page and arguments, flips the shared
 * running, status and percent state under lock, then runs download on a single background thread.
 * download streams to a .part file while hashing, checks size, SHA-256, package name and version
 * code, renames the file and posts tryInstall to the main thread. tryInstall either opens the
 * unknown-sources settings, leaving status at need_permission so onResume or resumeInstall can
 * retry, or opens the system installer. Every change reaches the page as a JSON event through
 * emit.
 */
package net.jaldatra.martadmin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class ApkUpdater {
  private static final String HOST = "shop.example";
  private static final String PATH = "/martadmin/download.php";
  private final MainActivity activity;
  /**
   * One worker thread runs downloads in order; the running flag also rejects a second install
   * while one is in flight.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Guards running together with status and percent so the check-and-set in install is atomic; the
   * fields are volatile so getState can read them without the lock.
   */
  private final Object lock = new Object();
  private volatile boolean running;
  private volatile boolean destroyed;
  private volatile String status = "idle";
  private volatile int percent;
  /**
   * Set only after every check in download passes; resumeInstall and onResume install only this
   * file.
   */
  private volatile File verifiedApk;

  ApkUpdater(MainActivity activity) {
    this.activity = activity;
    // Deletes files left from an earlier process, since verifiedApk starts null and could not
    // vouch for them.
    cleanupOldFiles();
  }

  @JavascriptInterface
  public String getState() {
    JSONObject o = new JSONObject();
    try { o.put("status", status); o.put("percent", percent); } catch (JSONException ignored) {}
    return o.toString();
  }

  @JavascriptInterface
  public String getAppInfo() {
    JSONObject o = new JSONObject();
    // Defaults go in first so the result carries every key even if the package lookup below fails.
    try { o.put("versionName", JSONObject.NULL); } catch (JSONException ignored) {}
    try { o.put("versionCode", 0); } catch (JSONException ignored) {}
    try { o.put("buildTime", activity.getString(R.string.hkm_build_time)); } catch (Exception ignored) {}
    try { o.put("installedAt", JSONObject.NULL); } catch (JSONException ignored) {}
    try {
      PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      o.put("versionName", p.versionName == null ? JSONObject.NULL : p.versionName);
      o.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode);
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
      // Fixed zone and US locale give the same text whatever the device settings are.
      fmt.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
      o.put("installedAt", fmt.format(new Date(p.lastUpdateTime)));
    } catch (Exception ignored) { }
    return o.toString();
  }

  @JavascriptInterface
  public void install(String url, String sha256, long size, int code) {
    if (!trustedPage()) { emitError("FORBIDDEN", "허용되지 않은 페이지에서 요청했습니다."); return; }
    // The hash must be exactly 64 hex digits in either case; a positive size also keeps the
    // percent division in download from dividing by zero.
    if (!trustedUrl(url) || sha256 == null || !sha256.matches("(?i)[0-9a-f]{64}") || size <= 0 || code <= 0) {
      emitError("INVALID_ARGUMENT", "업데이트 정보가 올바르지 않습니다."); return;
    }
    synchronized (lock) {
      // A repeat call while a download runs only re-sends the current state.
      if (running) { emitState(); return; }
      running = true; status = "downloading"; percent = 0;
    }
    emitState();
    // Lowercased to match the output of hex().
    executor.execute(() -> download(url, sha256.toLowerCase(), size, code));
  }

  @JavascriptInterface
  public void resumeInstall() {
    if (!trustedPage()) { emitError("FORBIDDEN", "허용되지 않은 페이지에서 요청했습니다."); return; }
    File apk = verifiedApk;
    if (apk == null || !apk.isFile()) { emitError("NO_VERIFIED_APK", "검증된 업데이트 파일이 없습니다."); return; }
    // The installer and settings screens are started on the main thread.
    main.post(() -> tryInstall(apk));
  }

  void onResume() {
    File apk = verifiedApk;
    if ("need_permission".equals(status) && apk != null && apk.isFile() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls())) {
      main.post(() -> tryInstall(apk));
    }
  }

  /**
   * shutdownNow interrupts a running download; destroyed stops later events and installs.
   */
  void destroy() { destroyed = true; executor.shutdownNow(); }

  // Only an HTTPS page on the update host may drive the updater; the URL is read on the main thread.
  private boolean trustedPage() {
    try {
      String url;
      // JavaScript bridge calls arrive off the main thread, so getUrl is posted to the main thread
      // and awaited for up to two seconds; a failed post or a timeout counts as untrusted.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        WebView w = webView();
        url = w == null ? null : w.getUrl();
      } else {
        FutureTask<String> task = new FutureTask<>(() -> {
          WebView w = webView();
          return w == null ? null : w.getUrl();
        });
        if (!main.post(task)) return false;
        url = task.get(2, TimeUnit.SECONDS);
      }
      if (url == null) return false;
      URI u = new URI(url);
      return "https".equalsIgnoreCase(u.getScheme()) && HOST.equalsIgnoreCase(u.getHost());
    } catch (Exception e) { return false; }
  }

  private boolean trustedUrl(String url) {
    try {
      URI u = new URI(url);
      return "https".equalsIgnoreCase(u.getScheme()) && HOST.equalsIgnoreCase(u.getHost()) &&
        PATH.equals(u.getPath());
    } catch (Exception e) { return false; }
  }

  private WebView webView() {
    return activity.getBridge() == null ? null : activity.getBridge().getWebView();
  }

  // Downloads to a temp file, checks size, SHA-256, package name and version code, then hands off to the installer.
  private void download(String url, String expected, long expectedSize, int expectedCode) {
    File dir = new File(activity.getCacheDir(), "updates");
    File temp = new File(dir, "martadmin.apk.part");
    File apk = new File(dir, "martadmin.apk");
    HttpURLConnection c = null;
    try {
      if (!dir.exists() && !dir.mkdirs()) throw new Exception("업데이트 저장 공간을 만들 수 없습니다.");
      c = (HttpURLConnection) new URL(url).openConnection();
      // With redirects off the download cannot leave the checked host; a 3xx reply fails the 200
      // check below.
      c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000);
      c.setRequestMethod("GET");
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("업데이트 서버 응답이 올바르지 않습니다.");
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      long total = 0; int last = -1;
      // Opening with append false truncates any earlier partial file.
      try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(temp, false)) {
        byte[] buffer = new byte[32 * 1024];
        for (int n; (n = in.read(buffer)) != -1;) {
          total += n;
          // Aborts as soon as the stream passes the announced size, bounding disk use.
          if (total > expectedSize) throw new Exception("APK 파일 크기가 서버 정보와 다릅니다.");
          out.write(buffer, 0, n); md.update(buffer, 0, n);
          // Capped at 99 until verification ends. For a size of 2,000,000, at 1,000,000 bytes p is
          // 50; an event goes out only when the whole percent changes.
          int p = (int) Math.min(99, total * 100 / expectedSize);
          if (p != last) { last = p; emitProgress(p); }
        }
        // Flushes to disk before the file is checked and renamed.
        out.getFD().sync();
      }
      // A stream shorter than announced also fails here.
      if (total != expectedSize || !hex(md.digest()).equals(expected)) throw new Exception("APK 크기 또는 SHA-256 검증에 실패했습니다.");
      PackageManager pm = activity.getPackageManager();
      PackageInfo archive = pm.getPackageArchiveInfo(temp.getAbsolutePath(), 0);
      PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), 0);
      long installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
      long archiveCode = archive == null ? -1 : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode);
      // The archive must be this same package, newer than the installed build and exactly the
      // advertised code.
      if (archive == null || !activity.getPackageName().equals(archive.packageName) || archiveCode <= installedCode || archiveCode != expectedCode)
        throw new Exception("APK 패키지 또는 버전이 설치된 앱과 일치하지 않습니다.");
      if (apk.exists() && !apk.delete()) throw new Exception("기존 업데이트 파일을 정리하지 못했습니다.");
      // The final name only ever holds a file that passed every check.
      if (!temp.renameTo(apk)) throw new Exception("검증된 APK 파일을 저장하지 못했습니다.");
      verifiedApk = apk; emit(typeEvent("downloaded")); emitProgress(100);
      synchronized (lock) { running = false; status = "downloaded"; percent = 100; }
      main.post(() -> tryInstall(apk));
    } catch (Exception e) {
      // Any failure removes the partial file and resets state to idle.
      temp.delete();
      synchronized (lock) { running = false; status = "idle"; percent = 0; }
      emitError("DOWNLOAD_FAILED", "업데이트 다운로드 또는 검증에 실패했습니다.");
    } finally { if (c != null) c.disconnect(); }
  }

  private void tryInstall(File apk) {
    // The file may have been removed since the install was posted.
    if (destroyed || !apk.isFile()) return;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          !activity.getPackageManager().canRequestPackageInstalls()) {
        // Left at need_permission so onResume retries once the user returns from settings.
        status = "need_permission";
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i); emit(typeEvent("need_permission")); return;
      }
      // The authority must match the app's FileProvider; the read grant lets the installer open
      // the content URI.
      Uri uri = FileProvider.getUriForFile(activity,
        activity.getPackageName() + ".fileprovider", apk);
      Intent install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(uri, "application/vnd.android.package-archive");
      install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      status = "downloaded";
      activity.startActivity(install); emit(typeEvent("installing"));
    } catch (Exception e) { emitError("INSTALL_FAILED", "설치 화면을 열지 못했습니다."); }
  }

  private void cleanupOldFiles() {
    File dir = new File(activity.getCacheDir(), "updates");
    File temp = new File(dir, "martadmin.apk.part"); if (temp.exists()) temp.delete();
    File apk = new File(dir, "martadmin.apk"); if (apk.exists()) apk.delete();
  }

  /**
   * percent is written outside the lock; status flips to downloaded only at 100.
   */
  private void emitProgress(int p) { percent = p; synchronized (lock) { status = p == 100 ? "downloaded" : "downloading"; } try { emit(new JSONObject().put("type", "progress").put("percent", p)); } catch (JSONException ignored) {} }
  private void emitState() { try { emit(new JSONObject().put("type", "progress").put("percent", percent).put("status", status)); } catch (JSONException ignored) {} }
  private static JSONObject typeEvent(String t) { JSONObject o = new JSONObject(); try { o.put("type", t); } catch (JSONException ignored) {} return o; }
  private void emitError(String code, String message) {
    // Leaves a running download's state alone and keeps need_permission so a later onResume can
    // still retry.
    synchronized (lock) { if (!running && !"need_permission".equals(status)) status = "idle"; }
    try { emit(new JSONObject().put("type", "error").put("code", code).put("message", message)); } catch (JSONException ignored) {}
  }
  private void emit(JSONObject event) {
    // Checked again on the main thread because the activity may finish between posting and
    // running.
    if (destroyed || activity.isFinishing() || activity.isDestroyed()) return;
    main.post(() -> {
      WebView w = webView();
      if (destroyed || w == null || activity.isFinishing()) return;
      // The page handler is optional; the guard avoids a script error when it is missing.
      w.evaluateJavascript("window.__hkmUpdateEvent && window.__hkmUpdateEvent(" + event.toString() + ")", null);
    });
  }
  /**
   * Masking with 0xff avoids sign extension, so 32 digest bytes give 64 lowercase hex digits.
   */
  private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.US, "%02x", x & 0xff)); return s.toString(); }
}
