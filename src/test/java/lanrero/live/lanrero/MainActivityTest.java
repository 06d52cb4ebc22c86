/*
 * Robolectric tests that open MainActivity as the launcher does and check its grid and view reuse,
 * how picking a set reaches a running engine, and the preview intent together with the manifest's
 * wallpaper service declaration. Before each test the shared static state is cleared and a new
 * activity is built, so decoding and selection are seen from a clean start. Engine steps reuse the
 * static helpers of LanreRoServiceTest.
 */
package lanrero.live.lanrero;

import static lanrero.live.lanrero.LanreRoServiceTest.colours;
import static lanrero.live.lanrero.LanreRoServiceTest.frame;
import static lanrero.live.lanrero.LanreRoServiceTest.startEngine;
import static lanrero.live.lanrero.LanreRoServiceTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 to 3: the launcher screen, picking a particle set, and setting the wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new activity and grid are built before every test.
     */
    MainActivity activity;
    GridView grid;

    @Before
    public void openFromLauncher() {
        // Cleared before the activity is built, so the non-null checks later prove that onCreate
        // decoded the bitmaps.
        MainActivity.finalbackground = null;
        MainActivity.sunlightbitmap = null;
        MainActivity.selectedparticle = MainActivity.particlesets[0];
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through its lifecycle until it is visible, so onCreate has
        // already wired the grid and button.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        grid = activity.findViewById(R.id.grid);
    }

    @Test
    public void opensGridOfSetsThroughViewHolderAndDecodesSharedBitmaps() {
        // Non-null bitmaps show that onCreate ran loadSharedBitmaps.
        assertNotNull(MainActivity.finalbackground);
        assertNotNull(MainActivity.sunlightbitmap);
        assertEquals("Set wallpaper", ((Button) activity.findViewById(R.id.setwallpaper)).getText().toString());

        ListAdapter adapter = grid.getAdapter();
        assertEquals(MainActivity.particlesets.length, adapter.getCount());
        View cell = adapter.getView(1, null, grid);
        // The holder in the tag must point back to the cell itself.
        assertSame(cell, ((ViewHolder) cell.getTag()).imageView);
        // Position 1 shows the first image of the second row.
        assertEquals(MainActivity.particlesets[1][0], shownResource(cell));
        // A cell handed back is reused for another set.
        assertSame(cell, adapter.getView(0, cell, grid));
        assertEquals(MainActivity.particlesets[0][0], shownResource(cell));
    }

    private static int shownResource(View cell) {
        // Robolectric's drawable shadow records the resource id the drawable was made from.
        return shadowOf(((ImageView) cell).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingASetChangesTheRunningWallpapersParticles() {
        // The engine runs with the first set already decoded; only its first frame is drawn, as
        // Robolectric's canvas throws on a bitmap wholly outside it, where later frames put stars.
        LanreRoService.MyWallpaperEngine engine = startEngine();
        engine.onVisibilityChanged(true);

        // Fires the grid's item listener with position 1 and id 1, as a tap on the second cell
        // would.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // Identity, not array equality: the static field must point at that row.
        assertSame(MainActivity.particlesets[1], MainActivity.selectedparticle);
        touch(engine, 380, 700);
        // A touch made after the pick shows a colour from the second set, so the engine reads the
        // choice at touch time.
        assertTrue(colours(MainActivity.particlesets[1]).contains(frame(engine).getPixel(380, 700)));
    }

    @Test
    public void setWallpaperOpensLivePreviewOfTheDeclaredService() throws Exception {
        // Clicks the button as the user would; the started intent is captured rather than run.
        activity.findViewById(R.id.setwallpaper).performClick();

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        ComponentName component = preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(new ComponentName(activity, LanreRoService.class), component);

        // What the preview needs from the manifest: the service behind BIND_WALLPAPER, with its description.
        List<ResolveInfo> found = activity.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(activity.getPackageName()),
                PackageManager.GET_META_DATA);
        // Exactly one service in this package must answer the wallpaper service action.
        assertEquals(1, found.size());
        assertEquals(component.getClassName(), found.get(0).serviceInfo.name);
        // The service must require BIND_WALLPAPER, as the system does for any wallpaper service it
        // binds.
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        // Building WallpaperInfo reads the service's wallpaper meta-data, so this fails if that
        // declaration is missing or wrong.
        assertEquals(component, new WallpaperInfo(activity, found.get(0)).getComponent());
    }
}
