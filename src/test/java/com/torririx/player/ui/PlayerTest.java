/*
 * Drives the player end to end under Robolectric: each test lays out a music folder in a temporary
 * directory, taps b.mp3 in the file list, and then acts through the options menu, seek bar,
 * notification views, media-button, telephony and headset broadcasts. Results are checked on the
 * running PlayerService and on views in MainActivity. The shared helpers come from Host. The setup
 * gives every test b.mp3 already playing, with a.mp3 before it and c.mp3 after it.
 */
package com.torririx.player.ui;

import static com.torririx.player.Host.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torririx.player.R;
import com.torririx.player.service.PlayerService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** Playback of Music/b.mp3, started by a tap, between a.mp3 and c.mp3. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Root for the fake music tree; JUnit creates it anew for each test and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Captured after the first tap in setup, so it refers to the service that is playing b.mp3.
     */
    private PlayerService service;

    @Before
    public void play() throws Exception {
        // Metadata is keyed by the exact path string, so it is built from the same temporary root
        // as the files and registered before the activity starts.
        ShadowMediaMetadataRetriever.addMetadata(new File(tmp.getRoot(), "Music/b.mp3").toString(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(new File(tmp.getRoot(), "Music/b.mp3").toString(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        // The D subfolder holds only d.mp3, which aFolderWhoseFilesAllFailStops uses as a folder
        // of one file.
        activity = start(tmp.getRoot().toPath(), "Music/a.mp3", "Music/b.mp3", "Music/c.mp3", "Music/D/d.mp3");
        row(activity.findViewById(R.id.fileList), "b.mp3").performClick();
        idle(0);
        service = service();
    }

    /**
     * Returns null when nothing is loaded, so tests can assert that playback stopped.
     */
    private String playing() {
        return service.getCurrent() == null ? null : service.getCurrent().getName();
    }

    private void key(int code) {
        // The key event is broadcast as a media-button intent, the same way a headset delivers it,
        // and the looper is then run so the receiver has acted before the caller asserts.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        idle(0);
    }

    @Test
    public void menuPlaysPausesSkipsGoesToCurrentAndStops() throws Exception {
        // The first play item toggles the running track to paused and the second resumes it.
        menu(activity, R.id.menu_play);
        assertTrue(service.isPaused());
        menu(activity, R.id.menu_play);
        assertFalse(service.isPaused());
        menu(activity, R.id.menu_next);
        // Six seconds into c.mp3, the following prev is expected to stay on c.mp3 and reset the
        // position below 5 s rather than step back. The second prev then moves to b.mp3.
        idle(6000);
        menu(activity, R.id.menu_prev);
        assertEquals("c.mp3", playing());
        assertTrue(service.getPosition() < 5000);
        menu(activity, R.id.menu_prev);
        assertEquals("b.mp3", playing());
        RecyclerView list = activity.findViewById(R.id.fileList);
        // Opening D moves the list away from the playing track's folder, so the current-track item
        // has something to undo.
        row(list, "D").performClick();
        menu(activity, R.id.menu_current_track);
        assertEquals(asList("..", "D", "a.mp3", "b.mp3", "c.mp3", ".."), rows(list));
        menu(activity, R.id.menu_stop);
        assertNull(playing());
        // Stopping must hide the player controls and restore the plain app title.
        assertEquals(View.GONE, activity.findViewById(R.id.cntPlayer).getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndSeek() {
        idle(30_000);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        TextView elapsed = activity.findViewById(R.id.lbl_elapsed), left = activity.findViewById(R.id.lbl_left);
        // The checks assume a 60 s track: half of max at 30 s, within 2 % of max.
        assertEquals(bar.getMax() / 2, bar.getProgress(), bar.getMax() / 50);
        // Tapping the remaining-time label skips forward 5 s, from 30 000 to 35 000 ms. Tapping
        // the elapsed label then skips back to 30 000.
        left.performClick();
        idle(0);
        assertEquals(35_000, service.getPosition(), 100);
        elapsed.performClick();
        idle(600);
        assertEquals(30_600, service.getPosition(), 100);
        assertEquals("00:30", elapsed.getText().toString());
        // 60 000 − 30 600 = 29 400 ms left, shown truncated as -00:29.
        assertEquals("-00:29", left.getText().toString());
        // The progress is set between the start and stop touch callbacks, so the seek happens only
        // on release. A quarter of 60 s gives 15 000 ms.
        activity.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 4);
        activity.onStopTrackingTouch(bar);
        idle(0);
        assertEquals(15_000, service.getPosition(), 100);
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsWork() {
        idle(30_000);
        // Notification id 1 is where the service posts its playback notification; applying its
        // RemoteViews to a FrameLayout inflates real views that can be clicked.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("b.mp3", ((TextView) view.findViewById(R.id.lbl_title)).getText().toString());
        assertEquals("Artist - Song", ((TextView) view.findViewById(R.id.lbl_tags)).getText().toString());
        assertEquals(30_000, ((ProgressBar) view.findViewById(R.id.progressBar)).getProgress(), 1000);
        // The last playstatechanged broadcast carries the newest tags. get() throws if none was
        // sent.
        Intent state = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.android.music.playstatechanged".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("Song", state.getStringExtra("track"));
        assertEquals("Artist", state.getStringExtra("artist"));
        view.findViewById(R.id.btn_play_pause).performClick();
        idle(0);
        assertTrue(service.isPaused());
        view.findViewById(R.id.btn_next).performClick();
        idle(0);
        assertEquals("c.mp3", playing());
        view.findViewById(R.id.btn_prev).performClick();
        idle(0);
        assertEquals("b.mp3", playing());
        view.findViewById(R.id.btn_stop).performClick();
        idle(0);
        assertNull(playing());
    }

    @Test
    public void mediaButtonsDriveTheRunningPlayerOnly() {
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("c.mp3", playing());
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(service.isPaused());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service.isPaused());
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(playing());
        while (shadowOf(app).getNextStartedService() != null);
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        // With the player stopped, a media key must not start the service again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void callPausesItsEndResumesAndUnpluggingPauses() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and then off-hook pauses playback; returning to idle resumes it because the
        // pause came from the call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(service.isPaused());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isPaused());
        // A pause made by the user before the call must survive the call's end, and the menu icon
        // stays on play.
        menu(activity, R.id.menu_play);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPaused());
        assertEquals(R.drawable.ic_media_play, shadowOf(menu(activity).findItem(R.id.menu_play).getIcon()).getCreatedFromResId());
        menu(activity, R.id.menu_play);
        // Unplugging (becoming noisy) pauses, and a later plug-in event resumes that automatic
        // pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());
        plug(1);
        assertFalse(service.isPaused());
    }

    /**
     * The headset plug intent carries state 1 for plugged in and 0 for unplugged.
     */
    private void plug(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle(0);
    }

    @Test
    public void callsAndHeadsetLeaveAUserPauseAndAStopAlone() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A user pause is not undone by a plug-in event.
        menu(activity, R.id.menu_play);
        plug(1);
        assertTrue(service.isPaused());
        menu(activity, R.id.menu_play);
        // Ringing arrives while playing, then the user pauses during the call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        menu(activity, R.id.menu_play);
        plug(0);
        // After a stop, call-end, ringing and headset events must leave nothing playing.
        menu(activity, R.id.menu_stop);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        plug(0);
        plug(1);
        assertNull(playing());
    }

    @Test
    public void helpShowsFromTheMenuAndExitStopsAndCloses() {
        menu(activity, R.id.menu_help);
        assertEquals(activity.getString(R.string.action_help), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        // Dismisses the help dialog so the menu can be used again.
        answer(true);
        menu(activity, R.id.menu_exit);
        assertNull(playing());
        // Exit both stops playback and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFolderWhoseFilesAllFailStops() {
        // Makes setting d.mp3 as the data source throw. Since it is the folder's only file,
        // playback has nothing left to try and must end stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(tmp.getRoot(), "Music/D/d.mp3").toString()), new IOException());
        RecyclerView list = activity.findViewById(R.id.fileList);
        row(list, "D").performClick();
        row(list, "d.mp3").performClick();
        idle(0);
        assertNull(playing());
    }
}
