/*
 * Robolectric tests that start MainActivity against a StationServer shared by the whole class.
 * They drive the radio, menu, volume and web screens through views, menu clicks, direct
 * playerMetadata calls and shadow services. The player runs on real threads that post to the main
 * looper, so most checks go through waitFor, which idles that looper until a condition holds. Each
 * test gets a fresh activity, and @After presses stop so that no stream outlives its test.
 */
package com.calteto.tkbonanza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calteto.tkbonanza.Infromacion.datos;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StationServer;

/** The app as it starts, against the stand-in station server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static HttpServer server;
	/**
	 * Captured before the activity below is set up, because field initializers run in order.
	 * noPlayerOrTimerRuns ignores these threads, so leftovers from earlier tests don't count.
	 */
	private final Set<Thread> earlierThreads = Thread.getAllStackTraces().keySet();
	/**
	 * JUnit creates a new instance for every test, so each test has its own activity, whose radio
	 * the tests expect to start playing on its own.
	 */
	private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

	@BeforeClass
	public static void startServer() throws Exception {
		// The port comes from StreamURL, so the same server also answers WebURL and LastFmApi,
		// which datos puts on that port.
		server = StationServer.start(new URL(datos.StreamURL).getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@After
	public void stopRadio() {
		// Null once the radio's view is gone, as after the first test removes the fragment.
		View stop = activity.findViewById(R.id.view_main_button_stop);
		if (stop != null) {
			stop.performClick();
		}
	}

	@Test
	public void opensOnTheRadioWhichPlaysWithItsNotification() throws Exception {
		assertTrue(screen(R.id.menu_radio).isVisible());
		assertTrue(screen(R.id.menu_video).isHidden() && screen(R.id.menu_web).isHidden());
		waitForText(R.id.view_main_text_status, R.string.text_buffering);
		waitForText(R.id.view_main_text_status, R.string.text_playing);
		assertTrue(((ProgressBar) activity.findViewById(R.id.view_main_progress)).getProgress() > 50);
		// The counter must read between 00:01 and 00:09, so it has ticked at least once.
		waitFor(() -> text(R.id.radioCounter).matches("00:0[1-9]"));
		assertEquals(View.GONE, activity.findViewById(R.id.view_main_button_play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_main_button_stop).getVisibility());

		Notification notification = notifications().getAllNotifications().get(0);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("TK Bonanza", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Removing the radio fragment must end its player and timer threads and cancel the
		// notification. commitNow carries out the removal at once, before the wait.
		activity.getSupportFragmentManager().beginTransaction().remove(radio()).commitNow();
		waitFor(this::noPlayerOrTimerRuns);
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void showsTheStreamTitleAndItsCover() throws Exception {
		waitFor(() -> text(R.id.view_main_text_meta_title).equals("Los Rayos"));
		assertEquals("Noche de Verano", text(R.id.view_main_text_meta_genre));
		assertEquals("Sonando: Los Rayos - Noche de Verano",
				notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

		// Advances the main looper's clock by 5 s so that tasks posted with a delay in that span
		// run, then waits for the cover.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		waitFor(() -> logoColour() == 0xFFAD1457); // stubs/station/covers/verano.png

		// Feeds a title from the test thread, as the player's thread would. For this artist and
		// track the test expects the fallback image.
		radio().playerMetadata("StreamTitle", "Marta Sol: Camino Largo");
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		waitFor(() -> logoColour() == 0xFF757575); // nocoverfound
	}

	@Test
	public void stopEndsTheStreamAndPlayStartsItAgain() throws Exception {
		waitForText(R.id.view_main_text_status, R.string.text_playing);
		activity.findViewById(R.id.view_main_button_stop).performClick();
		waitForText(R.id.view_main_text_status, R.string.text_stopped);
		// After stop the screen resets: the play prompt as title, the station name as genre, the
		// counter at zero, the default logo and no notification.
		assertEquals(activity.getString(R.string.text_play), text(R.id.view_main_text_meta_title));
		assertEquals("TK Bonanza", text(R.id.view_main_text_meta_genre));
		assertEquals("00:00", text(R.id.radioCounter));
		assertEquals(0xFF1565C0, logoColour()); // logob
		assertTrue(notifications().getAllNotifications().isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_main_button_play).getVisibility());

		activity.findViewById(R.id.view_main_button_play).performClick();
		waitForText(R.id.view_main_text_status, R.string.text_playing);
		assertEquals(1, notifications().getAllNotifications().size());

		Fragment radio = radio();
		// Detaching and reattaching rebuilds the view while the fragment lives on, so the new view
		// must show playing again.
		activity.getSupportFragmentManager().beginTransaction().detach(radio).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(radio).commitNow();
		waitForText(R.id.view_main_text_status, R.string.text_playing);
		activity.findViewById(R.id.view_main_button_stop).performClick();
		waitFor(this::noPlayerOrTimerRuns);
		assertEquals(activity.getString(R.string.text_stopped), text(R.id.view_main_text_status));
	}

	@Test
	public void anUnreachableStreamShowsTheErrorAndResetsTheScreen() throws Exception {
		String station = datos.StreamURL;
		// Pointed at an address the server does not answer; the activity below reads it at run
		// time. The finally block restores it because datos is shared by every test.
		datos.StreamURL = "http://localhost:1/stream";
		try {
			MainActivity failing = Robolectric.setupActivity(MainActivity.class);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(failing.getString(R.string.text_exception), shadowOf(dialog).getTitle());
			assertEquals(failing.getString(R.string.text_off), shadowOf(dialog).getMessage());
			assertEquals(failing.getString(R.string.button_close), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
			assertEquals(failing.getString(R.string.text_play), ((TextView) failing.findViewById(R.id.view_main_text_meta_title)).getText());
			assertEquals(failing.getString(R.string.text_stopped), ((TextView) failing.findViewById(R.id.view_main_text_status)).getText());

			// With the phone ringing, pressing play must still lead to a new dialog and leave the
			// status at stopped.
			shadowOf((TelephonyManager) failing.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
			failing.findViewById(R.id.view_main_button_play).performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
			assertEquals(failing.getString(R.string.text_stopped), ((TextView) failing.findViewById(R.id.view_main_text_status)).getText());
		} finally {
			datos.StreamURL = station;
		}
	}

	@Test
	public void aRingingOrOffHookPhoneStopsPlayback() throws Exception {
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a change of call state is expected to stop playback. Play is clicked while the
		// state stays set, and the next round waits for playing again.
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			waitForText(R.id.view_main_text_status, R.string.text_playing);
			shadowOf(phone).setCallState(state);
			waitForText(R.id.view_main_text_status, R.string.text_stopped);
			activity.findViewById(R.id.view_main_button_play).performClick();
		}
	}

	@Test
	public void titlesSplitIntoArtistAndTrack() throws Exception {
		// Stopping first keeps metadata from the live stream from overwriting the values this
		// table sets.
		activity.findViewById(R.id.view_main_button_stop).performClick();
		waitForText(R.id.view_main_text_status, R.string.text_stopped);
		// Each row gives key, value, expected title and expected genre, applied in order. Suffixes
		// in brackets or parentheses are dropped from the track but kept in the artist, icy-genre
		// fills both fields, and icy-url leaves what the row before it set.
		String[][] titles = {
				{ "StreamTitle", "Foo - Bar (Live)", "Foo", "Bar" },
				{ "StreamTitle", "Foo: Bar", "Foo", "Bar" },
				{ "StreamTitle", "Foo - Bar [Remix] (Live)", "Foo", "Bar" },
				{ "StreamTitle", "Foo (Live) - Bar", "Foo (Live)", "Bar" },
				{ "icy-genre", "Salsa", "Salsa", "Salsa" },
				{ "icy-url", "http://example.org", "Salsa", "Salsa" },
		};
		for (String[] title : titles) {
			radio().playerMetadata(title[0], title[1]);
			// playerMetadata runs on the test thread; idle then runs whatever it posted to the
			// main looper, before the fields are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(title[1], title[2], text(R.id.view_main_text_meta_title));
			assertEquals(title[1], title[3], text(R.id.view_main_text_meta_genre));
		}
	}

	@Test
	public void theVolumeBarFollowsTheMusicVolume() {
		SeekBar bar = activity.findViewById(R.id.volumebar);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Moving the bar must set STREAM_MUSIC. The reverse direction is driven through the
		// settings change notified below.
		bar.setProgress(5);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// The bar is expected to follow a change notified under the music volume setting, once
		// idle delivers it on the main looper.
		activity.getContentResolver().notifyChange(Uri.withAppendedPath(Settings.System.CONTENT_URI, "volume_music_speaker"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, bar.getProgress());
	}

	@Test
	public void theMenuSwitchesScreensWhileTheRadioPlaysOn() throws Exception {
		Fragment radio = radio();
		for (int item : new int[] { R.id.menu_video, R.id.menu_web, R.id.menu_radio }) {
			// clickMenuItem reaches onOptionsItemSelected, whose commit is asynchronous, so idle
			// runs the transaction before visibility is checked.
			shadowOf(activity).clickMenuItem(item);
			shadowOf(Looper.getMainLooper()).idle();
			for (int other : new int[] { R.id.menu_video, R.id.menu_web, R.id.menu_radio }) {
				assertEquals(other == item, screen(other).isVisible());
			}
		}
		// Hidden screens keep their views, and the radio stays the same instance and keeps playing
		// through the switches.
		assertNotNull(screen(R.id.menu_video).getView());
		assertSame(radio, radio());
		waitForText(R.id.view_main_text_status, R.string.text_playing);
	}

	@Test
	public void theWebScreenLoadsThePageAndKeepsLinksInside() {
		WebView web = activity.findViewById(R.id.webViewta);
		assertEquals(datos.WebURL, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link on the same site, which this WebView is expected to load itself:
		// shouldOverrideUrlLoading returns true, and the view records the link as last loaded.
		String link = datos.WebURL.replace("index", "programacion");
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());

		ProgressBar spinner = activity.findViewById(R.id.progressBar1);
		client.onPageFinished(web, link);
		// The spinner must still be visible 1999 ms after onPageFinished and be gone at 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(1999, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, spinner.getVisibility());

		// With the web fragment removed, a late onPageFinished must not throw; the test passes
		// when no exception escapes.
		activity.getSupportFragmentManager().beginTransaction().remove(screen(R.id.menu_web)).commitNow();
		client.onPageFinished(web, link);
	}

	@Test
	public void theBackButtonWalksTheHistoryOrToasts() {
		WebView web = activity.findViewById(R.id.webViewta);
		// With no history, back shows a toast; with two entries it calls goBack exactly once.
		activity.findViewById(R.id.btn_back).performClick();
		assertEquals("No hay actividad en el historial.", ShadowToast.getTextOfLatestToast());

		shadowOf(web).pushEntryToHistory(datos.WebURL);
		shadowOf(web).pushEntryToHistory(datos.WebURL.replace("index", "programacion"));
		activity.findViewById(R.id.btn_back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	private Fragment screen(int menuItem) {
		return activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(menuItem));
	}

	private RadioPlayerFragment radio() {
		return (RadioPlayerFragment) screen(R.id.menu_radio);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int logoColour() {
		// The top-left pixel tells which image the logo shows. The drawable must be a
		// BitmapDrawable, or the cast throws.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.logo)).getDrawable()).getBitmap().getPixel(0, 0);
	}

	/** Whether every player and timer thread started since this test began has ended. */
	private boolean noPlayerOrTimerRuns() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// MultiPlayer is the player's thread name, and Timer- is the prefix java.util.Timer
			// gives threads it names itself.
			if (!earlierThreads.contains(thread) && (thread.getName().equals("MultiPlayer") || thread.getName().startsWith("Timer-"))) {
				return false;
			}
		}
		return true;
	}

	private void waitForText(int id, int string) throws Exception {
		waitFor(() -> text(id).equals(activity.getString(string)));
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	private void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks the condition first, so one that already holds returns at once. Otherwise it
		// fails once 10 s have passed, runs the pending main looper tasks and sleeps 50 ms so
		// player threads can post more, for about 200 rounds at most.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
