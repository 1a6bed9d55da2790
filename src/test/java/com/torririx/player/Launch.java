package com.torririx.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.torririx.player.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

/**
 * The start: Robolectric stands in for Android and launches MainActivity, with the folder that
 * -Dstorage names as the device's storage (its Music folder is what the first run offers).
 * -Dsteps takes comma-separated steps done as a user would: "yes" or "no" on the dialog that
 * shows, "pick:" and the index of the dialog's item to pick, a row's name to tap it, "long:" and a
 * name to long tap it, "add:" and a name to tap its add button, "menu:" and an item's id
 * (menu_next), "back". Prints what the screen shows and leaves it in target/screen.png. mvn test
 * skips this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launch(Paths.get(System.getProperty("storage", "music")).toAbsolutePath()).get();
        RecyclerView files = activity.findViewById(R.id.fileList);
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.equals("yes") || step.equals("no"))
                Host.answer(step.equals("yes"));
            else if (step.equals("back"))
                activity.onBackPressed();
            else if (step.startsWith("pick:"))
                Host.choose(Integer.parseInt(step.substring(5)));
            else if (step.startsWith("add:"))
                Host.row(files, step.substring(4)).findViewById(R.id.btnToPlaylist).performClick();
            else if (step.startsWith("menu:"))
                Host.menu(activity, activity.getResources().getIdentifier(step.substring(5), "id", activity.getPackageName()));
            else if (step.startsWith("long:"))
                Host.row(files, step.substring(5)).performLongClick();
            else if (!step.isEmpty())
                Host.row(files, step).performClick();
            Host.idle(1000);
        }
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Rows: " + Host.rows(files));
        System.out.println("Queue: " + Host.rows(activity.findViewById(R.id.queueList)));
        AlertDialog dialog = Host.dialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());

        View screen = activity.getWindow().getDecorView();
        Host.layout(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
