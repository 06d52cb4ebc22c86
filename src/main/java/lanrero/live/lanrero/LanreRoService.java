/*
 * Runs a live wallpaper that paints a scaled background, a band of sunlight, eighteen randomly
 * placed stars and falling particles spawned by touches. When the service is created it loads
 * shared bitmaps through MainActivity, and it gives each wallpaper surface its own engine. Inside
 * the engine, draw() locks the canvas, runs drawFrame, then posts itself again every 100 ms while
 * the wallpaper is visible. Visibility and surface callbacks start and stop that loop. Touches
 * call createParticle, which changes the particle list under the same monitor that drawFrame
 * holds.
 */
package lanrero.live.lanrero;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class LanreRoService extends WallpaperService {
    /**
     * Set once on the first frame from the canvas size. For example, a canvas 1080 wide and 1920
     * high gives layer1X 108 and layer1Y -192.
     */
    int layer1X;
    int layer1Y;
    int layer2X;
    int layer2Y;
    int layer3X;
    int layer3Y;
    int layer4X;
    int layer4Y;
    int frameCounter = 0;

    static final String TAG = "NYAN";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any engine exists. Engine construction and every frame read MainActivity's
        // static bitmaps and resource id arrays.
        MainActivity.loadSharedBitmaps(getResources());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new MyWallpaperEngine();
    }

    class MyWallpaperEngine extends Engine {

        Particle oneParticle;
        public Bitmap spark1;
        public Bitmap spark2;
        public Bitmap spark3;
        public Bitmap spark4;
        public Bitmap spark5;
        public Bitmap spark6;
        public Bitmap sunlight;

        /**
         * One slot for each selected particle image. Particle.imageIndex picks from 0 to 5, so the
         * six slots must all be filled before the first touch.
         */
        private Bitmap[] ParticleImageArray = new Bitmap[6];
        private final Handler handler = new Handler();
        private ArrayList<Particle> Particles = new ArrayList<>();
        /**
         * Checked with a strict greater-than, so the list grows to 31. From then on, each add is
         * preceded by one removal.
         */
        private int ParticlesLimit = 30; // define a limit for particles

        int speed = 7;
        /**
         * Index pairs (i, j) with i < j of particles that drawFrame last found overlapping. Pairs
         * are added when overlap starts and dropped when it ends.
         */
        private ArrayList<RoadCollision> collisions = new ArrayList<>();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

        private boolean visible = true;
        /**
         * Guards the one-time layer setup in drawFrame. It is never reset, so later canvas size
         * changes do not move the layers.
         */
        private boolean once = false;

        /**
         * Star drift offsets, grown in every frame. createParticle also writes a removal index
         * into sparkOffsetX, which shifts the stars on the next frame.
         */
        int sparkOffsetX = 0;
        int sparkOffsetY = 0;


        /**
         * Full display height, taken from system metrics rather than from the surface. Only the
         * constructor's particle scaling uses it.
         */
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;


        MyWallpaperEngine() {
            ParticleImageArray[0] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[0]);
            // Square side is height / 50 + 50. For example, a 2000 px display gives 40 + 50 = 90
            // px.
            ParticleImageArray[0] = Bitmap.createScaledBitmap(ParticleImageArray[0], height / 50 + 50, height / 50 + 50, false);
            ParticleImageArray[1] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[1]);
            ParticleImageArray[1] = Bitmap.createScaledBitmap(ParticleImageArray[1], height / 50 + 50, height / 50 + 50, false);
            ParticleImageArray[2] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[2]);
            ParticleImageArray[2] = Bitmap.createScaledBitmap(ParticleImageArray[2], height / 50 + 50, height / 50 + 50, false);
            ParticleImageArray[3] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[3]);
            ParticleImageArray[3] = Bitmap.createScaledBitmap(ParticleImageArray[3], height / 50 + 50, height / 50 + 50, false);
            ParticleImageArray[4] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[4]);
            ParticleImageArray[4] = Bitmap.createScaledBitmap(ParticleImageArray[4], height / 50 + 50, height / 50 + 50, false);
            ParticleImageArray[5] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[5]);
            ParticleImageArray[5] = Bitmap.createScaledBitmap(ParticleImageArray[5], height / 50 + 50, height / 50 + 50, false);
            collisions.clear();

        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Stored so that draw() knows whether to schedule the next frame.
            this.visible = visible;

            if (visible) {
                // Starts the loop at once. draw() keeps it going from then on.
                handler.post(drawRunner);
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Cleared so that a draw() still running does not post another frame onto a surface
            // that no longer exists.
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // Redraws right away on a home-screen scroll instead of waiting for the next 100 ms
            // tick.
            draw();
        }


        void draw() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null, for example when the surface is not ready. In that
                // case the frame is skipped, but the loop is still rescheduled below.
                c = holder.lockCanvas();
                if (c != null)
                    drawFrame(c);
            } finally {
                // Only a canvas that was actually locked is posted back.
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }

            // Removing first leaves at most one pending frame, so extra draw() calls from touches
            // or offsets do not stack up timers.
            handler.removeCallbacks(drawRunner);
            if (visible)
                handler.postDelayed(drawRunner, 100);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Every touch event, including moves, spawns a particle, so a drag leaves a trail.
            createParticle((int) event.getX(), (int) event.getY());
            super.onTouchEvent(event);
        }

        public void createParticle(int x, int y) {
            // Same monitor as drawFrame, so the particle list is not changed during a frame. The
            // nested draw() call re-enters the lock.
            synchronized (this) {
                oneParticle = new Particle();
                oneParticle.x = x;
                oneParticle.y = y;

                // Math.random() is below 1, so the index is 0 to 5 and matches the six image
                // slots.
                oneParticle.imageIndex = (int) (Math.random() * 6);
                Log.v(TAG, "image: " + oneParticle.imageIndex);
                // Half the scaled width, which drawFrame uses both to centre the particle on the
                // touch and to test for overlap.
                oneParticle.radius = ParticleImageArray[oneParticle.imageIndex].getWidth() / 2;
                // calculate random offsets
                oneParticle.offsetX = (int) (Math.random() * 40);
                if (Math.random() > 0.5) oneParticle.offsetX *= -1;

                oneParticle.offsetY = (int) (Math.random() * 40);
                if (Math.random() > 0.5) oneParticle.offsetY *= -1;
                // check size of particles if it needs to be reduced before adding new particle
                if (Particles.size() > ParticlesLimit) {
                    try {
                        // Math.random() * 30 - 1 lies in [-1, 29), and the cast truncates toward
                        // zero, so the index is 0 to 28. For example, 0.5 gives 14.
                        sparkOffsetX = (int) (Math.random() * ParticlesLimit - 1); // use random particle to remove
                        Particles.remove(sparkOffsetX); // delete particle
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.v(TAG, "size: " + Particles.size() + "index: " + sparkOffsetX);
                    }
                }

                Particles.add(oneParticle);

                // Paints immediately so the new particle appears without waiting for the timer.
                // drawFrame re-enters the monitor already held here.
                draw();
            }
        }

        synchronized void drawFrame(Canvas c) {
            c.save();
            int y = c.getHeight();
            int x = c.getWidth();

            // Layer positions depend on the real canvas size, which is only known once a frame is
            // being drawn.
            if (!once) {
                layer1X = x / 10;
                layer1Y = -y / 10;
                layer2X = x / 5;
                layer2Y = y / 100;
                layer3X = x / 2;
                layer3Y = -y / 5;
                layer4X = 2 * x / 3;
                layer4Y = -y / 30;
                once = true;
            }

            // Stretched to the exact canvas size each frame, ignoring the aspect ratio.
            Bitmap background = Bitmap.createScaledBitmap(MainActivity.finalbackground, c.getWidth(), c.getHeight(), true);
            c.drawBitmap(background, 0, 0, null);

            // Full width and one third of the height, drawn 50 px above the top edge.
            sunlight = Bitmap.createScaledBitmap(MainActivity.sunlightbitmap, c.getWidth(), c.getHeight()/3, true);
            c.drawBitmap(sunlight,0,-50,null);

            // Decoded again on each frame and scaled by the canvas height y rather than the
            // display height. A touch made after this frame picks up these new sizes.
            ParticleImageArray[0] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[0]);
            ParticleImageArray[0] = Bitmap.createScaledBitmap(ParticleImageArray[0], y / 50 + 50, y / 50 + 50, false);

            ParticleImageArray[1] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[1]);
            ParticleImageArray[1] = Bitmap.createScaledBitmap(ParticleImageArray[1], y / 50 + 50, y / 50 + 50, false);

            ParticleImageArray[2] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[2]);
            ParticleImageArray[2] = Bitmap.createScaledBitmap(ParticleImageArray[2], y / 50 + 50, y / 50 + 50, false);

            ParticleImageArray[3] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[3]);
            ParticleImageArray[3] = Bitmap.createScaledBitmap(ParticleImageArray[3], y / 50 + 50, y / 50 + 50, false);

            ParticleImageArray[4] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[4]);
            ParticleImageArray[4] = Bitmap.createScaledBitmap(ParticleImageArray[4], y / 50 + 50, y / 50 + 50, false);

            ParticleImageArray[5] = BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[5]);
            ParticleImageArray[5] = Bitmap.createScaledBitmap(ParticleImageArray[5], y / 50 + 50, y / 50 + 50, false);

            // New positions are drawn on every frame, so the stars jump about, which gives the
            // twinkle.
            Random ry = new Random();

            spark1 = BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[0]);
            spark1 = Bitmap.createScaledBitmap(spark1, y / 50 + 50, y / 50 + 50, false);

            spark2 = BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[1]);
            spark2 = Bitmap.createScaledBitmap(spark2, y / 50 + 50, y / 50 + 50, false);

            spark3 = BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[2]);
            spark3 = Bitmap.createScaledBitmap(spark3, y / 50 + 50, y / 50 + 50, false);

            spark4 = BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[3]);
            spark4 = Bitmap.createScaledBitmap(spark4, y / 50 + 50, y / 50 + 50, false);

            spark5 = BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[4]);
            spark5 = Bitmap.createScaledBitmap(spark5, y / 50 + 50, y / 50 + 50, false);

            spark6 = BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[5]);
            spark6 = Bitmap.createScaledBitmap(spark6, y / 50 + 50, y / 50 + 50, false);

            // Each star is placed at a random point and then pushed by the drift offsets, with the
            // signs varying from draw to draw so the stars spread in different directions.
            c.drawBitmap(spark1, (ry.nextInt(x)) + sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);
            c.drawBitmap(spark2, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) + sparkOffsetY, null);
            c.drawBitmap(spark3, (ry.nextInt(x)) + sparkOffsetX, (ry.nextInt(y)) + sparkOffsetY, null);
            c.drawBitmap(spark4, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) + sparkOffsetY, null);
            c.drawBitmap(spark5, (ry.nextInt(x)) + sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);
            c.drawBitmap(spark6, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) + sparkOffsetY, null);
            c.drawBitmap(spark1, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);
            c.drawBitmap(spark2, (ry.nextInt(x)) + sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);
            c.drawBitmap(spark3, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) + sparkOffsetY, null);
            c.drawBitmap(spark4, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);
            c.drawBitmap(spark5, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);
            c.drawBitmap(spark6, (ry.nextInt(x)) + sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);
            c.drawBitmap(spark1, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) + sparkOffsetY, null);
            c.drawBitmap(spark2, (ry.nextInt(x)) + sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);
            c.drawBitmap(spark3, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) + sparkOffsetY, null);
            c.drawBitmap(spark4, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);
            c.drawBitmap(spark5, (ry.nextInt(x)) + sparkOffsetX, (ry.nextInt(y)) + sparkOffsetY, null);
            c.drawBitmap(spark6, (ry.nextInt(x)) - sparkOffsetX, (ry.nextInt(y)) - sparkOffsetY, null);

            // Each frame adds 10 to 19. At about 14.5 px per frame, a 1080 px wide canvas resets
            // after roughly 75 frames.
            sparkOffsetX += (ry.nextInt(10) + 10);
            sparkOffsetY += (ry.nextInt(10) + 10);

            // Only X is compared against the width. Y is reset along with it, whatever its value.
            if (sparkOffsetX > x) {
                sparkOffsetX = 0;
                sparkOffsetY = 0;
            }

            if (Particles.size() > 0) {
                for (Particle p : Particles) {
                    // Positioned by the radius so that the particle's centre sits at (p.x, p.y).
                    c.drawBitmap(ParticleImageArray[p.imageIndex], p.x - p.radius, p.y - p.radius, null);

                    p.x += p.offsetX;
                    // Particles fall 40 to 99 px per frame, which at 10 frames a second carries
                    // them off screen within a few seconds.
                    p.y += ry.nextInt(60) + 40;

                    // Runs once for every particle drawn. The pair indices are list positions, so
                    // they refer to different particles after a removal in createParticle.
                    for (int i = 0; i < Particles.size(); i++) {
                        for (int j = i + 1; j < Particles.size(); j++) {
                            double distance = Math.sqrt(Math.pow((Particles.get(i).x - Particles.get(j).x), 2) +
                                    Math.pow((Particles.get(i).y - Particles.get(j).y), 2));
                            // Particles overlap when the distance between centres is at most the
                            // sum of their radii. For example, two 45 px radii overlap at a
                            // distance of 90.
                            if (Particles.get(i).radius + Particles.get(j).radius >= distance) {
                                int add = 1;
                                for (int m = 0; m < collisions.size(); m++) {

                                    // Pairs are always stored with i < j, so an exact match on
                                    // both keys is enough to prevent duplicates.
                                    if (collisions.get(m).key1 == i && collisions.get(m).key2 == j)
                                        add = 0;
                                }
                                if (add == 1) {
                                    RoadCollision rc = new RoadCollision();
                                    rc.key1 = i;
                                    rc.key2 = j;
                                    collisions.add(rc);
                                }
                            } else {
                                // A pair that no longer overlaps is looked up and removed if it
                                // was recorded. Pairs that never overlapped are left untouched.
                                int keyfound = -1;
                                for (int k = 0; k < collisions.size(); k++) {
                                    if (collisions.get(k).key1 == i && collisions.get(k).key2 == j)
                                        keyfound = k;
                                }
                                if (keyfound != -1) {
                                    try {
                                        collisions.remove(keyfound);
                                        collisions.trimToSize();
                                    } catch (RuntimeException ex) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Matches the save at the top of the method so that canvas state does not carry over
            // into the next frame.
            c.restore();
        }
    }

}
