package com.nordeto.tfboysmusicalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in its host, Robolectric. Launches each album screen from its launcher
 * entry, runs the services the screens start, and prints each screen's label and the tracks it
 * lists; then touches the last screen's first track and prints the dialog that shows.
 * Run as README says: mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        try (AppHost host = new AppHost()) {
            ListView tracks = null;
            for (ResolveInfo entry : packages.queryIntentActivities(launcher, 0)) {
                Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
                        .setup().get();
                ListView list = tracks = screen.findViewById(R.id.tracks);
                host.services.until(() -> list.getCount() > 0);
                System.out.println(entry.loadLabel(packages));
                for (int i = 0; i < list.getCount(); i++) {
                    System.out.println("    " + list.getItemAtPosition(i));
                }
            }
            Activity screen = (Activity) tracks.getContext();
            System.out.println("Touched " + tracks.getItemAtPosition(0) + " of " + screen.getTitle() + ":");
            shadowOf(tracks).performItemClick(0);
            host.services.until(() -> shadowOf(screen).getDialogById(2) != null);
            AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
            System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        }
    }
}
