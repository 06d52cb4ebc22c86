package lanrero.live.lanrero;

/**
 * An overlapping pair of particles, keyed by their positions in the particle list.
 */
class RoadCollision {
    int key1;
    int key2;
}
