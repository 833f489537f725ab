/**
 * Area in the current level that sends the player to levelId at spawnX/spawnY.
 */
public final class Portal {

    public int levelId;
    public int spawnX;
    public int spawnY;
    private int triggerId;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    public Portal(int triggerId, int minX, int minY, int maxX, int maxY,
        int levelId, int spawnX, int spawnY) {
        this.triggerId = triggerId;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.levelId = levelId;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
    }

    /**
     * True only when the trigger id is equal and the box overlaps the area on both axes.
     */
    public final boolean matches(int triggerId, int x, int y,
        int width, int height) {
        if (this.triggerId == triggerId
            && GameUtil.rangesOverlap(x, width, minX, maxX)
            && GameUtil.rangesOverlap(y, height, minY, maxY)) {
            return true;
        }
        return false;
    }
}
