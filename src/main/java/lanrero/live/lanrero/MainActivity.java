/*
 * Lets the user pick one of two particle image sets from a grid and then opens the system
 * live-wallpaper preview for LanreRoService. The choice and two decoded bitmaps live in static
 * fields, so the wallpaper engine in the same process reads them without any message passing.
 * loadSharedBitmaps fills the bitmaps lazily, so whichever side starts first (this activity or the
 * service) decodes them and the other reuses them. Tapping a cell points selectedparticle at that
 * row, and the button sends an intent naming the service component.
 */
package lanrero.live.lanrero;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Launcher screen: a grid of particle sets to pick from and a button that opens the system's
 * live-wallpaper preview. The wallpaper engine reads the static fields below.
 */
public class MainActivity extends Activity {

    /**
     * Each row is one set of drawable ids, and grid position n selects row n, so the row order
     * here is the cell order on screen.
     */
    static final int[][] particlesets = {
            {R.drawable.redparticle1, R.drawable.redparticle2, R.drawable.redparticle3,
                    R.drawable.redparticle4, R.drawable.redparticle5, R.drawable.redparticle6},
            {R.drawable.greenparticle1, R.drawable.greenparticle2, R.drawable.greenparticle3,
                    R.drawable.greenparticle4, R.drawable.greenparticle5, R.drawable.greenparticle6},
    };

    /**
     * Holds a reference to one row, not a copy, so tests compare it by identity; being static, it
     * falls back to the first set whenever the process starts again.
     */
    static int[] selectedparticle = particlesets[0];

    static final int[] twinklinstar = {R.drawable.twinklinstar1, R.drawable.twinklinstar2,
            R.drawable.twinklinstar3, R.drawable.twinklinstar4, R.drawable.twinklinstar5,
            R.drawable.twinklinstar6};

    /**
     * Both bitmaps stay null until loadSharedBitmaps runs; tests set them back to null to act as a
     * fresh process.
     */
    static Bitmap finalbackground;
    static Bitmap sunlightbitmap;

    /**
     * Decodes the bitmaps the engine draws, once per process: from here, or from the service when
     * Android starts it where this activity never ran.
     */
    static void loadSharedBitmaps(Resources res) {
        // The null checks let repeated calls (a recreated activity, or the service after the
        // activity) skip decoding again.
        if (finalbackground == null)
            finalbackground = BitmapFactory.decodeResource(res, R.drawable.finalbackground);
        if (sunlightbitmap == null)
            sunlightbitmap = BitmapFactory.decodeResource(res, R.drawable.sunlight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Decoded before the user can reach the button, so an engine started from the preview
        // finds the bitmaps ready.
        loadSharedBitmaps(getResources());

        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(new ParticleSetAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes particlesets directly, matching getItemId; particles made
                // by later touches take the new set, as the tests check.
                selectedparticle = particlesets[position];
            }
        });

        findViewById(R.id.setwallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This action asks for the preview of one named wallpaper rather than the general
                // picker; the extra names LanreRoService in this package.
                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(MainActivity.this, LanreRoService.class));
                startActivity(intent);
            }
        });
    }

    /**
     * One cell a particle set, showing the set's first image.
     */
    class ParticleSetAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One cell for each row of particlesets.
            return particlesets.length;
        }

        @Override
        public Object getItem(int position) {
            return particlesets[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new cell; otherwise the grid hands back an old cell whose
            // tag already holds its holder.
            if (convertView == null) {
                holder = new ViewHolder();
                holder.imageView = new ImageView(MainActivity.this);
                // The ImageView is the whole cell and carries its own holder, so a reused cell
                // needs no view lookup.
                holder.imageView.setTag(holder);
                convertView = holder.imageView;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Only element 0 of the row is shown; for example, position 1 shows greenparticle1.
            holder.imageView.setImageResource(particlesets[position][0]);
            return convertView;
        }
    }
}
