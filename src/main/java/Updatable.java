/**
 * Something on the level that is updated once per frame and takes part in overlap tests.
 */
public interface Updatable {

    public void update();

    public boolean overlaps(int x, int y, int width, int height);
}
