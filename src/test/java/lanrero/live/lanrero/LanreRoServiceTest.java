/*
 * Robolectric tests that start LanreRoService alone, as the system would after a reboot, and drive
 * its engine directly: drawing, touch flags, frame scheduling and the particle cap. Each test
 * first clears the static state shared with MainActivity, so the engine has to decode its own
 * bitmaps. The static helpers startEngine, touch, frame and colours are also imported by
 * MainActivityTest. The colour checks match exact pixels of a drawn frame against the centre pixel
 * of each drawable.
 */
package lanrero.live.lanrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 4 and 5: the engine that the service creates, started as Android starts it after a reboot,
 * with MainActivity never opened.
 */
@RunWith(RobolectricTestRunner.class)
public class LanreRoServiceTest {
    /**
     * Frame size for every drawn frame; with integer division the sunlight band ends at 800 / 3 -
     * 50 = 266 - 50 = 216.
     */
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    /**
     * Static fields outlive one test, so without this reset a bitmap decoded or a set picked
     * earlier would leak in and hide whether the engine works on its own.
     */
    @Before
    public void resetSharedState() {
        MainActivity.finalbackground = null;
        MainActivity.sunlightbitmap = null;
        MainActivity.selectedparticle = MainActivity.particlesets[0];
    }

    /**
     * The host's steps are done by hand: create the service, ask it for an engine, then call
     * onCreate with the engine's holder; the cast gives access to drawFrame.
     */
    static LanreRoService.MyWallpaperEngine startEngine() {
        LanreRoService service = Robolectric.buildService(LanreRoService.class).create().get();
        LanreRoService.MyWallpaperEngine engine = (LanreRoService.MyWallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    static void touch(LanreRoService.MyWallpaperEngine engine, int x, int y) {
        // Sends a lone ACTION_DOWN with zero times and meta state, which is the only touch the
        // tests use.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The surface gives no canvas here, so a frame is drawn onto a bitmap. */
    static Bitmap frame(LanreRoService.MyWallpaperEngine engine) {
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        engine.drawFrame(new Canvas(frame));
        return frame;
    }

    /**
     * Samples the centre pixel of each decoded drawable; for example, a 64 by 64 image gives its
     * colour at (32, 32), and a frame pixel counts only on an exact ARGB match.
     */
    static List<Integer> colours(int... drawableIds) {
        List<Integer> colours = new ArrayList<>();
        for (int id : drawableIds) {
            Bitmap image = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
            colours.add(image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
        }
        return colours;
    }

    @Test
    public void startedAloneDrawsBackgroundSunlightStarsAndTouchedParticle() {
        LanreRoService.MyWallpaperEngine engine = startEngine();
        engine.onVisibilityChanged(true);
        touch(engine, 240, 600);
        Bitmap frame = frame(engine);

        int background = colours(R.drawable.finalbackground).get(0);
        int sunlight = colours(R.drawable.sunlight).get(0);
        List<Integer> stars = colours(MainActivity.twinklinstar);
        // The sunlight band is a third of the height, drawn 50 px above the top.
        int bandEnd = HEIGHT / 3 - 50;
        // Index 0 counts background pixels and index 1 counts sunlight pixels, split at bandEnd so
        // rows 0 to 215 go to inBand.
        int[] inBand = new int[2];
        int[] belowBand = new int[2];
        int starPixels = 0;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int pixel = frame.getPixel(x, y);
                int[] counts = y < bandEnd ? inBand : belowBand;
                if (pixel == background) counts[0]++;
                if (pixel == sunlight) counts[1]++;
                if (stars.contains(pixel)) starPixels++;
            }
        }
        // Above bandEnd the sunlight hides the background completely, and below it sunlight never
        // appears.
        assertEquals(0, inBand[0]);
        assertTrue(inBand[1] > 0);
        assertTrue(belowBand[0] > 0);
        assertEquals(0, belowBand[1]);
        assertTrue(starPixels > 0);
        // The selection was reset to the first set, so the touched point must show one of that
        // set's colours.
        assertTrue(colours(MainActivity.particlesets[0]).contains(frame.getPixel(240, 600)));
    }

    @Test
    public void engineIsCreatedWithTouchesEnabled() {
        // mWindowFlags is a private field of WallpaperService.Engine read by reflection; a clear
        // FLAG_NOT_TOUCHABLE bit means touches reach onTouchEvent.
        int flags = ReflectionHelpers.getField(startEngine(), "mWindowFlags");
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void framesAreScheduledOnlyWhileVisible() {
        // getNextScheduledTaskTime returns Duration.ZERO when nothing is queued on the main
        // looper, which is the sign that no frame is pending.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        LanreRoService.MyWallpaperEngine engine = startEngine();

        engine.onVisibilityChanged(true);
        // Running due tasks draws a frame that posts the next one, so a future task stays queued,
        // and it still does after 100 ms.
        looper.idle();
        assertNotEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        looper.idleFor(Duration.ofMillis(100));
        assertNotEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

        // Hiding must remove the pending frame callback at once, with no idle needed.
        engine.onVisibilityChanged(false);
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

        engine.onVisibilityChanged(true);
        looper.idle();
        // Losing the surface also cancels frames, and a touch afterwards must not start them
        // again.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        touch(engine, 10, 10);
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void particleCountStaysCappedAsTouchesGoOn() {
        LanreRoService.MyWallpaperEngine engine = startEngine();
        // Fields are reached by name, so renaming Particles or ParticlesLimit breaks this test;
        // the live list shows its size as touches go on.
        List<Particle> particles = ReflectionHelpers.getField(engine, "Particles");
        int limit = ReflectionHelpers.getField(engine, "ParticlesLimit");
        // Three times the limit of touches, each at a new point (i, i), so the cap is reached and
        // then pushed on.
        for (int i = 0; i < 3 * limit; i++) {
            touch(engine, i, i);
            // The cap is checked before a particle is added, so the list holds at most one more.
            assertTrue(particles.size() <= limit + 1);
        }
    }
}
