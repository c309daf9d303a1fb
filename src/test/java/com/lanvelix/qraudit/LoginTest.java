/*
 * Drives LoginActivity and the EnterCode settings screen: a wrong password, then a successful
 * login and what it stores, refusal of empty fields with no request, logout, and a settings change
 * the server rejects. Results are read from the widgets, the shown alert and the shared
 * preferences.
 */
package com.lanvelix.qraudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

public class LoginTest extends AppTest {

	static void type(LoginActivity login, String user, String password) {
		type(login, R.id.username, user);
		type(login, R.id.password, password);
	}

	@Test
	public void logInStoresTheUserAndOpensTheAuditChoice() throws Exception {
		LoginActivity login = open(LoginActivity.class);

		type(login, "anna.berg@example.com", "wrong");
		click(login, R.id.LoginButton);
		// The login request runs in the background, so its alert appears only after a wait.
		await(() -> alert() != null);
		assertEquals("Error logging in: Wrong login or password", alert());
		assertEquals("", prefs().getString("login", ""));

		type(login, "anna.berg@example.com", "secret");
		click(login, R.id.LoginButton);
		await(() -> shadowOf(login).peekNextStartedActivity() != null);

		// The stored login has "." and "@" replaced by "_", while reallogin keeps the typed form.
		assertEquals("anna_berg_example_com", prefs().getString("login", ""));
		assertEquals("secret", prefs().getString("password", ""));
		assertEquals("anna.berg@example.com", prefs().getString("reallogin", ""));
		assertEquals("QRA-3.2-00001", prefs().getString("program_version", ""));
		started(login, SelectAction1.class);
	}

	@Test
	public void emptyFieldsAreRefusedWithoutAsking() {
		LoginActivity login = open(LoginActivity.class);
		type(login, "counter", "");
		click(login, R.id.LoginButton);
		assertEquals("Please enter your username and password", alert());
		// Empty fields are refused before any request reaches the server.
		assertTrue(server.received.isEmpty());

		// The alert popup is drawn onto a bitmap so that Robolectric's canvas records its drawing
		// calls.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		popup().getContentView().draw(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		// the panel first, then the title, the message and OK, each drawn once
		assertEquals(Color.argb(230, 47, 135, 176), drawn.getDrawnRoundRect(0).paint.getColor());
		assertEquals(3, drawn.getTextHistoryCount());
	}

	@Test
	public void logOutEmptiesTheFieldsAndTheStoredLogin() {
		prefs().edit().putString("reallogin", "counter").putString("login", "counter").putString("password", "count1").commit();
		LoginActivity login = open(LoginActivity.class);
		// The saved password is filled in on open.
		assertEquals("count1", text(login, R.id.password));

		click(login, R.id.LogoutButton);

		assertEquals("", text(login, R.id.username));
		assertEquals("", text(login, R.id.password));
		assertEquals("", prefs().getString("login", "x"));
		assertEquals("", prefs().getString("password", "x"));
	}

	@Test
	public void settingsAreCheckedByTheVendorAndRefused() throws Exception {
		prefs().edit().putString("EnterCodeCode", "K-17").commit();
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.SettingsButton);
		EnterCode settings = follow(login, EnterCode.class);
		assertEquals("K-17", text(settings, R.id.EnterCodeCode));

		type(settings, R.id.EnterCodeCode, "");
		click(settings, R.id.EnterCodeSubmit);
		// Clearing the code field is enough to refuse the form.
		assertEquals("Please, fill out all fields", alert());

		type(settings, R.id.EnterCodeURL, "http://qraudit.example:8180");
		type(settings, R.id.EnterCodeCode, "K-18");
		click(settings, R.id.EnterCodeSubmit);
		// The server rejects the code. The URL then stays unset and the code stays K-17, so
		// nothing is saved on refusal.
		await(() -> alert().startsWith("The data"));

		assertEquals("The data you submitted are incorrect - please try again.", alert());
		assertTrue(server.received.get(0).contains("<code>K-18</code>"));
		assertNull(prefs().getString("EnterCodeURL", null));
		assertEquals("K-17", prefs().getString("EnterCodeCode", ""));

		click(settings, R.id.EnterCodeClose);
		assertTrue(settings.isFinishing());
	}
}
