/*
 * Drives LoginActivity under Robolectric against a FleetCloudServer on port 80. Login tests fill
 * the form through loginAt, press the login button and pump the main looper with Waits until a
 * started activity, toast or dialog turns up. Version tests need no click, because the activity
 * checks the server version by itself once it is built. A new server is started before each test
 * and stopped after it. The static Util.USE_DOMAIN and Util.WEB_SESSIONID are reset each time, so
 * a login in one test cannot leak into the next.
 */
package com.gartalix.FidelFleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FleetCloudServer;

/** The login form, login and the version check at start, against the fleet server stand-in on port 80. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndVersionTest {
    /**
     * Replaced in every test, so server.data changes made by one test do not carry over.
     */
    private FleetCloudServer server;

    @Before
    public void startServer() throws Exception {
        server = new FleetCloudServer(80);
        // Storage permissions are granted before any activity is built, so the activity has them
        // from its first check; the version test reads back a file the app writes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // incompleteFormAlertsWithoutARequest asserts that USE_DOMAIN is still "", and that holds
        // only because of this reset.
        Util.USE_DOMAIN = "";
        Util.WEB_SESSIONID = "";
    }

    @After
    public void stopServer() {
        // Stopping frees port 80 for the next test's server, which binds the same fixed port.
        server.stop();
    }

    private LoginActivity loginWith(String account, String password) throws Exception {
        return loginAt(server.address(), account, password);
    }

    /**
     * Position 1 is the second server choice, the one that shows the custom address row (see the
     * first test). Checking chk01 is what makes the account remembered, as
     * knownAccountOpensMainActivityAndIsRemembered asserts ISSAVE "Y".
     */
    private LoginActivity loginAt(String address, String account, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spnServerAddress)).setSelection(1);
        ((EditText) activity.findViewById(R.id.etServerAddress)).setText(address);
        ((EditText) activity.findViewById(R.id.etAccount)).setText(account);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.chk01)).setChecked(true);
        // The click only starts the login and returns at once; callers must wait for its outcome
        // with Waits.
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void formShowsTwoServerChoicesAndTheCustomAddressRowOnlyForTheSecond() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spnServerAddress);
        View customRow = activity.findViewById(R.id.ll01);

        assertEquals(2, spinner.getCount());
        assertEquals(activity.getString(R.string.spn_fleet01), spinner.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.spn_fleet02), spinner.getItemAtPosition(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etAccount).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, customRow.getVisibility());

        // The spinner's selection listener runs through the main looper, so the looper is idled
        // before the row's visibility is read.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, customRow.getVisibility());

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, customRow.getVisibility());
    }

    @Test
    public void knownAccountOpensMainActivityAndIsRemembered() throws Exception {
        // The account and password hold &, =, + and %, which carry meaning in a URL-encoded form.
        // The login passes only if the app sends them intact.
        server.data.getJSONObject("accounts").put("fleet&co", "p&ss=w+rd%1");
        LoginActivity activity = loginWith("fleet&co", "p&ss=w+rd%1");
        assertTrue(Waits.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 8000));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("fleet&co", started.getStringExtra("acc"));
        assertEquals("p&ss=w+rd%1", started.getStringExtra("pwd"));
        assertEquals("http://" + server.address(), Util.USE_DOMAIN);
        assertFalse(Util.WEB_SESSIONID.isEmpty());
        // Mode 0 is MODE_PRIVATE, the same file name and mode PlaybackTest uses to seed the
        // account.
        SharedPreferences saved = activity.getSharedPreferences("ACCDATA", 0);
        assertEquals("fleet&co", saved.getString("ACC", ""));
        assertEquals("Y", saved.getString("ISSAVE", ""));
    }

    @Test
    public void wrongPasswordToastsAndOpensNothing() throws Exception {
        // demo is a known account (other tests log in with demo/demo123), so only the password is
        // wrong here.
        LoginActivity activity = loginWith("demo", "wrong1");
        String refused = activity.getString(R.string.alert_msg03);
        assertTrue(Waits.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerClosesTheSpinnerAndToasts() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the connection fails. The test
        // expects the same toast as for a refused password.
        LoginActivity activity = loginAt("127.0.0.1:1", "demo", "demo123");
        String refused = activity.getString(R.string.alert_msg03);
        assertTrue(Waits.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 8000));
        // The progress dialog opened for the request must be dismissed on failure, not left
        // spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void incompleteFormAlertsWithoutARequest() throws Exception {
        // A password of a single space counts as empty and gives alert_msg01.
        LoginActivity activity = loginWith("demo", " ");
        // One second is enough for a request to have been made, so a missing started activity
        // afterwards is meaningful.
        Waits.run(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_msg01), shadowOf(dialog).getMessage().toString());

        // An empty custom address gives alert_msg02 instead, and USE_DOMAIN keeps the "" set in
        // startServer.
        activity = loginAt("", "demo", "demo123"); // custom server chosen, no address typed
        Waits.run(1000);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_msg02), shadowOf(dialog).getMessage().toString());
        assertEquals("", Util.USE_DOMAIN);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerServerVersionAsksForAnUpdateAndItsButtonCloses() throws Exception {
        // 1.7.0 is above the 1.6.0 the server otherwise reports (see the next test), so it counts
        // as a newer version.
        server.data.put("serverVersion", "1.7.0");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String update = activity.getString(R.string.alert_msg08);
        assertTrue(Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && update.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 8000));

        // The positive button of the update alert finishes LoginActivity; the 100 ms run lets the
        // click's work reach the looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.run(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void equalServerVersionIsSavedWithoutAnAlert() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The check stores the server's version in Util.ServerVersionFileName. The file reads
        // "1.6.0" once the answer has arrived.
        assertTrue(Waits.until(() -> "1.6.0".equals(Util.ReadStringFromFile(Util.ServerVersionFileName, activity)), 8000));
        // Another five seconds gives any late alert time to appear before the test asserts that
        // there is none.
        Waits.run(5000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }
}
