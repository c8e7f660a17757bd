package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import nvrstub.NvrStub;

/** The server screens' tests: a started app with the stand-in, and the form and dialog steps of a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerScreens {

	NvrStub stub;
	TouchViewMobile app;

	@Before
	public void startApp() throws Exception {
		stub = NvrStub.start();
		app = (TouchViewMobile) RuntimeEnvironment.getApplication();
		// not the first run: no demo server, the default layout only
		app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("firstRunFlag", true).commit();
		splash();
	}

	/** Starts the app through SplashActivity, which loads the stored servers and connects those of the current layout. */
	static void splash() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Host.awaitStarted(20000);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Fills the add/edit form (null leaves a field as it is), presses Save and returns the dialog that follows. */
	static AlertDialog save(Activity screen, String host, Integer port, String user, String password, boolean secure) {
		press(screen, host, port, user, password, secure);
		return awaitDialog();
	}

	/** Fills the add/edit form (null leaves a field as it is) and presses Save. */
	static void press(Activity screen, String host, Integer port, String user, String password, boolean secure) {
		ShadowAlertDialog.reset();
		if (host != null) {
			((EditText) screen.findViewById(R.id.serverHostAddressTextField)).setText(host);
		}
		if (port != null) {
			((EditText) screen.findViewById(R.id.serverHostPortTextField)).setText(String.valueOf(port));
		}
		if (user != null) {
			((EditText) screen.findViewById(R.id.serverUsernameTextField)).setText(user);
		}
		if (password != null) {
			((EditText) screen.findViewById(R.id.serverPasswordTextField)).setText(password);
		}
		((CheckBox) screen.findViewById(R.id.secureCheckbox)).setChecked(secure);
		screen.findViewById(R.id.serverSaveButton).performClick();
	}

	/** A slow server's late answer on a connection: it reads the request, then finds nothing. */
	static void answerNotFound(Socket request) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.US_ASCII));
		while (!in.readLine().isEmpty()) {
			// the request's headers
		}
		request.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		request.close();
	}

	/** The next dialog shown after ShadowAlertDialog.reset(), past any progress dialog. */
	static AlertDialog awaitDialog() {
		Host.await("a dialog", 20000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens "certificate info" from a certificate dialog, checks the subject shown, closes it and returns the dialog it leads back to. */
	static AlertDialog throughCertificateInfo(AlertDialog from, String commonName) {
		ShadowAlertDialog.reset();
		click(from, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog info = awaitDialog();
		assertCertificateInfo(info, commonName);
		ShadowAlertDialog.reset();
		click(info, DialogInterface.BUTTON_POSITIVE);
		return awaitDialog();
	}

	/** A certificate's details as the screens show them: subject, issuer, dates and algorithm. */
	static void assertCertificateInfo(AlertDialog info, String commonName) {
		assertTrue(message(info), message(info).matches("(?si)Subject: [^\\n]*CN=" + commonName + "\\b.*\\n\\nIssuer: .*"
				+ "\\n\\nValid from: .*\\n\\nValid to: .*\\n\\nSignature algorithm: SHA256withRSA"));
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The aliases in the trust store file CertificateManager keeps in the files folder. */
	List<String> storedCertificates() {
		try (FileInputStream in = new FileInputStream(new File(app.getFilesDir(), "trusted.p12"))) {
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			store.load(in, new char[0]);
			return Collections.list(store.aliases());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
