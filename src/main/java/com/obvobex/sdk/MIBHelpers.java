/*
 * Static utilities shared by the SDK: date arithmetic and formatting, package and device
 * information, recursive file deletion, version comparison, hashing and encoding, and a few values
 * kept in SharedSecureSettings. Device information is collected once into a Hashtable and cached,
 * and its JSON form is built from that table and cached separately, so both reflect the context
 * passed on the first call. isAppUpdated also caches its answer for the life of the process, and
 * it both reads and overwrites the stored update time. Several methods report failures by logging
 * and returning a fallback value instead of throwing.
 */
package com.obvobex.sdk;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBHelpers {
  /**
   * Filled by the first getDeviceInfo call and returned as is afterwards; nothing here clears it.
   */
  private static Hashtable<String, String> deviceInfo = null;
  /**
   * Built once by getDeviceInfoJson from the deviceInfo table and then reused.
   */
  private static JSONObject deviceInfoJson = null;
  /**
   * Boxed so that null can mean "not computed yet in this process".
   */
  private static Boolean appUpdated;

  static boolean isNullOrEmpty(String s) {
    if (s == null || "".equals(s)) {
      return true;
    }
    return false;
  }

  /**
   * A negative ms moves the date back; date must not be null because getTime is called on it.
   */
  public static Date addMillisecondsToDate(Date date, int ms) {
    MIBLog.logEnter("MIBBhelpers");
    MIBLog.logVerbose("MIBBhelpers", "call method addMillisecondsToDate: date=" + date + ", ms=" + ms);
    return new Date(date.getTime() + ms);
  }

  public static Date addMinutesToDate(Date date, int minutes) {
    MIBLog.logEnter("MIBBhelpers");
    MIBLog.logVerbose("MIBBhelpers", "call method addMinutesToDate: date=" + date + ", min=" + minutes);
    // The offset is computed in int arithmetic, e.g. -1440 minutes gives -1440 × 60 × 1000 =
    // -86,400,000 ms, so the product has to fit in an int.
    return new Date(date.getTime() + (minutes * 60 * 1000));
  }

  /**
   * Returns the icon resource declared for the application, or -1 when the package manager lookup
   * throws.
   */
  static int getAppIconResourceId(Context context) {
    String packageName = context.getApplicationContext().getPackageName();
    PackageManager packageManager = context.getPackageManager();

    ApplicationInfo appInfo;
    try {
      appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
    } catch( Exception e ){
      MIBLog.logError("MIBBhelpers", "getAppIconResourceId: cannot get application info", e);
      return -1;
    }

    return appInfo.icon;
  }

  static String getDataDirPath(Context context) {
    MIBLog.logEnter("MIBBhelpers");
    File cacheDir = context.getCacheDir();
    // The data directory is taken as the parent of the cache directory rather than asked for
    // directly.
    return new File(cacheDir.getParent()).getPath();
  }

  public static String convertDateToUTCString(Date date, String dateFormat) {
    MIBLog.logEnter("MIBBhelpers");
    MIBLog.logVerbose("MIBBhelpers", "call method convertDateToUTCString: date=" + date + ((dateFormat == null) ? "" : ", " + dateFormat));

    // A null dateFormat selects this default, which writes a literal Z suffix after the UTC time.
    String format = (dateFormat == null) ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : dateFormat;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return simpleDateFormat.format(date);
  }

  public static Date convertUTCDateStringToDate(String date, String dateFormat) throws ParseException {
    MIBLog.logEnter("MIBBhelpers");
    MIBLog.logVerbose("MIBBhelpers", "call method convertUTCDateStringToDate: date=" + date + ((dateFormat == null) ? "" : ", " + dateFormat));

    // The parse default differs from the format default: a fractional-seconds field after a dot
    // and no Z; input that does not match throws ParseException.
    String format = (dateFormat == null) ? "yyyy-MM-dd'T'HH:mm:ss.S" : dateFormat;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return simpleDateFormat.parse(date);
  }

  /**
   * Builds the table only on the first call; later calls return the same table whatever context
   * they pass. If the package lookup fails, the version fields are skipped and the rest is still
   * filled.
   */
  static Hashtable<String, String> getDeviceInfo(Context context) {
    MIBLog.logEnter("MIBBhelpers");
    if (deviceInfo != null) {
      return deviceInfo;
    }

    String packageName = context.getApplicationContext().getPackageName();

    // App infos
    deviceInfo = new Hashtable<>();
    deviceInfo.put("MIB_SDK_VERSION", "4.6.8");
    deviceInfo.put("MIB_SDK_IS_DEBUG", "no");
    deviceInfo.put("APP_PKG_NAME", packageName);

    PackageInfo pInfo;
    try {
      pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      // Hashtable rejects null values, so versionName is only added when present.
      if (pInfo.versionName != null) {
        deviceInfo.put("APP_VERSION", pInfo.versionName);
      }
      deviceInfo.put("APP_VERSION_CODE", String.valueOf(pInfo.versionCode));
    } catch (PackageManager.NameNotFoundException e) {
      MIBLog.logError("MIBBhelpers", "Cannot get package info", e);
    }

    // Get general info about the hardware
    deviceInfo.put("OS_VERSION", System.getProperty("os.version"));
    deviceInfo.put("VERSION_INCREMENTIAL", android.os.Build.VERSION.INCREMENTAL);
    deviceInfo.put("OS_API_LEVEL", String.valueOf(android.os.Build.VERSION.SDK_INT));
    deviceInfo.put("DEVICE", android.os.Build.DEVICE);
    deviceInfo.put("MODEL", android.os.Build.MODEL);
    deviceInfo.put("PRODUCT", android.os.Build.PRODUCT);
    deviceInfo.put("ANDROID_VERSION", Build.VERSION.RELEASE);
    deviceInfo.put("BRAND", Build.BRAND);
    deviceInfo.put("DISPLAY", Build.DISPLAY);
    deviceInfo.put("HARDWARE", Build.HARDWARE);
    deviceInfo.put("BUILD ID", Build.ID);
    deviceInfo.put("MANUFACTURER", Build.MANUFACTURER);
    // The ANDROID_ID entry comes from MIBManager's per-app device identifier, so the MIBManager
    // singleton must be usable at this point.
    deviceInfo.put("ANDROID_ID", MIBManager.getInstance().getUniqueAppOnDeviceId(context));

    return deviceInfo;
  }

  /**
   * Unlike convertDateToUTCString, no time zone is set, so this formats in the device's default
   * zone.
   */
  public static String dateAsString(Date date, String dateFormat) {
    MIBLog.logEnter("MIBBhelpers");
    MIBLog.logVerbose("MIBBhelpers", "call method dateAsString: date=" + date + ((dateFormat == null) ? "" : ", " + dateFormat));

    String format = (dateFormat == null) ? "yyyy-MM-dd HH:mm:ss.SSSS" : dateFormat;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
    return simpleDateFormat.format(date);
  }

  /**
   * Cached independently of deviceInfo; a key that JSONObject refuses is logged and skipped rather
   * than aborting the build.
   */
  static JSONObject getDeviceInfoJson(Context context) {
    MIBLog.logEnter("MIBBhelpers");
    if (deviceInfoJson != null) {
      return deviceInfoJson;
    }

    deviceInfoJson = new JSONObject();

    Hashtable<String, String> hashtable = MIBHelpers.getDeviceInfo(context);
    for (String key : hashtable.keySet()) {
      try {
        deviceInfoJson.put(key, hashtable.get(key));
      } catch (JSONException e) {
        MIBLog.logError("MIBBhelpers", "getDeviceInfoJson / cannot add value", e);
      }
    }

    return deviceInfoJson;
  }

  /**
   * Answers on the first running process found at foreground importance: true only if that
   * process's name equals this package name, false if none is at that importance.
   */
  static boolean isAppInForeground(Context context) {
    String packageName = context.getPackageName();
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
      if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return packageName.equals(processInfo.processName);
      }
    }
    return false;
  }

  // True if the keyguard is shown or the device is not interactive
  static boolean isDeviceLockedOrIdle(Context context) {
    MIBLog.logEnter("MIBBhelpers");


    // The keyguard is checked first; interactivity is only queried when no keyguard restriction is
    // active.
    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    if (keyguardManager.inKeyguardRestrictedInputMode())
      return true;

    return !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
  }

  static void logDeviceInfo(Context context) {
    MIBLog.logEnter("MIBBhelpers");
    Hashtable<String, String> hashtable = MIBHelpers.getDeviceInfo(context);
    for (String key : hashtable.keySet()) {
      MIBLog.logInfo("DEVICE_INFO", (key + ": " + hashtable.get(key)));
    }
  }

  /**
   * Hashes the bytes of s in the platform default charset and appends Integer.toHexString of each
   * byte masked with 0xFF, so byte -1 becomes ff rather than ffffffff.
   */
  public static String md5(final String s) throws NoSuchAlgorithmException {
    MIBLog.logEnter("MIBBhelpers");
    MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update(s.getBytes());
    byte messageDigest[] = digest.digest();

    // Create Hex String
    StringBuffer hexString = new StringBuffer();
    for (byte aMessageDigest : messageDigest)
      hexString.append(Integer.toHexString(0xFF & aMessageDigest));
    return hexString.toString();
  }

  /**
   * Does not return normally: the process exits once the restart has been scheduled.
   */
  public static void relaunchApp(Context context, Class<?> activityClass) {
    MIBLog.logEnter("MIBBhelpers");
    MIBLog.logInfo("MIBBhelpers", "Call method relaunchApp: activityClass=" + activityClass.getName());

    MIBLog.logInfo("MIBBhelpers", "Relaunch the app");
    Intent mStartActivity = new Intent(context, activityClass);
    int mPendingIntentId = 666000;
    // FLAG_CANCEL_CURRENT replaces any pending intent already held under the same request code.
    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The alarm fires 100 ms from now, after the process below has exited, and starts
    // activityClass in a new process.
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
    // The service is torn down before System.exit, and the alarm must already be set, or nothing
    // would start the app again.
    MIBManager.destroyService(null);
    System.exit(0);
  }

  public static Date stringAsDate(String date, String dateFormat) throws ParseException {
    MIBLog.logEnter("MIBBhelpers");
    MIBLog.logVerbose("MIBBhelpers", "call method dateAsString: date=" + date + ((dateFormat == null) ? "" : ", " + dateFormat));

    // Parses in the device's default time zone with a seconds-precision default pattern.
    String format = (dateFormat == null) ? "yyyy-MM-dd HH:mm:ss" : dateFormat;
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
    return simpleDateFormat.parse(date);
  }


  // Get an identifier for a drawable
  static int getDrawableResourceId(Context context, String name){
    String packageName = context.getApplicationContext().getPackageName();
    try{
      // getIdentifier returns 0 when no drawable has that name, so -1 only signals an exception.
      return context.getResources().getIdentifier(name, "drawable", packageName);
    } catch ( Exception e ){
      MIBLog.logError("MIBBhelpers", "Cannot find drawable named '" + name + "'.");
      return -1;
    }
  }

  static String[] splitVersion(String v1) {
    // split takes a regex, so the dot sits in a character class to match literally; e.g. 4.6.8
    // gives [4, 6, 8].
    return v1.split("[.]");
  }

  /**
   * @return 0 if versions are equivalent, 1 if v1 is strictly higher, -1 otherwise
   */
  static int compareVersions(String v1, String v2) {
    if (v1.equals(v2)) {
      return 0;
    }

    String[] seps1 = splitVersion(v1);
    String[] seps2 = splitVersion(v2);

    for (int i = 0; i < 3; i++) {
      if (Integer.parseInt(seps1[i]) > Integer.parseInt(seps2[i])) {
        return 1;
      } else if (Integer.parseInt(seps1[i]) < Integer.parseInt(seps2[i])) {
        return -1;
      }
    }

    return 0;
  }

  /**
   * Delete a file recursively, if file is a dir all children will be deleted too
   * if one file in the tree fails, return false
   */
  static boolean deleteFile(String path, String file) {
    MIBLog.logEnter("MIBBhelpers");
    MIBLog.logDebug("MIBBhelpers", "Delete: " + file);
    File f = resolveFile(path, file);
    return deleteRecursively(f);
  }

  static File resolveFile(String path, String file) {
    MIBLog.logEnter("MIBBhelpers");
    // The parts are joined with a slash, so file may itself be a relative path below path.
    return new File(path + "/" + file);
  }

  /**
   * Deletes depth first, children before the directory itself; a null file counts as success.
   */
  private static boolean deleteRecursively(File file) {
    MIBLog.logEnter("MIBBhelpers");
    if (file == null) {
      return true;
    }
    boolean result = true;
    if (file.isDirectory()) {
      for (String dirContent : file.list()) {
        // The recursive call comes before && result, so a failed child does not stop its siblings
        // from being deleted.
        result = deleteRecursively(new File(file, dirContent)) && result;
      }
    }

    // Same ordering: the entry's own delete always runs, and the result is false if it or anything
    // below it failed.
    return file.delete() && result;
  }

  static void storeSdkVersion() {
    try {
      // Writes the same version string that getDeviceInfo reports as MIB_SDK_VERSION;
      // getStoredSdkVersion reads it back.
      SharedSecureSettings.putString("MIBSdkVersion", "4.6.8");
    } catch (MIBException e) {
      MIBLog.logError("MIBBhelpers", "Failed to update mib sdk version in shared settings", e);
    }
  }

  /**
   * @return The UTF-8 bytes of the string encoded as base64
   */
  static String encodeBase64(String binString) {
    byte[] widevineJsonBytes = null;
    try {
      widevineJsonBytes = binString.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      MIBLog.logError("MIBBhelpers", "Cannot convert '" + binString + "' in base64");
    }
    // NO_WRAP: the result goes into a header value, which must not contain line breaks.
    return Base64.encodeToString(widevineJsonBytes, Base64.NO_WRAP);
  }

  static String getStoredSdkVersion() {
    try {
      String oldVersion = SharedSecureSettings.getString("MIBSdkVersion");

      // An empty stored value is reported the same as a missing one, and a settings read failure
      // also yields null.
      if (isNullOrEmpty(oldVersion))
        return null;

      return oldVersion;
    } catch (MIBException e) {
      MIBLog.logError("MIBBhelpers", "Cannot get mib sdk version in shared settings", e);
    }

    return null;
  }

  /**
   * Only the first call per process compares anything; later calls return the cached answer even
   * though the stored time has already moved on.
   */
  static boolean isAppUpdated(Context context) {
    if (appUpdated != null) {
      return appUpdated;
    }
    
    try {
      String packageName = context.getApplicationContext().getPackageName();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

      String key = "LAST_UPDATE_TIME";
      String lastUpdateTimeStr = SharedSecureSettings.getString(key);
      long firstInstallTime = packageInfo.firstInstallTime;
      // With no stored value the install time stands in, so the first run reports true only if the
      // package was updated after install.
      long lastUpdateTime = lastUpdateTimeStr == null ? firstInstallTime : Long.parseLong(lastUpdateTimeStr);
      // The current update time is saved before the comparison result is cached, making it the
      // baseline for the next process.
      SharedSecureSettings.putString(key, Long.toString(packageInfo.lastUpdateTime));
      appUpdated = lastUpdateTime != packageInfo.lastUpdateTime;
    } catch (MIBException e) {
      MIBLog.logError("MIBBhelpers", "Cannot update " + "LAST_UPDATE_TIME" + " key in shared settings", e);
      // A settings failure or missing package info is treated as an update.
      appUpdated = true;
    } catch (PackageManager.NameNotFoundException e) {
      MIBLog.logError("MIBBhelpers", "Cannot read package info");
      appUpdated = true;
    }

    return appUpdated;
  }
}
