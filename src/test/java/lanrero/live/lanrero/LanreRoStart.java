package lanrero.live.lanrero;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays the host's part. It opens MainActivity as the launcher does, picks the
 * second particle set, presses "Set wallpaper", starts the service that the button's intent names,
 * creates and shows its engine, touches it twice, and saves one frame as target/wallpaper-frame.png.
 * Run it with: mvn test -Dtest=LanreRoStart
 */
@RunWith(RobolectricTestRunner.class)
public class LanreRoStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        GridView grid = activity.findViewById(R.id.grid);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        activity.findViewById(R.id.setwallpaper).performClick();

        Intent preview = shadowOf(activity).getNextStartedActivity();
        ComponentName component = preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        WallpaperService service = Robolectric.buildService(
                Class.forName(component.getClassName()).asSubclass(WallpaperService.class)).create().get();

        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 500, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, 250, 0));

        // Robolectric's surface gives no canvas, so the frame is drawn onto a bitmap instead.
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        ((LanreRoService.MyWallpaperEngine) engine).drawFrame(new Canvas(frame));
        File png = new File("target/wallpaper-frame.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wallpaper frame written to " + png.getPath());
    }
}
