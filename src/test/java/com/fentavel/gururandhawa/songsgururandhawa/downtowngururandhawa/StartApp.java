/*
 * Lists this app's launcher activities by asking the package manager for
 * ACTION_MAIN/CATEGORY_LAUNCHER entries, then builds each one by reflection from the launch
 * intent. Every screen is assumed to be an AppCompatActivity with an AudioListAdapter on
 * R.id.recycler. Output goes to standard output only, and there are no assertions.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, under Robolectric: each launcher entry of the manifest is opened
 * from its launcher intent, and what the screen shows is printed before and after a tap on the
 * first row. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // setPackage limits the query to this app's own entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            Intent launch = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            // The class is loaded by the manifest's name, so any launcher activity runs through
            // the same steps.
            Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            // Runs queued work so the list is filled before printing.
            host.run();
            System.out.println("== " + entry.activityInfo.name);
            System.out.println("title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            AudioListAdapter rows = (AudioListAdapter) list.getAdapter();
            for (int row = 0; row < rows.getItemCount(); row++) {
                AudioItem item = (AudioItem) rows.getItem(row);
                // Rows at or past the number of laid-out children have no view yet, and they are
                // marked as below the fold.
                System.out.println("row " + row + ": " + item.title + " | " + item.description + (row < list.getChildCount() ? "" : " (below the fold)"));
            }
            show(screen);
            // Clicks the first laid-out row view, not the adapter item.
            list.getChildAt(0).performClick();
            host.run();
            System.out.println("after a tap on the first row:");
            show(screen);
        }
    }

    private static void show(Activity screen) {
        System.out.println("track: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + " | " + text(screen.getWindow().getDecorView(), R.id.time_current) + " / " + text(screen.getWindow().getDecorView(), R.id.time_total)
                + " | showing " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
    }

    private static CharSequence text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // An id absent from this screen prints as empty instead of failing.
        return view == null ? "" : view.getText();
    }
}
