/*
 * Hosts a two-page player screen: a file tree and a queue in a pager, a player panel with seek bar
 * and time labels, and an action bar whose menu switches between idle and active layouts. Playback
 * runs in PlayerService; the activity binds only when the service is already running, registers
 * itself as listener, and answers play, stop, pause and seek callbacks by showing the panel and
 * running a 500 ms refresh loop. Permissions gate init, which asks for a music root or shows help
 * once. The lowercased search text is the files filter, which the file page reads back through
 * IPlayer.
 */
package com.torririx.player.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torririx.player.App;
import com.torririx.player.R;
import com.torririx.player.events.FileQueueUpdated;
import com.torririx.player.model.FileQueue;
import com.torririx.player.model.State;
import com.torririx.player.model.State.eMode;
import com.torririx.player.service.IPlayerService;
import com.torririx.player.service.PlayerService;
import com.torririx.player.ui.files.FilesPageController;
import com.torririx.player.ui.queue.QueueController;
import com.torririx.player.utility.IOUtility;

import java.io.File;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements  IPlayerService.IPlayerListener, SeekBar.OnSeekBarChangeListener, IPlayer {
    /**
     * Both must be granted before init runs; if either is still missing after the request, the
     * activity finishes.
     */
    private static final String PERMISSIONS[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private View mViewPlayer;
    private SeekBar mSeekBar;
    private TextView mLblElapsed, mLblLeft;
    private ViewPager mPager;

    private IPlayerService mPlayerService;
    private QueueController mQueuePageController;
    private FilesPageController mFilesPageController;
    private Handler m_updateTimer = new Handler();

    /**
     * Runs on the main thread: each run refreshes the seek bar, then reposts itself 500 ms later
     * until stopUIUpdates removes it. onPlayerPlay posts the first run after 200 ms.
     */
    private Runnable m_updater = new Runnable() {
        //Interface method to run the UI update
        public void run() {
            syncSeekBar();
            m_updateTimer.postDelayed(m_updater, 500);
        }
    };

    /**
     * mInTrack is set while the user drags the bar, and mInSeek from a seek request until
     * onSeekComplete or a new track. Either one makes syncSeekBar skip, so the bar is not snapped
     * back to the old position.
     */
    private boolean mInTrack = false, mInSeek = false;
    /**
     * Lowercase search text; empty means no filter.
     */
    private String mFilesFilter = "";

    private Menu mMenu;
    private MenuItem mSearchItem, mPlayBtn;

    /**
     * Raised only for the duration of invalidateOptionsMenu in updateActionBar, so query-change
     * and collapse callbacks fired in that window return early and leave the filter alone.
     */
    private boolean mHackInMenuSetup = false; // TODO: как правильно то сделать???
    private SearchView.OnQueryTextListener m_searchHandler = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (mHackInMenuSetup)
                return true;

            // Lowercased with the device locale, so "Rock" becomes "rock"; the file list is then
            // rebuilt through onDirChanged(null).
            mFilesFilter = newText.toLowerCase(Locale.getDefault());
            mFilesPageController.onDirChanged(null);

            return false;
        }
    };

    private MenuItem.OnActionExpandListener mSearchExpandListener = new MenuItem.OnActionExpandListener() {
        public boolean onMenuItemActionExpand(MenuItem item) {
            // hide all other items except me
            for (int i = 0; mMenu.size() != i; ++i) {
                MenuItem mi = mMenu.getItem(i);
                mi.setVisible(item.equals(mi));
            }
            return true;
        }

        public boolean onMenuItemActionCollapse(MenuItem item) {
            if (mHackInMenuSetup)
                return true;

            for (int i = 0; mMenu.size() != i; ++i)
                mMenu.getItem(i).setVisible(true);

            // Collapsing clears the filter and rebuilds the file list, except during a menu
            // rebuild.
            mFilesFilter = "";
            mFilesPageController.onDirChanged(null);
            return true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The queue is loaded only when empty, so a queue already held in App state is not
        // reloaded over itself.
        FileQueue fileQueue = App.getState().getQueue();
        if (fileQueue.size() == 0)
            fileQueue.load(this);

        // инициализируем контроллеры страниц
        mFilesPageController = new FilesPageController(this);
        mQueuePageController = new QueueController(this);
        hookUI(); // прицеп к вьюхам

        if (hasPermissions())
            init();
        else{
            // The request code is never checked in onRequestPermissionsResult, which re-checks
            // every permission instead.
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
    }

    private boolean hasPermissions(){
        for (String perm : PERMISSIONS){
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    private void init(){
        // A missing files root comes first; help is then checked only after the user accepts the
        // music folder in that dialog.
        if (mFilesPageController.needFilesRoot()){
            showNeedRootDir(); // запрос на установку корневой директории
        } else {
            checkHelp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (hasPermissions()){
            init();
        } else{
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateActionBar();

        // Bind only to a service that is already running; otherwise the panel is hidden and the
        // refresh loop stopped, matching the idle state.
        if (PlayerService.isRunning(getApplicationContext())) {
            hookService();
        } else {
            // либо не цепляемся и состояние панели плеера обновляем сами, либо panel.prepare();
            mViewPlayer.setVisibility(View.GONE);
            setTitle(R.string.app_name);
            stopUIUpdates();
        }

        notifyListAdapters();

        // Registered here and unregistered in onPause, so queue events arrive only while the
        // screen is in front.
        EventBus.getDefault().register(this);
    }

    private void notifyListAdapters(){
        mFilesPageController.notifyDataSetChanged();
        mQueuePageController.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FileQueueUpdated event) {
        mQueuePageController.onQueueUpdated();
    }

    @Override protected void onPause() {
        EventBus.getDefault().unregister(this);

        // The queue is saved and the service unbound on every pause; onResume binds again.
        mQueuePageController.store(this);
        unhookService(); // от плеера
        super.onPause();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }

    @Override public void onBackPressed()
    {
        // On the files page, back first moves up a directory; only when goUp returns false, or on
        // the queue page, is the exit dialog shown.
        if ((mPager.getCurrentItem() == 0) && (mFilesPageController.goUp()))
            return;

        reqExit();
    }

    private void reqExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dlg_leave_title);
        // Confirming goes through exit, which stops playback before finishing.
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> exit());
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void hookUI() {
        mSeekBar = findViewById(R.id.seekBar);
        mViewPlayer = findViewById(R.id.cntPlayer);
        mViewPlayer.setVisibility(View.GONE);
        mLblElapsed = findViewById(R.id.lbl_elapsed);
        mLblLeft = findViewById(R.id.lbl_left);
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new PlayerPagerAdapter());


        // TODO: продолбать дурную фичу скроллинга при нажатии елы... через холдер переделать если придется когда руки дойдут
        mLblElapsed.setOnClickListener(view -> {
            if (mPlayerService == null)
                return;

            // mInSeek keeps the refresh loop from moving the bar until the seek completes.
            mInSeek = true;
            // Back 5 s, floored at 0; at 3200 ms this seeks to 0.
            mPlayerService.seekTo(Math.max(mPlayerService.getPosition() - 5000, 0));
        });
        // Tapping the remaining time seeks forward 5 s, capped at the duration; at 178000 of
        // 180000 ms it seeks to 180000.
        mLblLeft.setOnClickListener(view -> {
            if (mPlayerService == null)
                return;

            mInSeek = true;
            mPlayerService.seekTo(Math.min(mPlayerService.getPosition() + 5000, mPlayerService.getDuration()));
        });

        // Both page views live in the activity layout; the pager adapter returns these same views
        // instead of inflating pages.
        mFilesPageController.attachToView(findViewById(R.id.fileList), this);
        mQueuePageController.attachView(findViewById(R.id.queue), this);
    }

    private void stopUIUpdates() {
        m_updateTimer.removeCallbacks(m_updater);
    }

    private void cmdGoToCurrent() {
        if (mPlayerService == null)
            return;

        File fnFile = mPlayerService.getCurrent();
        if (fnFile == null)
            return;

        // On the files page the current file is focused in the tree; on the queue page focus moves
        // only when the playback mode is queue.
        if (mPager.getCurrentItem() == 0) {
            mFilesPageController.focus(fnFile);
        } else {
            if (eMode.queue == App.getState().getMode())
                mQueuePageController.focus();
        }
    }

    private void cmdNext()
    {
        if (mPlayerService != null)
            mPlayerService.nextFile();
    }

    private void cmdPrev()
    {
        if (mPlayerService != null)
            mPlayerService.prevFile();
    }

    private void cmdStop() {
        if (mPlayerService != null)
            mPlayerService.playerStop();
    }

    private void cmdTogglePlay() {
        if (mPlayerService != null)
            mPlayerService.togglePlay();
    }

    // TODO: константы в резы
    // IPlayer
    @Override
    public void play(File file, eMode mode, String filter) {
        State state = App.getState();
        state.set(mode, filter);

        // Only the three listed modes produce a toast; the subdirs message names the state's root.
        if (eMode.current == mode) {
            toast(getResources().getString(R.string.toast_playing_dir_only));
        } else if (eMode.subdirs == mode) {
            toast(getResources().getString(R.string.toast_playing_dir, state.getRoot()));
        } else if (eMode.queue == mode) {
            toast(getResources().getString(R.string.toast_playing_queue));
        }

        // With a bound service the file is handed over directly; otherwise the service is started
        // in the foreground with the path in the FILE_NAME extra and then bound, and hookService
        // binds only if isRunning already reports it.
        if (mPlayerService != null) {
            mPlayerService.play(file);
        } else {
            ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), PlayerService.class).putExtra("FILE_NAME", file.toString()));
            hookService();
        }
    }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); }

    protected void syncSeekBar()
    {
        if ((mInTrack) || (mInSeek))
            return;

        // With no service, position stays 0 and duration -1, so progress is 0, elapsed shows 00:00
        // and left is -1 ms, shown as -00:00.
        int iCurrent = 0, iDur = -1;
        if (mPlayerService != null) {
            iCurrent = mPlayerService.getPosition();
            iDur = mPlayerService.getDuration();
        }

        int iDur_left = iDur - iCurrent;

        // Multiplying before dividing keeps integer precision: with max 100, position 90000 and
        // duration 180000 ms, progress is 100*90000/180000 = 50.
        mSeekBar.setProgress((mSeekBar.getMax() * iCurrent) / iDur);
        mLblElapsed.setText(formatTime(iCurrent, false));
        mLblLeft.setText(formatTime(iDur_left, true));
    }

    /**
     * Whole seconds as mm:ss, with a leading minus for remaining time; 125400 ms gives 02:05 or
     * -02:05. Minutes never roll into hours, so 3725000 ms gives 62:05.
     */
    public static String formatTime(int dur, boolean isDownStart)
    {
        int secs = dur / 1000;
        return String.format(Locale.ENGLISH, isDownStart ? "-%02d:%02d" : "%02d:%02d", (secs / 60), (secs % 60));
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  }
    @Override public void onStartTrackingTouch(SeekBar seekBar) { mInTrack = true; }
    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        mInTrack = false;

        if (mPlayerService == null)
            return;

        mInSeek = true;
        // Maps bar progress back to milliseconds; progress 25 of 100 on a 200000 ms track seeks to
        // 50000.
        mPlayerService.seekTo((seekBar.getProgress() * mPlayerService.getDuration()) / seekBar.getMax());
    }

    /**
     * Service callback when a file starts: shows the panel, rebuilds the menu, clears any pending
     * seek, syncs once, then attaches the bar listener and starts the refresh loop after 200 ms.
     */
    public void onPlayerPlay(File file) {
        mViewPlayer.setVisibility(View.VISIBLE);

        updateActionBar();
        setTitle(file.getName());
        setPlayBtnIcon(false);

        mInSeek = false;
        syncSeekBar();

        mSeekBar.setOnSeekBarChangeListener(this);
        m_updateTimer.postDelayed(m_updater, 200);

        notifyListAdapters();
    }

    /**
     * Undoes onPlayerPlay: hides the panel, restores the app title and ends the refresh loop.
     */
    public void onPlayerStop() {
        mViewPlayer.setVisibility(View.GONE);
        updateActionBar();
        setTitle(R.string.app_name);

        stopUIUpdates();
        notifyListAdapters();
    }

    private void updateActionBar() {
        // The flag covers only search callbacks made during this call.
        mHackInMenuSetup = true;
        invalidateOptionsMenu();
        mHackInMenuSetup = false;
    }

    /**
     * Clears the flag set by tap or drag seeks, so syncSeekBar resumes.
     */
    @Override public void onSeekComplete() { mInSeek = false; }
    @Override public void onPausedChanged(boolean paused) { setPlayBtnIcon(paused); }

    private void setPlayBtnIcon(boolean paused) {
        if (mPlayBtn != null)
            mPlayBtn.setIcon(paused ? R.drawable.ic_media_play : R.drawable.ic_media_pause);
    }

    @Override public String getFilesFilter() { return mFilesFilter; }
    @Override public void resetFilter() {
        mFilesFilter = "";
        // Collapsing fires the collapse listener, which also rebuilds the file list.
        if (mSearchItem.isActionViewExpanded())
            mSearchItem.collapseActionView();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        mMenu = menu;

        // The active layout is used only when a bound service has a current file, and mPlayBtn is
        // looked up only in that layout.
        boolean hasCurrent = (mPlayerService != null) && (mPlayerService.getCurrent() != null);
        getMenuInflater().inflate(hasCurrent ? R.menu.menu_player_active :R.menu.menu_player, menu);

        // A new SearchView is attached on each menu rebuild, wired to the shared query and expand
        // listeners.
        SearchView searchView = new SearchView(this);
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(m_searchHandler);
        mSearchItem = menu.findItem(R.id.menu_search);
        mSearchItem.setActionView(searchView);
        mSearchItem.setOnActionExpandListener(mSearchExpandListener);

        if (hasCurrent) {
            mPlayBtn = menu.findItem(R.id.menu_play);
            setPlayBtnIcon(mPlayerService.isPaused());
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_current_track) {
            cmdGoToCurrent();
        } else if (id == R.id.menu_stop) {
            cmdStop();
        } else if (id == R.id.menu_play) {
            cmdTogglePlay();
        } else if (id == R.id.menu_next) {
            cmdNext();
        } else if (id == R.id.menu_prev) {
            cmdPrev();
        } else if (id == R.id.menu_exit) {
            exit();
        } else if (id == R.id.menu_help) {
            showHelp();
        } else {
            return super.onOptionsItemSelected(item); // TODO: это чтоли?
        }

        return true;
    }

    private boolean mBound = false;
    /**
     * Rebinds from scratch: any earlier binding is dropped first, so one connection is held. Flag
     * 0 does not create the service, hence the isRunning check above.
     */
    protected void hookService() {
        if (!PlayerService.isRunning(getApplicationContext()))
            return;

        // убиваем соединение
        try {
            if (mBound)
                unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mBound = bindService(new Intent(this, PlayerService.class), mConnection, 0);
    }

    /**
     * The listener is detached before unbinding, so the service stops calling back into a paused
     * activity.
     */
    private void unhookService() {
        if (!mBound)
            return;

        stopUIUpdates(); // todo: нужно ?

        mBound = false;

        // отцепляем listener от сервиса
        if (mPlayerService != null) {
            mPlayerService.setListener(null);

            mPlayerService = null;
        }

        // отцепляемся от сервиса
        unbindService(mConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Casts to PlayerService.LocalBinder, so this works only with the in-process service;
            // the play icon and menu are then synced to its paused and current-file state.
            mPlayerService = ((PlayerService.LocalBinder)service).getService();
            mPlayerService.setListener(MainActivity.this);  // Tells the service we have now been connected to it so that it can call us back

            setPlayBtnIcon(mPlayerService.isPaused());
            updateActionBar();
        }

        // Called when the connection with the service disconnects (crashes(
        public void onServiceDisconnected(ComponentName className) {
            // This should not happen
            stopUIUpdates(); // stop being attentive to the service because we lost the connection. This should not actually happen though

            // The service is dropped and the menu rebuilt, so commands become no-ops until
            // hookService binds again.
            mPlayerService.setListener(null);
            mPlayerService = null;

            updateActionBar();
        }
    };

    private void showNeedRootDir()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

        builder.setTitle(getString(R.string.dlg_need_root_title));

        // If the public Music folder exists, accepting stores it through App.getFilter(), opens it
        // and checks help; otherwise only an informational message with OK is shown.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (dir.exists()) {
            builder.setMessage(getString(R.string.dlg_need_root_text_music, dir.toString()));
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                App.getFilter().set(dir.toString(), true);
                mFilesPageController.gotoDir(dir);
                checkHelp();
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setMessage(R.string.dlg_need_root_text);
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }

    private void checkHelp() {
        // Help shows at most once on its own: showHelp records help_displayed each time it opens,
        // including from the menu.
        SharedPreferences prefs = getSharedPreferences("state", MODE_PRIVATE);

        if (prefs.getBoolean("help_displayed", false))
            return;

        showHelp();
    }

    private void showHelp() {
        // The raw help resource is HTML, loaded into a WebView with no base URL.
        String help = IOUtility.readAll(getResources().openRawResource(R.raw.help));

        WebView wvHelp = (WebView) LayoutInflater.from(this).inflate(R.layout.dialog_help, null);
        wvHelp.loadDataWithBaseURL(null, help, "text/html","UTF-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

        builder.setTitle(getString(R.string.action_help));
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setView(wvHelp);
        builder.show();

        getSharedPreferences("state", MODE_PRIVATE).edit().putBoolean("help_displayed", true).apply();
    }

    /**
     * Stops playback before closing, so leaving through the menu or the exit dialog also ends the
     * track.
     */
    private void exit() {
        if (mPlayerService != null)
            mPlayerService.playerStop();

        finish();
    }

    @Override
    public File getPlayedFile() { return (mPlayerService != null? mPlayerService.getCurrent() : null); }

    @Override public QueueController getQueuePageController() { return mQueuePageController; }
    @Override public FilesPageController getFilesPageController() { return mFilesPageController; }


    private class PlayerPagerAdapter extends PagerAdapter {
        // это не много не правильно все, но пофиг пока, лучше холдеры изобрести уже
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Positions 0 and 1 return the files and queue views from the layout, and
            // isViewFromObject matches them by identity; cmdGoToCurrent and onBackPressed rely on
            // position 0 being the files page.
            switch (position) {
                case 0: return container.findViewById(R.id.fileList);
                case 1: return container.findViewById(R.id.queue);
                default: return null;
            }
        }

        @Override public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_filetree : R.string.tab_queue);
        }

        @Override public int getCount() { return 2; }
        @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }
    }
}
