package com.rentevex.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the program with Robolectric as its host: launches AudioPlayerActivity, does the part of
 * the host that Robolectric leaves out (it creates the services that the app starts and binds),
 * prints the tracks that the screen shows and writes a screenshot. Not a test, and not in the
 * default test run: start it with `mvn test -Dtest=StartPlayer`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        RecyclerView trackList = activity.findViewById(R.id.track_list);

        // the app loads its playlist, finds none, builds it from its resources and saves it
        for (int i = 0; i < 500 && !new File(app.getFilesDir(), AudioPlayerActivity.PLAYLIST_FILENAME).exists(); i++) {
            runHost();
        }
        runHost();

        System.out.println("Tracks on the screen:");
        for (int i = 0; i < trackList.getChildCount(); i++) {
            View item = trackList.getChildAt(i);
            System.out.println("  " + ((TextView) item.findViewById(R.id.track_title)).getText()
                    + " - " + ((TextView) item.findViewById(R.id.track_state)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** Runs the recorded service starts in their services, lets the workers go on, idles the main looper. */
    private void runHost() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
                continue; // recorded by bindService: the bound service runs already
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
