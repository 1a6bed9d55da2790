/*
 * Runs audio playback as an Android service: one MediaPlayer plays a single file at a time, and
 * the next or previous file comes from the app state's resolveNext and resolvePrev. Clients reach
 * it by binding through LocalBinder, or by start intents carrying a file name or a command string,
 * which the notification buttons also send. Pausing and resuming report through onPausedChanged,
 * which keeps the one-second notification timer, the wake lock, the listener and the remote
 * control state in step, while play(File) does the same setup itself for a new file. Calls and
 * headset unplugging pause playback and set flags so that only what they paused is resumed.
 */
package com.torririx.player.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.torririx.player.App;
import com.torririx.player.R;
import com.torririx.player.RemoteControlClientReceiver;
import com.torririx.player.ui.MainActivity;
import com.torririx.player.utility.MetadataRetriever;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayerService extends Service implements IPlayerService
{	
	/**
	 * Suffixes checked against the lower-cased path in isPlayable; a path ending in any of them is
	 * playable.
	 */
	private static final String[] sSupportedFormats = { ".mp3", ".ogg", ".aac", ".wav", ".m4a", ".flac" };
	private EndCallListener mCallListener;
	private HeadsetMediaConnectionReceiver mHeadsetListener;
	/**
	 * The single player, reused for every file: play(File) resets it before loading, and only
	 * onDestroy releases it.
	 */
	private MediaPlayer mMP;
	/**
	 * The loaded file, or null when stopped; commands and call or headset handling do nothing
	 * while it is null.
	 */
	private File mFile;
	/**
	 * Length in milliseconds read after prepare; -1 until the first file is prepared, and the
	 * progress bar's maximum.
	 */
	private int mDuration;
	/**
	 * Set when a call paused playback that was playing, so onCallEnd resumes only in that case.
	 */
	private boolean mForcedPause;
	/**
	 * Set when an unplug paused playback, so plugging in resumes only that. Any later change of
	 * the paused state clears it.
	 */
	private boolean mUnplugPause;
	/**
	 * The first of the files that failed to play in a row, until one plays or playback stops.
	 */
	private File mFirstFailed;
	/**
	 * Listener set through setListener; every report checks it for null first.
	 */
	private IPlayerListener mHandler;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
    private ComponentName mRemoteControlClientReceiverComponent;
    private RemoteControlClient mRemoteControlClient;
	private PowerManager.WakeLock mWakeLock;
	private RemoteViews mNotificationView;
	/**
	 * Button id to the PendingIntent that sends that button's command back to this service; filled
	 * once in createRemoteViews.
	 */
	private HashMap<Integer, PendingIntent> mIntents;
	private final IBinder mBinder = new LocalBinder();
    /**
     * Keeps the notification channel from being created more than once per service instance.
     */
    private boolean mChannelCreated = false;

    /**
     * Handler on the looper of the thread that constructs the service; it runs mUpdater.
     */
    private Handler mUpdateTimer = new Handler();

    /**
     * Returned from onBind so a client in the same process can call the service directly through
     * getService.
     */
    public class LocalBinder extends Binder
	{
        public PlayerService getService()
        {
            return PlayerService.this;
        }
    }

    /**
     * Only plain objects are made here; system services and receivers need the service context and
     * are set up in onCreate.
     */
    public PlayerService()
	{
        mCallListener = new EndCallListener();
        mHeadsetListener = new HeadsetMediaConnectionReceiver();
		mMP = new MediaPlayer();
        mFile = null;
        mDuration = -1;
        mForcedPause = false;
        mHandler = null;
    }

    /**
     * Refreshes the notification's progress bar each second; it reposts itself before updating, so
     * the loop runs until play, playerStop or onPausedChanged removes it.
     */
    private Runnable mUpdater = new Runnable()
	{
        @Override
        public void run()
		{
            mUpdateTimer.postDelayed(mUpdater, 1000);
            updateNotificationTime();
        }
    };

	@SuppressLint("InvalidWakeLockTag")
	@Override
	public void onCreate()
	{
		super.onCreate();

		// listener for phone calls
		TelephonyManager telman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Call state changes reach EndCallListener, which pauses on ringing or off-hook and
		// resumes on idle.
		telman.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);

		// receiver for manage headset connection
		registerReceiver(mHeadsetListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// One receiver for both actions: headset plug state, and the system's notice that output
		// is about to become noisy, as when a headset is removed.
		registerReceiver(mHeadsetListener, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // receiver for control player
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRemoteControlClientReceiverComponent = new ComponentName(getPackageName(), RemoteControlClientReceiver.class.getName());
		// Hardware media buttons are delivered as broadcasts to RemoteControlClientReceiver.
		audioManager.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mRemoteControlClientReceiverComponent);
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        // The remote control client shows playback state and metadata, and sends its button
        // presses as media button broadcasts to the same receiver.
        mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        audioManager.registerRemoteControlClient(mRemoteControlClient);

        // The transport keys the remote control shows and forwards.
        int flags = RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;

		mRemoteControlClient.setTransportControlFlags(flags);
		
		// keep the CPU running during playback
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"DeepPlayer");
		// Not reference counted, so play and onPausedChanged may acquire it repeatedly and a
		// single release frees it.
		mWakeLock.setReferenceCounted(false);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String command = intent.getStringExtra("command");
		
		if (command != null)
		{
			// With no file loaded every command is dropped.
			if (null == mFile)
				return START_NOT_STICKY;
			
			// Names are matched exactly; "pause" and "togglepause" both toggle, and an unknown
			// name does nothing.
			if (command.equals("play"))
                play();
			else if (command.equals("pause") || command.equals("togglepause"))
                togglePlay();
			else if(command.equals("previous"))
                prevFile();
			else if(command.equals("next"))
                nextFile();
			else if(command.equals("stop"))
                playerStop();
			
			// START_NOT_STICKY: if the process is killed, the system does not restart the service
			// on its own.
			return START_NOT_STICKY;
		}
				
		String filename = intent.getStringExtra("FILE_NAME");
		
		if (filename == null)
            playerStop();
		else
            play(new File(filename));
		
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Tells the listener playback stopped, then undoes each registration made in onCreate and
		// frees the wake lock and the player.
		if (mHandler != null)
            mHandler.onPlayerStop();
		
		TelephonyManager telman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		telman.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(mHeadsetListener);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.unregisterMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
		audioManager.unregisterRemoteControlClient(mRemoteControlClient);

		mWakeLock.release();
		mMP.release();
		clearNotification();
	}
	
	/**
	 * Sends a command only to a service already started; when it is not running the command is
	 * dropped rather than starting the service.
	 */
	public static void command(Context ctx, String command)
	{
		if (!isRunning(ctx))
			return;
		
		Intent intent = new Intent(ctx, PlayerService.class);
		intent.putExtra("command", command);
		ctx.startService(intent);
	}
	
	/**
	 * Only regular files count, and the suffix check ignores case: Song.MP3 lowers to song.mp3 and
	 * matches .mp3, while a folder named x.mp3 fails isFile.
	 */
	public static boolean isPlayable(File file)
	{
		if (!file.isFile())
			return false;
		
		final String fname = file.toString().toLowerCase(Locale.getDefault());

		for (String song : sSupportedFormats)
			if (fname.endsWith(song))
				return true;

		return false;
	}
	
	/**
	 * Loads and starts the file synchronously; on success it clears the failure run, tells the
	 * listener, goes foreground and restarts the timer and wake lock.
	 */
	@Override
	public void play(File file)
	{
		// Set before loading so that, if loading fails, nextFile resolves onward from this file.
		mFile = file;
		mForcedPause = false;
		
		// reset returns the player to idle from any state, which setDataSource requires.
		mMP.reset();
		
		try
		{
			mMP.setDataSource(mFile.toString());
			mMP.prepare();
			mMP.start();
			// Reaching the end of a file plays the next one through nextFile.
			mMP.setOnCompletionListener((mp) -> nextFile());
			mMP.setOnSeekCompleteListener((mp) -> onSeekComplete());
			mDuration = mMP.getDuration();
			mFirstFailed = null;
			
			if (mHandler != null)
                mHandler.onPlayerPlay(mFile);
			
			// Id 1 is the id updateNotificationTime posts under, so the timer's updates replace
			// this foreground notification.
			startForeground(1, updateNotification());
            broadcastPlaybackState();

            // Removing first keeps a single timer loop when a new file starts while the old loop
            // is pending.
            mUpdateTimer.removeCallbacks(mUpdater);
            mUpdateTimer.postDelayed(mUpdater, 1000);

			mWakeLock.acquire();
		}
		catch (Exception e)
		{
			// Any failure skips ahead. Playback stops once resolveNext has nothing left, or once the
			// skips come back round to the first file that failed.
			e.printStackTrace();

			if (file.equals(mFirstFailed))
				playerStop();
			else
			{
				if (null == mFirstFailed)
					mFirstFailed = file;
				nextFile();
			}
		}
	}

	/**
	 * Resumes without reloading; does nothing if already playing, and reports the state read back
	 * from the player.
	 */
	public void play()
	{
		if (mMP.isPlaying())
			return;

		mMP.start();
        onPausedChanged(!mMP.isPlaying());
	}

    /**
     * Flips between pause and start, then reports the state the player now has.
     */
    @Override
	public void togglePlay()
	{
		if (mMP.isPlaying())
			mMP.pause();
		else
			mMP.start();
		
		onPausedChanged(!mMP.isPlaying());
	}

	/**
	 * Asks the app state for the file after the current one; when none is left, playback stops.
	 */
	@Override
	public void nextFile()
	{
		final File file = App.getState().resolveNext(mFile);

		if (file == null)
            playerStop();
		else
            play(file);
	}

	/**
	 * More than 5000 ms into a file, previous restarts it: at 7000 ms play(mFile) reloads it from
	 * the start, at 3000 ms resolvePrev is asked. With no previous file, playback carries on.
	 */
	@Override
	public void prevFile()
	{
		File toPlayNext;

		if (getPosition() > 5000)
            toPlayNext = mFile;
		else
            toPlayNext = App.getState().resolvePrev(mFile);

		if (toPlayNext != null)
            play(toPlayNext);
	}

	/**
	 * mFile is cleared before broadcastPlaybackState so that it reports STOPPED;
	 * broadcastTags(null) sends playing=false and empties the remote metadata, and stopSelf ends
	 * the service.
	 */
	@Override
	public void playerStop()
	{
        mUpdateTimer.removeCallbacks(mUpdater);
		clearNotification();
		mFile = null;
		mMP.stop();
		mWakeLock.release();
		mFirstFailed = null;
		
		if (mHandler != null)
            mHandler.onPlayerStop();

		broadcastTags(null);
		broadcastPlaybackState();
		stopSelf();
	}
	
	/**
	 * Used by headset handling; unlike togglePlay, these report the intended state without reading
	 * it back.
	 */
	private void pause()
	{
		mMP.pause();
		onPausedChanged(true);
	}
	
	private void resume()
	{
		mMP.start();
		onPausedChanged(false);
	}

	@Override
	public File getCurrent()
	{
		return mFile;
	}

	@Override
	public int getPosition()
	{
		// Position in milliseconds; prevFile compares it with 5000.
		return mMP != null ? mMP.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration()
	{
		return mDuration;
	}

	/**
	 * Shows buffering until the player's seek callback, onSeekComplete, restores paused or
	 * playing.
	 */
	@Override
	public void seekTo(int progress)
	{
        mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);

		mMP.seekTo(progress);
	}

	@Override
	public boolean isPaused()
	{
		return !mMP.isPlaying();
	}

    /**
     * paused must be the state after the change. The timer and the wake lock follow it; the timer
     * is removed first so that a repeated report keeps a single one-second loop.
     */
    private void onPausedChanged(boolean paused)
	{
		mUnplugPause = false;
		mUpdateTimer.removeCallbacks(mUpdater);
		if (!paused)
			mUpdateTimer.postDelayed(mUpdater, 1000);

		if (mHandler != null)
            mHandler.onPausedChanged(paused);

		// updateNotification reads mFile's name, so this needs a loaded file.
		updateNotification();
		broadcastPlaybackState();

		if (paused)
			mWakeLock.release();
		else
			mWakeLock.acquire();
	}
	
	/**
	 * Runs from the seek listener set in play(File).
	 */
	private void onSeekComplete()
	{
        mRemoteControlClient.setPlaybackState(isPaused() ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING);

		if (mHandler != null)
            mHandler.onSeekComplete();
	}
	
	public void onCallStart()
	{
		// Nothing to pause with no file loaded.
		if (null == mFile)
			return;

		// The OR keeps the flag through ringing then off-hook: the first call records playing, the
		// second finds the player already paused.
		mForcedPause = mForcedPause || mMP.isPlaying();
		mMP.pause();
		onPausedChanged(true);
	}
	
	public void onCallEnd()
	{
		// Resumes only if a call interrupted playback that is still loaded. Else nothing changed.
		if (!mForcedPause || null == mFile)
			return;

		mMP.start();
		mForcedPause = false;
		onPausedChanged(!mMP.isPlaying());
	}
	
	/**
	 * Resumes only playback that an unplug paused; resume reports playing, which clears
	 * mUnplugPause.
	 */
	public void onHeadsetPlugged()
	{
		if (mUnplugPause && null != mFile)
			resume();
	}
	
	public void onHeadsetUnplugged()
	{
		// Nothing to pause with no file loaded.
		if (null == mFile)
			return;

		// The OR keeps the flag when "becoming noisy" and the unplug both report one unplug.
		final boolean unplugPause = mUnplugPause || mMP.isPlaying();
		pause();
		// Set after pause, because pause goes through onPausedChanged, which clears the flag.
		mUnplugPause = unplugPause;
	}
	
   	/**
   	 * Reports the current file at once, null when stopped, so a new listener starts in step with
   	 * the service.
   	 */
   	@Override
	public void setListener(IPlayerListener handler)
	{
		synchronized (this)
        {
			mHandler = handler;
			
			if (mHandler != null)
                mHandler.onPlayerPlay(mFile);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	/**
	 * Ringing and off-hook both count as a call starting, so an answered call calls onCallStart
	 * twice; idle ends it.
	 */
	private class EndCallListener extends PhoneStateListener
	{
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
		{
            if (TelephonyManager.CALL_STATE_RINGING == state)
                onCallStart();
            else if (TelephonyManager.CALL_STATE_OFFHOOK == state)
                onCallStart();
            else if (TelephonyManager.CALL_STATE_IDLE == state)
                onCallEnd();
        }
    }

    /**
     * Turns broadcasts into plug and unplug events; becoming noisy always counts as an unplug.
     */
    private class HeadsetMediaConnectionReceiver extends BroadcastReceiver
    {
    	/**
    	 * Last seen plug state; starts false, so a state-0 report with no earlier plugged one does
    	 * not pause.
    	 */
    	private boolean mHeadsetPlugged = false;
    	
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	final String action = intent.getAction();
        	
        	if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        		onHeadsetUnplugged();
        	else if (Intent.ACTION_HEADSET_PLUG.equals(action))
                handleHeadset(intent);
        }

        private void handleHeadset(Intent intent)
        {
    		// A plug broadcast without a state extra is ignored.
    		if (!intent.hasExtra("state"))
    			return;
    		
    		final int state = intent.getIntExtra("state", 0);
    		
			// Only state 1 resumes, but any nonzero state is stored as plugged.
			if (1 == state)
				onHeadsetPlugged();
			else if (mHeadsetPlugged)
				onHeadsetUnplugged();
			mHeadsetPlugged = 0 != state;
        }
    }

	/**
	 * True only when a service of this class from this package has been started; one that is only
	 * bound does not count.
	 */
	public static boolean isRunning(Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the limit cuts none off.
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
		String packageName = context.getPackageName();
		String className = PlayerService.class.getName();

		for (ActivityManager.RunningServiceInfo service : runningServices)
		{
			if (packageName.equals(service.service.getPackageName()) &&
				className.equals(service.service.getClassName()) &&
				service.started)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * On Android O and later, creates the silent "default" channel once per instance; the id is
	 * returned on every version.
	 */
	private String getNotificationChannel()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mChannelCreated)
		{
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel(
					"default",
					getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setSound(null, null);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(notificationChannel);
			mChannelCreated = true;
		}

		return "default";
	}

	/**
	 * Makes the builder once: an ongoing notification whose tap reopens MainActivity with
	 * CLEAR_TOP, alerting only the first time it is posted.
	 */
	private void createNotification()
	{
		if (mBuilder != null)
			return;

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		mBuilder = new NotificationCompat.Builder(getApplicationContext(), getNotificationChannel());
		mBuilder.setOngoing(true);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		mBuilder.setOnlyAlertOnce(true);
		createRemoteViews();
	}
	
	/**
	 * Makes the button intents on first use, then builds a fresh layout with the file name and
	 * button clicks and sets it on the builder; needs mFile set.
	 */
	@SuppressLint("UseSparseArrays")
	private void createRemoteViews()
	{
		if (mIntents == null)
		{
			mIntents = new HashMap<>();
			addPI(R.id.btn_prev, R.drawable.ic_media_prev, "previous");
			addPI(R.id.btn_stop, R.drawable.ic_media_stop, "stop");
			addPI(R.id.btn_play_pause, R.drawable.ic_media_pause, "togglepause");
			addPI(R.id.btn_next, R.drawable.ic_media_next, "next");
		}

		mNotificationView = new RemoteViews(getPackageName(), R.layout.notification_player);
		mNotificationView.setTextViewText(R.id.lbl_title, mFile.getName());

		for (Map.Entry<Integer, PendingIntent> entry : mIntents.entrySet())
			mNotificationView.setOnClickPendingIntent(entry.getKey(), entry.getValue());

		mBuilder.setContent(mNotificationView);
	}

	private void addPI(int btn, int iconId, String action)
	{
		// The request code is the icon id, so each button gets its own PendingIntent; with one
		// code the four intents, differing only in extras, would share one and send the same
		// command.
		PendingIntent pi = PendingIntent.getService(this, iconId, new Intent(this, PlayerService.class).putExtra("command", action), 0);
		mIntents.put(btn, pi);
	}

	/**
	 * Rebuilds the layout, picks the play or pause icon from the player's state, writes the file
	 * name and tag line, then posts through updateNotificationTime; reading the tags also
	 * broadcasts them.
	 */
	private Notification updateNotification()
	{
		if (mBuilder == null)
			createNotification();

		createRemoteViews();
		final String title = mFile.getName();
		final String tags = getSongTitle();

		int playBtnIcon = isPaused() ? R.drawable.ic_media_play : R.drawable.ic_media_pause;

		mNotificationView.setImageViewResource(R.id.btn_play_pause, playBtnIcon);
		mNotificationView.setTextViewText(R.id.lbl_title, title);
		mNotificationView.setTextViewText(R.id.lbl_tags, tags);

		return updateNotificationTime();
	}

	/**
	 * Only refreshes the progress bar, with duration as maximum and position as value, both in ms,
	 * and reposts notification 1; mUpdater calls it each second.
	 */
	private Notification updateNotificationTime()
	{
		if (mBuilder == null)
			createNotification();

		mNotificationView.setProgressBar(R.id.progressBar, getDuration(), getPosition(), false);
		Notification n = mBuilder.build();
		mNotificationManager.notify(1, n);

		return n;
	}

	private void clearNotification()
	{
		// Removes the notification along with foreground status.
		stopForeground(true);
	}

	/**
	 * Sends the music play state broadcast, playing only when tags are given; null tags also clear
	 * the remote control's metadata.
	 */
	private void broadcastTags(MetadataRetriever.SongMeta tags)
	{
		Intent intent = new Intent("com.android.music.playstatechanged");
		intent.putExtra("playing", tags != null);
        if (tags != null)
        {
            intent.putExtra("track", tags.title);
            intent.putExtra("album", tags.album);
            intent.putExtra("artist", tags.artist);
            intent.putExtra("songid", tags.id);
            mRemoteControlClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, tags.title)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.album)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.artist)
                        .apply();
        }
        else
        {
            mRemoteControlClient.editMetadata(true).apply();
        }
		sendBroadcast(intent);
	}

	/**
	 * STOPPED whenever no file is loaded; otherwise paused or playing as the player reports.
	 */
	private void broadcastPlaybackState()
	{
		int newState = RemoteControlClient.PLAYSTATE_STOPPED;

		if (mMP != null && mFile != null)
			newState = isPaused() ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING;

        mRemoteControlClient.setPlaybackState(newState);
	}

	/**
	 * Joins artist and title with " - " only when both are non-empty: artist "A" and title "T"
	 * give "A - T", an empty artist gives "T", and no tags give an empty string.
	 */
	private String getSongTitle()
	{
		final MetadataRetriever.SongMeta tags = MetadataRetriever.getTags(mFile);
        broadcastTags(tags);
        if (tags == null)
            return "";

		StringBuilder bld = new StringBuilder();

		bld.append(tags.artist);
        if (!tags.artist.isEmpty() && !tags.title.isEmpty())
		    bld.append(" - ");
		bld.append(tags.title);

		return bld.toString();
	}
}
