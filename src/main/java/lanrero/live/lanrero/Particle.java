package lanrero.live.lanrero;

/**
 * One touch-made particle: its centre, which of the six images it shows, its collision radius
 * and the sideways drift it keeps.
 */
class Particle {
    int x;
    int y;
    int imageIndex;
    int radius;
    int offsetX;
    int offsetY;
}
