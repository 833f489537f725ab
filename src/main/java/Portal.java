/**
 * Describes a rectangular trigger area tied to one movement direction, together with the level to
 * load and the spawn point to use. matches() reports whether a box moving in the given direction
 * overlaps the area on both axes. Map.move() reads levelId, spawnX and spawnY of the portal it
 * gets back, then loads that level and moves there.
 */
public final class Portal {

    public int levelId;
    public int spawnX;
    public int spawnY;
    private int direction;
    private int minX;
    private int minY;
    private int areaWidth;
    private int areaHeight;

    public Portal(int direction, int minX, int minY, int areaWidth, int areaHeight,
        int levelId, int spawnX, int spawnY) {
        this.direction = direction;
        this.minX = minX;
        this.minY = minY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        this.levelId = levelId;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
    }

    /**
     * True only when the direction is equal and the box overlaps the area on both axes.
     */
    public final boolean matches(int direction, int x, int y,
        int width, int height) {
        if (this.direction == direction
            && GameUtil.rangesOverlap(x, width, minX, areaWidth)
            && GameUtil.rangesOverlap(y, height, minY, areaHeight)) {
            return true;
        }
        return false;
    }
}
