/*
 * Plays an internet radio stream through a MultiPlayer and shows its state on this screen:
 * buttons, status text, buffer level, a play-time counter, the stream title split into artist and
 * track, and a cover image. The same artist and track also appear in an ongoing notification.
 * onViewCreated wires the views, the volume bar, the call listener and the ICY URL handler, then
 * calls start(). The player reports back through the PlayerCallback methods, which post their
 * screen work to uiHandler, the Handler made on the main thread in onViewCreated. playerStarted
 * starts the counter and the notification, and playerMetadata parses titles and schedules a cover
 * lookup. stop(), a phone call or a player error resets the screen and drops the player.
 */
package com.calteto.tkbonanza;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calteto.tkbonanza.Infromacion.datos;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Timer;
import java.util.TimerTask;

public class RadioPlayerFragment extends Fragment implements View.OnClickListener, PlayerCallback 
{
	/**
	 * Tag used by every log call in this class.
	 */
	private static final String LOG = "AACPlayerActivity";

	private ProgressBar progress;
	private SeekBar volControl;
	private Button btnPlay;
	private Button btnStop;
	private TextView txtStatus;
	private TextView txtMetaTitle;
	private TextView txtMetaGenre;
	public static RemoteViews remoteViews;
	/**
	 * Created by showNotification and set to null by exitNotification, so every update checks it
	 * together with notificationManager first.
	 */
	NotificationCompat.Builder mBuilder;
	private TextView radioCounter;
	/**
	 * Null whenever nothing plays, because stop(), stopOncall and onDestroy set it to null after
	 * stopping it; start() replaces it.
	 */
	private MultiPlayer multiPlayer;
	/**
	 * Made in onViewCreated; the callbacks post through it, so they must not arrive before that.
	 */
	private Handler uiHandler;
	private ContentObserver mVolumeObserver;
	private AudioManager audioManager;
	private TelephonyManager telephonyManager;
	private View rootView;

	/**
	 * Last parsed title parts, written by playerMetadata and read by initNotif and updateAlbum.
	 */
	private String artist = "";
	private String track = "";
	private Bitmap albumCover = null;
	private String Sonando;

	private boolean isExitMenuClicked;
	/**
	 * True from playerStarted until playerStopped; the call listener copies it, and
	 * playerException uses it to decide whether to reset the screen.
	 */
	private boolean playerStarted;
	private static final int NOTIFY_ME_ID = 12121;
	private boolean wasPlayingBeforePhoneCall = false;
	private String StreamUrl = datos.StreamURL;

	/**
	 * Milliseconds of audio the MultiPlayer buffers and decodes ahead, passed to its constructor
	 * in start().
	 */
	private static final int AAC_BUFFER_CAPACITY_MS = 2500;
	private static final int AAC_DECODER_CAPACITY_MS = 700;

	private static String lastfm_api_key = datos.LastFm;

	//Add few field informations, for make time play
	private Timer playtimeTimer;
	/**
	 * Seconds played, or -1 while not counting, which makes getPlayingTime show "00:00"; the first
	 * tick, at zero delay, raises it to 0.
	 */
	private int timeCounter=-1;
	private String playingTime; // format is like "00:00"

	/**
	 * h runs the delayed cover lookup after delay milliseconds; runnable holds the lookup last
	 * scheduled, so stop() can remove it.
	 */
	Handler h = new Handler();
	int delay = 5000;
	Runnable runnable;

	@Override
	public void playerAudioTrackCreated(AudioTrack atrack) 
	{
		// here you can use e.g. android.media.audiofx.Equalizer
	}

