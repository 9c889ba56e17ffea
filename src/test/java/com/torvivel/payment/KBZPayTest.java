/*
 * Robolectric tests drive the payment entry points (two startPay forms, mandate and mandatePay)
 * against a fake package manager. Each test installs wallet packages with chosen version names,
 * calls one entry point, then checks either the next intent the activity started or the message in
 * the latest shown dialog. Started intents are taken from the shadow activity in order, so each
 * check reads the intent of the call just before it. Reinstalling a package under the same name
 * replaces its version, which lets a single test step across the major-version threshold.
 */
package com.torvivel.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class KBZPayTest {

    /**
     * The two wallet package names the class under test looks for, and the two target activity
     * classes it may address.
     */
    private static final String PROD = "com.torvivel.kpaycustomer";
    private static final String UAT = "com.torvivel.kpaycustomer.uat";
    private static final String HUAWEI_GATEWAY = "com.huawei.kbz.ui.activity.PaymentGatewayActivity";
    private static final String DISPATCHER = "com.huawei.kbz.ui.home.DispatcherActivity";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
    }

    /**
     * Registers a package with only a name and version in the shadow package manager; calling it
     * again for the same name replaces the earlier entry's version.
     */
    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Fails unless the latest dialog is still showing, then reads its message view by resource
     * name, the same lookup the dialog itself uses.
     */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int id = activity.getResources().getIdentifier("message", "id", activity.getPackageName());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String string(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void startPayForResultPrefersUatAndSplitsRawRequest() throws Exception {
        // Both wallet builds are installed, and the UAT build is expected to win even though its
        // version is lower.
        install(PROD, "3.0.0");
        install(UAT, "2.1.0");
        // The merchant app's own package entry is edited in place so the version and signing
        // extras have known values: version 1.4 and this one signature.
        PackageInfo merchant = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        merchant.versionName = "1.4";
        Signature signature = new Signature(new byte[] {1, 2, 3, -1});
        merchant.signatures = new Signature[] {signature};
        // A minimal APK whose CERT.SF entry carries a SHA-256-Digest-Manifest header; the data-key
        // extra must equal that header's value, DATAKEY=.
        File apk = temp.newFile("merchant.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
            zip.write("Signature-Version: 1.0\r\nCreated-By: 1.0\r\nSHA-256-Digest-Manifest: DATAKEY=\r\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        activity.getApplicationInfo().sourceDir = apk.getPath();

        // The raw request is split at the sign field: the part before it becomes the order info
        // (appid=A1&merch_code=M1), and the sign and sign_type values go to their own extras.
        String raw = "appid=A1&merch_code=M1&sign=U2lnbg==&sign_type=SHA256";
        KBZPay.startPay(activity, raw, 7);

        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        Intent intent = started.intent;
        assertEquals(UAT, intent.getComponent().getPackageName());
        assertEquals(HUAWEI_GATEWAY, intent.getComponent().getClassName());
        assertEquals(raw, intent.getStringExtra("EXTRA_RAW_REQUEST"));
        assertEquals("appid=A1&merch_code=M1", intent.getStringExtra("EXTRA_ORDER_INFO"));
        assertEquals("U2lnbg==", intent.getStringExtra("EXTRA_SIGN"));
        assertEquals("SHA256", intent.getStringExtra("EXTRA_SIGN_TYPE"));
        assertEquals(activity.getPackageName(), intent.getStringExtra("EXTRA_PACKAGE_NAME"));
        assertEquals("1.4", intent.getStringExtra("EXTRA_PACKAGE_VERSION"));
        // The expected sign key is the SHA-256 of the signature's string form, written as 64
        // lowercase hex digits; the positive BigInteger and %064x keep leading zero nibbles.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(signature.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064x", new BigInteger(1, digest)), intent.getStringExtra("EXTRA_SIGN_KEY"));
        assertEquals("DATAKEY=", intent.getStringExtra("EXTRA_DATA_KEY"));
    }

    @Test
    public void startPayWithoutResultPicksGatewayByVersion() {
        // With major version 2 the older gateway class is expected; after reinstalling as 3.0.0
        // the newer gateway class is expected.
        install(PROD, "2.9.1");
        KBZPay.startPay(activity, "order", "sign", "SHA256");
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(PROD, intent.getComponent().getPackageName());
        assertEquals("com.chinasoft.kbz.ui.activity.PaymentGatewayActivity", intent.getComponent().getClassName());
        assertEquals("order", intent.getStringExtra("EXTRA_ORDER_INFO"));
        assertEquals("sign", intent.getStringExtra("EXTRA_SIGN"));
        assertEquals("SHA256", intent.getStringExtra("EXTRA_SIGN_TYPE"));

        install(PROD, "3.0.0");
        KBZPay.startPay(activity, "order", "sign", "SHA256");
        assertEquals(HUAWEI_GATEWAY, shadowActivity.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mandateBuildsMerchantUriAndNeedsVersion3() {
        install(PROD, "3.2.0");
        // An empty executeTime is left out of the URI, and notifyUrl is percent-encoded once, so
        // ':' becomes %3A, '/' %2F, '?' %3F and '=' %3D.
        KBZPay.mandate(activity, "app1", "tpl1", "short1", "contract1", "", "https://notify.example/cb?x=1");
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(PROD, intent.getComponent().getPackageName());
        assertEquals(DISPATCHER, intent.getComponent().getClassName());
        assertEquals("merchant://YOUR_APP_ID?appId=app1&mandateTemplateId=tpl1&mctShortCode=short1"
                + "&mctContractNo=contract1&notifyUrl=https%3A%2F%2Fnotify.example%2Fcb%3Fx%3D1",
                intent.getDataString());

        // A null notifyUrl drops that parameter, while a non-empty executeTime is appended as is.
        KBZPay.mandate(activity, "app1", "tpl1", "short1", "contract1", "20261212", null);
        assertEquals("merchant://YOUR_APP_ID?appId=app1&mandateTemplateId=tpl1&mctShortCode=short1"
                + "&mctContractNo=contract1&executeTime=20261212",
                shadowActivity.getNextStartedActivity().getDataString());

        // Below major version 3 the mandate is not started and the low-version message is shown.
        install(PROD, "2.9.9");
        KBZPay.mandate(activity, "app1", "tpl1", "short1", "contract1", "", "");
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals(string("app_level_low"), dialogMessage());
    }

    @Test
    public void mandatePayEncodesRawRequestTwice() {
        install(UAT, "3.0.0");
        // The rawRequest is encoded twice: '=' becomes %3D and then %253D, '&' becomes %2526, and
        // a space becomes %20 and then %2520.
        KBZPay.mandatePay(activity, "prepay1", "a=b&c d", "APP");
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(UAT, intent.getComponent().getPackageName());
        assertEquals(DISPATCHER, intent.getComponent().getClassName());
        assertEquals("merchant://YOUR_APP_ID?prepayId=prepay1&rawRequest=a%253Db%2526c%2520d&tradeType=APP",
                intent.getDataString());
    }

    @Test
    public void downloadPromptOpensDownloadPage() {
        // With no wallet installed, nothing is started and the not-found dialog appears.
        KBZPay.startPay(activity, "a=1&sign=S", 1);
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals(string("app_not_find"), dialogMessage());

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView button = dialog.findViewById(
                activity.getResources().getIdentifier("confirm", "id", activity.getPackageName()));
        assertEquals("Download", button.getText().toString());
        // Clicking confirm opens the download page in a new task, and the dialog then dismisses
        // itself.
        assertTrue(button.performClick());
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.payapp.example/", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void versionCheckReadsMajorNumber() {
        // Major version 1 is too low, so the low-version dialog is shown.
        install(PROD, "1.9.0");
        KBZPay.startPay(activity, "a=1&sign=S", 1);
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals(string("app_level_low"), dialogMessage());

        // A version name whose leading part is not a number starts nothing.
        install(PROD, "beta.3");
        KBZPay.startPay(activity, "order", "sign", "SHA256");
        assertNull(shadowActivity.getNextStartedActivity());

        // The whole leading number is read, so 10 counts as at least 3 rather than being read as
        // 1.
        install(PROD, "10.0.1");
        KBZPay.mandatePay(activity, "prepay1", "raw", "APP");
        assertEquals(DISPATCHER, shadowActivity.getNextStartedActivity().getComponent().getClassName());
    }

}
