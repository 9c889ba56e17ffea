package com.torvivel.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.torvivel.payment.dialog.MessageDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * KBZ Payment Java SDK
 */
public class KBZPay {

    public static final String EXTRA_APPID = "EXTRA_APPID";

    public static final String EXTRA_MERCH_CODE = "EXTRA_MERCH_CODE";

    public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";

    public static final String EXTRA_RESULT = "EXTRA_RESULT";

    public static final String EXTRA_FAIL_MSG = "EXTRA_FAIL_MSG";

    public static final int COMPLETED = 0x001;

    public static final int FAIL = 0x002;

    public static final int CANCEL = 0x003;

    private KBZPay() {
    }

    /**
     * Query for the application environment.
     * Use the UAT App in preference when both are installed.
     *
     * @param context Context.
     * @return The environment of KBZPay application.
     */
    private static AppEnv resolveAppEnv(Context context) {
        // The order of checks makes the UAT app win when both apps are installed.
        if (isPackageInstalled(context, "com.torvivel.kpaycustomer.uat")) {
            return AppEnv.Uat;
        } else if (isPackageInstalled(context, "com.torvivel.kpaycustomer")) {
            return AppEnv.Prod;
        } else {
            return AppEnv.NotInstall;
        }
    }

    private static void showDownloadDialog(final Activity activity, final boolean isAppUninstall) {
        // Posted to the UI thread so callers may start payment from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources resources = activity.getResources();
                int styleId = resources.getIdentifier("common_dialog", "style", activity.getPackageName());
                // The dialog style and message are looked up by name in the host app's resources;
                // they must exist there or getString throws.
                int messageId = isAppUninstall ? resources.getIdentifier("app_not_find", "string", activity.getPackageName()) :
                        resources.getIdentifier("app_level_low", "string", activity.getPackageName());
                String content = resources.getString(messageId);
                MessageDialog messageDialog = new MessageDialog(activity, styleId, content, "Download");
                messageDialog.setListener(new MessageDialog.OnConfirmListener() {

                    @Override
                    public void onConfirm(Dialog dialog) {
                        Uri uri = Uri.parse("https://www.payapp.example/");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK lets the browser open in its own task.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(it);
                    }

                });
                messageDialog.show();
            }
        });

    }

    private static void putOrderExtras(Intent intent, String orderInfo) {
        // The sign parameter must not be first and must be present: -1 steps back over the '&'
        // before "sign=". With no "sign=" the index is -2 and substring throws. Example:
        // "a=1&sign=X" gives index 3, order info "a=1".
        int signIndex = orderInfo.indexOf("sign=") - 1;
        intent.putExtra("EXTRA_ORDER_INFO", orderInfo.substring(0, signIndex));
        // The tail keeps its leading '&', so the first split item is empty and matches neither
        // key.
        String info = orderInfo.substring(signIndex);
        // Only "sign" and "sign_type" are copied out; any other parameter after the sign is
        // dropped from both extras.
        for (String item : info.split("&")) {
            // Split at the first '=' only, so base64 padding in the value is kept; a key with no
            // '=' throws on keyValue[1].
            String[] keyValue = item.split("=", 2);
            if (TextUtils.equals(keyValue[0], "sign")) {
                intent.putExtra("EXTRA_SIGN", keyValue[1]);
            } else if (TextUtils.equals(keyValue[0], "sign_type")) {
                intent.putExtra("EXTRA_SIGN_TYPE", keyValue[1]);
            }
        }
    }

    /**
     * Check pre conditions for starting pay page or mandate page.
     *
     * @param activity Activity.
     * @param appEnv   Application Environment.
     * @return If false, check failed and the pay or mandate attempt will be aborted.
     */
    private static boolean checkAppReady(Activity activity, AppEnv appEnv) {
        // Each failed check shows its own download dialog before returning false, so callers just
        // return.
        boolean checkResult = true;
        if (appEnv == AppEnv.NotInstall) {
            checkResult = false;
            showDownloadDialog(activity, true);
        } else if (!hasMinVersion3(activity, appEnv)) {
            checkResult = false;
            showDownloadDialog(activity, false);
        }
        return checkResult;
    }

    /**
     * Has KPay Application installed with version greater than or equal to 2.x.x
     *
     * @param context  Context.
     * @param appEnv   Application Environment.
     * @return If has installed, return true, otherwise return false.
     */
    private static boolean hasMinVersion2(Context context, AppEnv appEnv) {
        try {
            String packageName = appEnv == AppEnv.Prod ? "com.torvivel.kpaycustomer"
                    : "com.torvivel.kpaycustomer.uat";
            // Anything other than Prod, including NotInstall, checks the UAT package.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            // Only the major part of versionName is compared, e.g. "2.10.1" gives 2. A non-numeric
            // major part or a missing package returns false.
            String[] arr = versionName.split("\\.");
            int num = Integer.valueOf(arr[0]);
            return num >= 2;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Return the signing certificates for the given package.
     *
     * @param context     Context.
     * @param packageName The name of the package to retrieve.
     * @return Signatures.
     */
    private static Signature[] getPackageSignatures(Context context, String packageName) {
        // Null means no signatures; the caller maps it to "UnknownSign".
        if (packageName == null || packageName.length() == 0) {
            return null;
        }
        PackageInfo packageInfo = null;
        PackageManager pm = context.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (packageInfo == null) {
            return null;
        }
        return packageInfo.signatures;
    }

    /**
     * Read the value on the third line of the first META-INF/CERT.SF entry of this application's APK.
     */
    private static String readApkDataKey(Context context) {
        // Returned unchanged when no matching entry exists, the entry size is unknown or zero, or
        // reading fails.
        String dataKey = "";
        ZipFile zipFile = null;
        try {
            String apkPath = context.getApplicationInfo().sourceDir;
            zipFile = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Only the first entry whose name starts with this prefix is read; the loop stops
                // there even if it is empty.
                if (entryName.startsWith("META-INF/CERT.SF")) {
                    long size = entry.getSize();
                    if (size > 0) {
                        // The reader is closed only on success; if reading throws, closing the zip
                        // file in finally releases the stream.
                        BufferedReader br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
                        // The first two lines are skipped; the value after the first ':' of the
                        // third line is kept. If the file has fewer than three lines, line is null
                        // and indexOf throws, which the IOException catch does not handle.
                        String line = br.readLine();
                        line = br.readLine();
                        line = br.readLine();
                        int index = line.indexOf(":");
                        dataKey = line.substring(index + 1).trim();
                        br.close();
                    }
                    break;
                }
            }
        } catch (IOException e) {
            Log.e("KBZPay", Log.getStackTraceString(e));
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e("KBZPay", Log.getStackTraceString(e));
                }
            }
        }
        return dataKey;
    }

    /**
     * Has KPay Application installed with version greater than or equal to 3.x.x
     *
     * @param context Context.
     * @param appEnv  Application Environment.
     * @return If has installed, return true, otherwise false.
     */
    private static boolean hasMinVersion3(Context context, AppEnv appEnv) {
        try {
            String packageName = appEnv == AppEnv.Prod ? "com.torvivel.kpaycustomer"
                    : "com.torvivel.kpaycustomer.uat";
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            String[] arr = versionName.split("\\.");
            int num = Integer.valueOf(arr[0]);
            return num >= 3;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check whether certain application is installed.
     *
     * @param context     Context.
     * @param packageName Package Name of certain application.
     * @return If installed, return true, otherwise, return false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Generate a signKey of the client from its signing certificate.
     *
     * @param context Context.
     * @return SHA-256 hex of the first signature, or "UnknownSign" if there is none.
     */
    private static String getSignKey(Context context) {
        Signature[] signatures = getPackageSignatures(context, context.getPackageName());
        if (signatures == null || signatures.length == 0) {
            return "UnknownSign";
        }
        // Hashes the string form of the Signature object, not its raw bytes.
        return HashUtil.sha256Hex(signatures[0].toString());
    }

    /**
     * Falls back to "UnknownVersionName" on any failure.
     */
    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "UnknownVersionName";
        }
    }

    /**
     * The API for merchant to launch a Mandate page of KBZPay with full parameters.
     *
     * @param activity               Activity.
     * @param appId                  Application ID.
     * @param mandateTemplateId      Mandate Template ID.
     * @param mctShortCode           Merchant Short Code.
     * @param mctContractNo          Merchant Contract Number.
     * @param executeTime            Execution Time.
     * @param notifyUrl              Notify URL.
     */
    public static void mandate(Activity activity,
                               String appId,
                               String mandateTemplateId,
                               String mctShortCode,
                               String mctContractNo,
                               String executeTime,
                               String notifyUrl) {
        AppEnv appEnv = resolveAppEnv(activity);
        if (!checkAppReady(activity, appEnv)) {
            return;
        }

        Intent intent = new Intent();
        String packageName = (appEnv == AppEnv.Prod ? "com.torvivel.kpaycustomer"
                : "com.torvivel.kpaycustomer.uat");
        intent.setClassName(packageName, "com.huawei.kbz.ui.home.DispatcherActivity");
        String mctAppId = "YOUR_APP_ID";
        String paramString = String.format("merchant://%s?appId=%s&mandateTemplateId=%s&mctShortCode=%s&mctContractNo=%s",
                mctAppId, appId, mandateTemplateId, mctShortCode, mctContractNo);
        if (!TextUtils.isEmpty(executeTime)) {
            paramString += "&executeTime=" + executeTime;
        }
        if (!TextUtils.isEmpty(notifyUrl)) {
            // Only notifyUrl is encoded here; the other mandate values go into the URI as given,
            // so '&' or '=' in them would split parameters.
            paramString += "&notifyUrl=" + Uri.encode(notifyUrl);
        }
        intent.setData(Uri.parse(paramString));
        activity.startActivity(intent);
    }

    /**
     * The API for merchant to launch a Pay page of KBZPay with full parameters.
     *
     * @param activity Activity.
     * @param prepayId Prepay ID.
     * @param rawRequest Raw Request.
     * @param tradeType Trade Type.
     */
    public static void mandatePay(Activity activity,
                                  String prepayId,
                                  String rawRequest,
                                  String tradeType) {
        AppEnv appEnv = resolveAppEnv(activity);
        if (!checkAppReady(activity, appEnv)) {
            return;
        }

        Intent intent = new Intent();
        String packageName = (appEnv == AppEnv.Prod ? "com.torvivel.kpaycustomer"
                : "com.torvivel.kpaycustomer.uat");
        intent.setClassName(packageName, "com.huawei.kbz.ui.home.DispatcherActivity");
        String mctAppId = "YOUR_APP_ID";
        // Encoded twice, so one decode on the receiving side still leaves the raw request
        // percent-encoded. Example: "a=b" becomes "a%3Db", then "a%253Db".
        rawRequest = Uri.encode(Uri.encode(rawRequest));
        String paramString = String.format("merchant://%s?prepayId=%s&rawRequest=%s&tradeType=%s",
                mctAppId, prepayId, rawRequest, tradeType);
        intent.setData(Uri.parse(paramString));
        activity.startActivity(intent);
    }

    /**
     * The API for merchant to start KBZPay and receive the result in onActivityResult.
     *
     * @param activity Activity.
     * @param rawRequest Raw Request.
     * @param requestCode Request Code.
     */
    public static void startPay(Activity activity, String rawRequest, int requestCode) {
        AppEnv appEnv = resolveAppEnv(activity);
        if (appEnv == AppEnv.NotInstall) {
            showDownloadDialog(activity, true);
            return;
        }
        if (!hasMinVersion2(activity, appEnv)) {
            showDownloadDialog(activity, false);
            return;
        }
        Intent intent = new Intent();
        String packageName = (appEnv == AppEnv.Prod ? "com.torvivel.kpaycustomer" : "com.torvivel.kpaycustomer.uat");
        intent.setClassName(packageName, "com.huawei.kbz.ui.activity.PaymentGatewayActivity");
        intent.putExtra("EXTRA_RAW_REQUEST", rawRequest);
        putOrderExtras(intent, rawRequest);
        intent.putExtra("EXTRA_PACKAGE_NAME", activity.getPackageName());
        intent.putExtra("EXTRA_PACKAGE_VERSION", getVersionName(activity));
        intent.putExtra("EXTRA_SIGN_KEY", getSignKey(activity));
        intent.putExtra("EXTRA_DATA_KEY", readApkDataKey(activity));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The API for merchant to start KBZPay without waiting for a result.
     *
     * @param activity Activity.
     * @param orderInfo Order Information.
     * @param sign      Signature.
     * @param signType  Sign Type.
     */
    public static void startPay(Activity activity, String orderInfo, String sign, String signType) {
        AppEnv appEnv = resolveAppEnv(activity);
        if (appEnv == AppEnv.NotInstall) {
            showDownloadDialog(activity, true);
            return;
        }
        if (!hasMinVersion2(activity, appEnv)) {
            showDownloadDialog(activity, false);
            return;
        }
        Intent intent = new Intent();
        String targetActivity;
        // Reached only after the version 2 check passes, so the fallback covers 2.x.
        if (hasMinVersion3(activity, appEnv)) {
            targetActivity = "com.huawei.kbz.ui.activity.PaymentGatewayActivity";
        } else {
            targetActivity = "com.chinasoft.kbz.ui.activity.PaymentGatewayActivity";
        }
        intent.setClassName(appEnv == AppEnv.Prod ? "com.torvivel.kpaycustomer"
                : "com.torvivel.kpaycustomer.uat", targetActivity);
        intent.putExtra("EXTRA_SIGN", sign);
        intent.putExtra("EXTRA_SIGN_TYPE", signType);
        intent.putExtra("EXTRA_ORDER_INFO", orderInfo);
        intent.putExtra("EXTRA_PACKAGE_NAME", activity.getPackageName());
        intent.putExtra("EXTRA_PACKAGE_VERSION", getVersionName(activity));
        intent.putExtra("EXTRA_SIGN_KEY", getSignKey(activity));
        intent.putExtra("EXTRA_DATA_KEY", readApkDataKey(activity));
        activity.startActivity(intent);
    }

}
