/*
 * Tests the PGP setup that follows login, using a private key safe stored on the StandInServer.
 * The first test enables the safe and uploads a key protected with the recovery code CODE, logs
 * in, relaunches the app, and accepts the offer dialog from the mail list. In the setup screen it
 * first feeds a wrong scanned code and expects the decrypting error, then types the right code
 * across the two fields and expects the key to be stored and PGP enabled for the account. The
 * second test checks that the masked code field keeps its dashes at fixed places when a character
 * is deleted.
 */
package com.meltarix.portal.ui.pgp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melletix.k9.R;
import com.melletix.k9.mail.Store;
import com.meltarix.android.pgp.PgpTestKeys;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.pgp.barcode.PGPBarcodeScannerActivity;
import com.meltarix.portal.ui.pgp.maskededittext.MaskedEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.StandInServer;

/** PGP set up as a person does after logging in: the offer in the mail list, then the code scanned or typed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class PGPSetupActivityTest {

    /**
     * 26 characters; the setup screen takes them as 15 in the first field and the remaining 11 in
     * the second.
     */
    private static final String CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    @Test
    public void theOfferAfterLoginLeadsToSetupWhereAScannedWrongCodeIsRefusedAndTheTypedCodeRecoversTheKey() throws Exception {
        String email = MailJobs.newUser();
        String pgp = "/pgp/" + URLEncoder.encode(email, "UTF-8");
        // Turns the private key safe on for the user on the server.
        StandInServer.request("PUT", pgp + "/settings", "application/json", "{\"privateKeySafeActive\":true}", "X-UI-APP", "test");
        // Uploads the safe built from a generated key, its passphrase and CODE; the bytes are sent
        // as a US-ASCII string because the request takes a String body.
        StandInServer.request("PUT", pgp + "/safes/privatekey", "application/octet-stream", new String(PgpTestKeys.privateKeySafe(
                PgpTestKeys.generate("Me <" + email + ">", "my-pass"), "my-pass", CODE), StandardCharsets.US_ASCII), "X-UI-APP", "test");
        PgpTestKeys.appWithKeyStore();

        // The first login checks the settings before the started service has put the account into the mail database,
        // so here the offer follows the next login: the app started again (its stores, and with them the session, gone
        // with the old process) and the mail list refreshed.
        MailJobs.logIn(email);
        // getDeclaredField together with setAccessible reaches the REMOTE_STORES field whatever
        // its visibility; emptying the map makes the relaunched app build its stores anew.
        Field stores = Store.class.getDeclaredField("REMOTE_STORES");
        stores.setAccessible(true);
        ((Map<?, ?>) stores.get(null)).clear();
        HostActivity host = (HostActivity) MailJobs.launch();
        MailJobs.pullToRefresh(host);
        Fragment list = host.getCurrentMainFragment();
        // The offer is a dialog fragment in the child fragment manager of the main fragment; the
        // test waits until the refresh has added it.
        MailJobs.waitFor(() -> list.getChildFragmentManager().findFragmentByTag("ActivatePGPOnMobileDialogFragment") != null);
        AlertDialog offer = (AlertDialog) ((DialogFragment) list.getChildFragmentManager()
                .findFragmentByTag("ActivatePGPOnMobileDialogFragment")).getDialog();
        // Accepting the offer starts the setup screen, which MailJobs.next answers.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MailJobs.settle();
        Activity setup = MailJobs.next(host);
        View screen = setup.getWindow().getDecorView();

        // Camera permission is granted in the shadow application before the scan action is tapped.
        shadowOf(setup.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MailJobs.tap(screen, setup.getString(R.string.pgp_scan_code_action));
        ShadowActivity.IntentForResult scan = shadowOf(setup).getNextStartedActivityForResult();
        PGPBarcodeScannerActivity scanner = (PGPBarcodeScannerActivity) MailJobs.start(scan.intent);
        // The scanned text is CODE reversed, a wrong code, so decrypting the safe fails and the
        // standard decrypting error is shown.
        scanner.handleResult(new Result("ZYXWVUTSRQPONMLKJIHGFEDCBA", null, null, BarcodeFormat.QR_CODE));
        // The scanner's result code and intent are handed back to the setup screen by hand,
        // because the scanner was started outside the setup activity.
        shadowOf(setup).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        MailJobs.waitFor(screen, setup.getString(R.string.pgp_error_msg_std_fail_decrypting));

        MailJobs.tap(screen, setup.getString(R.string.pgp_enter_code_action));
        ((EditText) setup.findViewById(R.id.pgp_txt_recovery_code)).setText(CODE.substring(0, 15));
        ((EditText) setup.findViewById(R.id.pgp_txt_recovery_code2)).setText(CODE.substring(15));
        // The code is typed as 15 characters in the first field and 11 in the second, then
        // encryption is enabled.
        MailJobs.tap(screen, setup.getString(R.string.pgp_enable_encryption_action));
        // The finish view appears only after the key has been recovered.
        MailJobs.waitFor(() -> setup.findViewById(R.id.pgp_finish_setup) != null);

        long accountId = host.getAccountId();
        // The recovered private key is in the account's key manager, and PGP is marked enabled in
        // the mail provider.
        assertTrue(KeyManager.fromAccountId(accountId).hasPrivateKey(setup));
        assertTrue(MailProviderClient.isAccountPGPEnabled(accountId));
    }

    @Test
    public void aCharacterDeletedFromTheTypedCodeMovesTheRestUpAndKeepsTheDashesInPlace() {
        // The code field is inflated on its own from the setup layout, without a parent or an
        // activity.
        MaskedEditText code = (MaskedEditText) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.pgp_fragment_entercode, null).findViewById(R.id.pgp_txt_recovery_code);
        code.setText(CODE.substring(0, 15));
        // The 15 letters are shown in groups of four with dashes between them, and the last group
        // holds three letters.
        assertEquals("ABCD-EFGH-IJKL-MNO", code.getText().toString());

        // Removes the character at index 2 of the shown text, the "C".
        code.getText().delete(2, 3);

        // The letters after it move up one place while the dashes stay at positions 4, 9 and 14;
        // the raw text is the 14 letters without dashes.
        assertEquals("ABDE-FGHI-JKLM-NO", code.getText().toString());
        assertEquals("ABDEFGHIJKLMNO", code.getRawText());
    }
}
