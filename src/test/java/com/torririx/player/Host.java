package com.torririx.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.torririx.player.service.PlayerService;
import com.torririx.player.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part of Android, which Robolectric leaves to the start and the tests: the device's
 * storage, permissions granted as a user would, media info for every file, and a started
 * PlayerService that runs, is listed as running while started, and binds.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class Host extends ShadowContextImpl {
    public static final int TRACK_MS = 60_000;
    private static PlayerService sService;
    private static int sStartId;
    private static ActivityController<MainActivity> sActivity;

    @Implementation
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        if (!PlayerService.class.getName().equals(name.getClassName()))
            return name;
        Application app = RuntimeEnvironment.getApplication();
        boolean created = sService != null;
        if (!created) {
            sService = Robolectric.buildService(PlayerService.class, intent).get();
            shadowOf(app).setComponentNameAndServiceForBindService(name, sService.onBind(intent));
        }
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = name;
        info.started = true;
        listRunning(Collections.singletonList(info));
        // As on Android, the service is created and started later on the main thread.
        PlayerService service = sService;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!created)
                service.onCreate();
            service.onStartCommand(intent, 0, ++sStartId);
        });
        return name;
    }

    /** What ActivityManager.getRunningServices lists from now on. */
    private static void listRunning(List<ActivityManager.RunningServiceInfo> services) {
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** A service that stops itself is no longer listed as started. */
    @Implements(android.app.Service.class)
    public static class StoppingService extends ShadowService {
        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            listRunning(new ArrayList<>());
        }
    }

    /** As on Android, a new listener hears the current call state later, on the main thread. */
    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        @Override
        protected void initListener(PhoneStateListener listener, int flags) {
            new Handler(Looper.getMainLooper()).post(() -> super.initListener(listener, flags));
        }
    }

    public static PlayerService service() {
        return sService;
    }

    /** storage is the device's storage; its Music folder is what the first run offers. */
    public static ActivityController<MainActivity> launch(Path storage) {
        sService = null;
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Android tells a connection nothing when it unbinds.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        sActivity = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return sActivity;
    }

    /** Closes the last launched activity, ends the app's process with its service and launches anew. */
    public static MainActivity restart(Path storage) {
        sActivity.pause().stop().destroy();
        listRunning(new ArrayList<>());
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        return launch(storage).get();
    }

    /** Makes the files under storage, launches, takes Music on the first-run dialog and closes the help. */
    public static MainActivity start(Path storage, String... files) throws Exception {
        files(storage.toFile(), files);
        MainActivity activity = launch(storage).get();
        answer(true);
        answer(true);
        return activity;
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Yes or no on the dialog that shows. */
    public static void answer(boolean yes) {
        dialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
    }

    /** Picks item i of the list of the dialog that shows. */
    public static void choose(int i) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle(0);
    }

    /** The action bar's menu, as it shows now. */
    public static Menu menu(MainActivity activity) {
        idle(0);
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Does the action bar's item id. */
    public static void menu(MainActivity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        idle(0);
    }

    /** Lets ms of time pass on the main thread. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible rows of a list: the text of each row's "title". */
    public static List<String> rows(RecyclerView list) {
        layout(list.getRootView());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return rows;
    }

    /** Lays the screen out as a 480 x 800 display would. */
    public static void layout(View screen) {
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
    }

    /** The row of a list whose title is name. */
    public static View row(RecyclerView list, String name) {
        int i = rows(list).indexOf(name);
        return i < 0 ? null : list.getChildAt(i);
    }

    /** Touches view and drags it by dx, dy across list, as a finger would. */
    public static void drag(RecyclerView list, View view, float dx, float dy) {
        layout(list.getRootView());
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float step = Math.min(i, 10) / 10f;
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x + dx * step, y + dy * step, 0));
            idle(16);
        }
        idle(1000);
    }

    /** Makes the files under root, each path relative and with '/'; a path ending in '/' is a folder. */
    public static void files(File root, String... paths) throws Exception {
        for (String path : paths) {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            if (path.endsWith("/"))
                file.mkdirs();
            else
                java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        }
    }
}
