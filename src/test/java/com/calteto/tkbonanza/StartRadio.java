/*
 * Starts StationServer on StreamURL's port and a MainActivity. For 20 seconds it then prints one
 * line a second with the status, title, genre, counter and notification text, to be read by eye;
 * it asserts nothing.
 */
package com.calteto.tkbonanza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.calteto.tkbonanza.Infromacion.datos;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StationServer;

/**
 * The start, outside the default test run: MainActivity under Robolectric with the stand-in server
 * from stubs/ up, printing what the radio screen shows each second as the stream plays.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRadio {

	@Test
	public void start() throws Exception {
		HttpServer server = StationServer.start(new URL(datos.StreamURL).getPort());
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sleeps a real second so the player thread keeps reading, then advances the main looper
		// by one second so that timed tasks keep pace with it.
		for (int second = 1; second <= 20; second++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			List<Notification> shown = shadowOf(notifications).getAllNotifications();
			// Fields are joined with " | "; the last one is empty while no notification is shown.
			System.out.println(String.join(" | ", text(activity, R.id.view_main_text_status), text(activity, R.id.view_main_text_meta_title),
					text(activity, R.id.view_main_text_meta_genre), text(activity, R.id.radioCounter),
					shown.isEmpty() ? "" : shown.get(0).extras.getString(Notification.EXTRA_TEXT)));
		}
		// stop(0) closes at once, without waiting for the stream exchange that is still being
		// sent.
		server.stop(0);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
