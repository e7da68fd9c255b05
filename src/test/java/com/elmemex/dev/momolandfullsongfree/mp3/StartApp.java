/*
 * Finds the launcher activity through the package manager rather than by name, so it follows
 * whatever the manifest declares. setup() takes the activity through create, start and resume
 * before its list is read. The rows, title and rendered window are then taken from that one
 * running activity.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would (mvn -q test -Dtest=StartApp): opens the manifest's launcher
 * activity, prints its title and list rows and saves target/screen.png. It does the host's part
 * only (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next statement needs its component.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list may still be empty when setup returns, so reading waits until the row count is
        // above zero.
        host.runUntil(() -> list.getChildCount() > 0);

        System.out.println("Title: " + activity.getTitle());
        // Only rows the RecyclerView has laid out are children, so rows below the visible area are
        // not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode lets draw put
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