	@Override
	public void playerStarted() 
	{
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Play is hidden and disabled while stop shows; the status stays "buffering" until
				// playerPCMFeedBuffer reports playing.
				btnPlay.setEnabled(false);
				btnPlay.setVisibility(View.GONE);
				btnStop.setVisibility(View.VISIBLE);
				txtStatus.setText(R.string.text_buffering);
				//Starting Timer
				startCounting();
				updatePlayTimer();
				progress.setProgress(0);
				progress.setVisibility(View.VISIBLE);
				// showNotification must run first: it creates mBuilder and notificationManager, and
				// initNotif does nothing while either is null.
				showNotification(getContext());
				initNotif();
				playerStarted = true;
			}
		});
	}

	@Override
	public void playerPCMFeedBuffer(final boolean isPlaying, final int audioBufferSizeMs, final int audioBufferCapacityMs) 
	{
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Scales buffered time to the bar's range: 1250 ms of a 2500 ms capacity on a bar
				// with max 100 gives 50. Multiplying before dividing keeps integer precision.
				progress.setProgress(audioBufferSizeMs * progress.getMax() / audioBufferCapacityMs);
				if (isPlaying) {
					txtStatus.setText(R.string.text_playing);
				}
				btnStop.setEnabled(true);
			}
		});
	}

	@Override
	public void playerStopped(final int perf) 
	{
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				// After onDestroy, which has already stopped everything, no screen is left to reset.
				if (getActivity() == null) 
				{
					return;
				}
				btnPlay.setEnabled(true);
				btnStop.setEnabled(false);
				btnStop.setVisibility(View.GONE);
				btnPlay.setVisibility(View.VISIBLE);
				btnPlay.setBackgroundResource(R.drawable.play);
				btnStop.setBackgroundResource(R.drawable.stop);
				//Stop Timer
				stopPlayTimer();
				// Back to -1, so the next start counts again from 00:00.
				timeCounter=-1;
				radioCounter.setText(R.string.restart_counter);

				// The notification may already be gone after stop() or an error called
				// exitNotification; then this update is skipped.
				if(mBuilder!=null && notificationManager!=null){
					mBuilder.setContentText(getResources().getString(R.string.text_stopped))
							.setWhen(0);
					notificationManager.notify(NOTIFY_ME_ID, mBuilder.build());
				}

				txtStatus.setText(R.string.text_stopped);
				progress.setProgress(0);
				playerStarted = false;
				resetlogo();
			}
		});
	}

	@Override
	public void playerException(final Throwable t) 
	{
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.text_exception).setMessage(R.string.text_off).setNeutralButton(R.string.button_close, new DialogInterface.OnClickListener()
						{
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
						});
				builder.show();
				exitNotification();
				txtMetaTitle.setText(R.string.text_play);
				txtStatus.setText(R.string.text_stopped);
				// stop() drops the player; if playback had started, playerStopped is also called
				// so the counter and logo reset too.
				stop();
				if (playerStarted) 
				{
					playerStopped(0);
				}
			}
		});
	}

	@Override
	public void playerMetadata(final String key, final String value) 
	{
		// Only the title, name and description keys and the genre key go on, and any other key
		// returns at once. Every value that passes, genre included, is split as an artist and
		// track title.
		if ("StreamTitle".equals(key) || "icy-name".equals(key)|| "icy-description".equals(key)) 
		{
			Log.e(LOG, "exc");
		} 
		else if ("icy-genre".equals(key)) 
		{
			Log.e(LOG, "exc");
		}
		else
		{
			return;
		}

		uiHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Each accepted value schedules updateAlbum after delay ms, by which time artist
				// and track below hold this value.
				h.postDelayed( runnable = new Runnable()
				{
					public void run()
					{	
						updateAlbum();
					}
				}
						, delay );

				artist = getArtistFromAAC(value);
				track = getTrackFromAAC(value);		

				txtMetaTitle.setText(artist);
				txtMetaGenre.setText(track);

				if(mBuilder!=null && notificationManager!=null){
					mBuilder.setContentText("Sonando: "+artist+" - "+track)
							.setWhen(0);
					notificationManager.notify(NOTIFY_ME_ID, mBuilder.build());
				}
			}
		});
	}

	/**
	 * Takes the trimmed text before the first "-", or before the first ":" when no "-" lies past
	 * index 0, or else the whole text. For example, "Artist - Song (Live)" gives "Artist".
	 */
	public String getArtistFromAAC(String fullText)
	{
		String artist = "";
		int pos = fullText.indexOf("-");
		if (pos <= 0) 
		{
			pos = fullText.indexOf(":");
		}
		if (pos > 0) 
		{
			artist = fullText.substring(0, pos);
		}
		else
			artist = fullText;

		artist = artist.trim();

		return artist;
	}

	/**
	 * Takes the text after the first "-", else after the first ":", else the whole text, then cuts
	 * it at "(" or "[" and trims it. For "Artist - Song (Live)", pos is 8 and "(" is at 14, so
	 * substring(8, 14) trims to "Song".
	 */
	private String getTrackFromAAC(String fullText)
	{
		String track = "";
		int pos = fullText.indexOf("-") + 1;
		if (pos <= 0) 
		{
			pos = fullText.indexOf(":") + 1;
		}
		if (pos > 0) 
		{
			track = fullText.substring(pos);
		}
		else
			track = fullText;

		// Both cuts start at pos, so a "[" cut replaces the "(" cut. A bracket before the
		// separator makes substring throw; the exception is caught and the earlier value stays.
		int pos2 = fullText.indexOf("(");
		if (pos2 > 0) {

			try {
				track = fullText.substring(pos, pos2);
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

		}
		int pos3 = fullText.indexOf("[");
		if (pos3 > 0) {

			try {
				track = fullText.substring(pos, pos3);
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

		}


		track = track.trim(); 

		return  track;   
	}


	@Override
	public void onClick(View src) {
		// Exceptions from start or stop are logged and do not reach the click dispatcher.
		try {
			switch (src.getId()) {
			case R.id.view_main_button_play:
				start();
				break;
			case R.id.view_main_button_stop:
				stop();
				break;
			}
		} catch (Exception e) {
			Log.e(LOG, "exc", e);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
	{
		// Locks the activity to portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Reuse the already inflated view, detaching it from its old parent
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_radio_player, container, false);
		} else if (rootView.getParent() != null) {

			((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(getResources().getString(R.string.app_name));
		// Ringing or an answered call then stops playback; the listener is removed in onDestroy.
		telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) 
		{
			telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		}

		isExitMenuClicked = false;

		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The bar's range equals the music stream's volume steps, so a bar position maps straight
		// to a volume index.
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		volControl = getActivity().findViewById(R.id.volumebar);
		volControl.setMax(maxVolume);
		volControl.setProgress(currentVolume);
		volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Also fires when the observer calls setProgress, which writes back the same
				// volume.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});

		// Keeps the bar in step with the music volume whenever system settings change. It is
		// registered for all of Settings.System with descendants and removed in onDestroy.
		mVolumeObserver = new ContentObserver(new Handler()) 
		{
			@Override
			public void onChange(boolean selfChange) 
			{
				super.onChange(selfChange);

				if(volControl != null && audioManager != null)
				{
					int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					volControl.setProgress(volume);
				}
			}
		};
		getActivity().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, mVolumeObserver);

		// These views come from the activity's hierarchy, not from rootView, so the layout must
		// already be attached.
		btnPlay = getActivity().findViewById(R.id.view_main_button_play);
		btnStop = getActivity().findViewById(R.id.view_main_button_stop);
		btnStop.setEnabled(false);
		txtStatus = getActivity().findViewById(R.id.view_main_text_status);
		txtMetaTitle = getActivity().findViewById(R.id.view_main_text_meta_title);
		txtMetaGenre = getActivity().findViewById(R.id.view_main_text_meta_genre);
		progress = getActivity().findViewById(R.id.view_main_progress);

		btnPlay.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnStop.setBackgroundResource(R.drawable.stop);
		radioCounter = getActivity().findViewById(R.id.radioCounter);
		Typeface EB = Typeface.createFromAsset(getActivity().getAssets(),"fonts/AMR.ttf");
		Typeface Epigraph = Typeface.createFromAsset(getActivity().getAssets(),"fonts/AML.ttf");
		Typeface Equinox = Typeface.createFromAsset(getActivity().getAssets(),"fonts/DIGI.TTF");
		txtMetaTitle.setTypeface(EB);
		txtMetaGenre.setTypeface(Epigraph);
		radioCounter.setTypeface(Equinox);
		txtStatus.setTypeface(EB);
		btnStop.setVisibility(View.GONE);
		uiHandler = new Handler();

		try {
			// The JVM accepts this factory only once and throws on a second call, for example when
			// the fragment is created again; the catch turns that into a warning. Returning null
			// for other protocols leaves them to the default handlers.
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					Log.d(LOG, "Asking for stream handler for protocol: '" + protocol + "'");
					if ("icy".equals(protocol)) {
						return new IcyURLStreamHandler();
					}
					return null;
				}
			});
		} catch (Throwable t) {
			Log.w(LOG, "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
		}

		// Playback starts as soon as the screen is set up.
		start();		
	}

	@Override
	public void onPause() 
	{    	
		super.onPause();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (telephonyManager != null) 
		{
			// Call state changes no longer reach this fragment after this.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		getActivity().getContentResolver().unregisterContentObserver(mVolumeObserver);
		// Nothing plays on, counts or notifies without this screen.
		if (multiPlayer != null) 
		{
			multiPlayer.stop();
			multiPlayer = null;
		}
		exitNotification();
		stopPlayTimer();
		h.removeCallbacksAndMessages(null);
	}

	/**
	 * Ringing and off-hook both record whether audio was playing and stop it; idle only logs that
	 * flag.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() 
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) 
		{
			if (state == TelephonyManager.CALL_STATE_RINGING) 
			{
				wasPlayingBeforePhoneCall = playerStarted;
				stopOncall();
			}

			else if(state == TelephonyManager.CALL_STATE_IDLE) 
			{  
				if(wasPlayingBeforePhoneCall)
				{
					Log.d(LOG, "wasPlayingBeforePhoneCall");
				}
			}
			else if(state == TelephonyManager.CALL_STATE_OFFHOOK) 
			{   
				wasPlayingBeforePhoneCall = playerStarted;
				stopOncall();
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};	

	/**
	 * Shows the counter every second on the Timer that startCounting made, so stopPlayTimer ends
	 * both. The Timer thread may not touch views, so it posts to a Handler created on the calling
	 * thread.
	 */
	public void updatePlayTimer(){
		radioCounter.setText(getPlayingTime());
		final Handler handler = new Handler();

		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						radioCounter.setText(getPlayingTime());
					}
				});
			}
		};
		playtimeTimer.schedule(doAsynchronousTask, 0, 1000); // execute every second
	}

	/**
	 * Each start makes a new Timer that ticks every second on its own thread. Each tick raises
	 * timeCounter while a player exists and formats it: 125 s gives "02:05", and 3725 s gives
	 * "01:02:05".
	 */
	public void startCounting(){
		playtimeTimer = new Timer();

		TimerTask counterTask = new TimerTask() {
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				if(multiPlayer!=null ){
					// Converting into hour, mins and seconds
					timeCounter++;
					int hourCounter = timeCounter/3600;
					int minuteCounter = (timeCounter % 3600)/60;
					int secondCounter = timeCounter % 60;

					if(hourCounter>0)
						playingTime = String.format("%02d:%02d:%02d", hourCounter, minuteCounter, secondCounter);
					else
						playingTime = String.format("%02d:%02d", minuteCounter, secondCounter);
				}
			}
		};

		playtimeTimer.schedule(counterTask, 0, 1000);

	}

	/** 
	 * get current playing time
	 */
	public String getPlayingTime(){
		// Not counting, so the cached text is cleared and zero is shown.
		if(timeCounter<0){
			playingTime = "";
			return "00:00";
		}
		return playingTime;
	}

	public void stopPlayTimer(){
		// playtimeTimer is null until startCounting has run, and then there is nothing to cancel.
		// A cancelled Timer cannot be rescheduled, so each start creates a new one.
		if (playtimeTimer != null) 
		{
			playtimeTimer.cancel();
		}
	}

	/**
	 * Play stays disabled until stop() or playerStopped enables it again; the outcome of playAsync
	 * arrives through the callbacks above.
	 */
	private void start()
	{
		btnPlay.setEnabled(false);
		btnPlay.setBackgroundResource(R.drawable.play);
		btnStop.setBackgroundResource(R.drawable.stop);
		txtMetaTitle.setText(R.string.text_loading);
		// A fresh player is built per start, after stopping one that still plays; stop() discards it.
		if (multiPlayer != null) 
		{
			multiPlayer.stop();
		}
		multiPlayer = new MultiPlayer(this, AAC_BUFFER_CAPACITY_MS, AAC_DECODER_CAPACITY_MS);
		multiPlayer.playAsync(StreamUrl);
	}

	/**
	 * Shows artist and track once the notification exists; before any metadata arrives, both are
	 * empty.
	 */
	public void initNotif() 
	{		
		if(mBuilder!=null && notificationManager!=null){
			Sonando = getResources().getString(R.string.text_loading);
			mBuilder.setContentText("Sonando: "+artist+" - "+track)
			.setWhen(0);
			notificationManager.notify(NOTIFY_ME_ID, mBuilder.build());
		}

	}

	/**
	 * Puts the default logo back in the cover view.
	 */
	public void resetlogo() {
		((ImageView) getActivity().findViewById(R.id.logo)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logob));
	}
	
	/**
	 * Shows the no-cover image in the same view.
	 */
	public void setNocover(){
		((ImageView) getActivity().findViewById(R.id.logo)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nocoverfound));
	}

	/**
	 * Resets the buttons, texts, counter label, cover and notification, and cancels the pending
	 * cover lookup before it stops and drops the player.
	 */
	private void stop() 
	{
		btnPlay.setEnabled(true);
		btnStop.setEnabled(false);
		btnPlay.setBackgroundResource(R.drawable.play);
		btnStop.setBackgroundResource(R.drawable.stop);
		h.removeCallbacks(runnable);
		albumCover = null;
		resetlogo();
		txtMetaTitle.setText(R.string.text_play);
		txtMetaGenre.setText(R.string.app_name);
		radioCounter.setText(R.string.restart_counter); 
		exitNotification();
		btnPlay.setEnabled(true);
		btnPlay.setBackgroundResource(R.drawable.play);
		if (multiPlayer != null) 
		{
			multiPlayer.stop();
			multiPlayer = null;
		}
	}

	/**
	 * Acts only while a player exists, so a call while stopped changes nothing.
	 */
	public void stopOncall(){	
		if (multiPlayer != null) {
			multiPlayer.stop();
			stop();
			multiPlayer = null;
		}
	}
	/**
	 * After this, notification updates are skipped until showNotification runs again at the next
	 * playerStarted.
	 */
	public void exitNotification(){
		clearNotification();
		mBuilder = null;
		notificationManager = null;
	}
	public void clearNotification(){
		if(notificationManager != null)
		{
			notificationManager.cancel(NOTIFY_ME_ID);
		}
	}
	
	/**
	 * Set together with mBuilder in showNotification and cleared in exitNotification.
	 */
	private NotificationManager notificationManager=null;	
	@SuppressWarnings("deprecation")
	public void showNotification(Context context) 
	{
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android 8.0, a notification needs a channel; the same id goes to the builder below.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationChannel mNotificationChannel = new NotificationChannel( "channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(mNotificationChannel);
		}

		// Ongoing, so the user cannot swipe it away while it shows.
		mBuilder =
				new NotificationCompat.Builder(getActivity(), "channel-01")
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(getResources().getString(R.string.app_name))
		.setContentText("")
		.setOngoing(true);

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(getContext(), MainActivity.class);
		// Tapping opens MainActivity through a launcher-style intent.
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates its extras.
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		notificationManager.notify(NOTIFY_ME_ID, mBuilder.build());
	}

	public void updateAlbum()
	{
		try 
		{		
			// The lookup runs only when both artist and track are non-empty.
			String[] parametros = { artist, track };
			if(!parametros[0].equals("") && !parametros[1].equals("")){
				new LastFMCoverAsyncTask().execute(parametros);								
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}

	private class LastFMCoverAsyncTask extends AsyncTask<String, Integer, Bitmap> 
	{
		@Override
		protected Bitmap doInBackground(String... params) 
		{
			// The default result if the lookup throws. A null result from the lookup passes
			// through and clears the image in onPostExecute.
			Bitmap coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nocoverfound);
			try 
			{
				coverBitmap = LastFMCover.getCoverImageFromTrack(lastfm_api_key, params[0], params[1]);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return coverBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap cover) 
		{
			// Exceptions here, such as getActivity() returning null once the fragment has left,
			// are printed and ignored.
			try 
			{
				if(cover != null)
				{
					albumCover = cover;

					((ImageView) getActivity().findViewById(R.id.logo)).setImageBitmap(albumCover);
				}
				else
				{
					albumCover = null;
					((ImageView) getActivity().findViewById(R.id.logo)).setImageBitmap(albumCover);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

}
