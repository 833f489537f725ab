import javax.microedition.lcdui.Font;

/**
 * Text cut into lines of the given width, and the lines into pages of as many as fit in the given
 * height, at least one.
 */
public final class Label {

    public int pageCount;
    private String[] lines;
    private int linesPerPage;

    public Label(String text, int width, int height, Font font) {
        lines = GameUtil.splitText(text, width, font);
        linesPerPage = Math.max(1, height / font.getHeight());
        pageCount = (lines.length + linesPerPage - 1) / linesPerPage;
    }

    /**
     * Pages are numbered from 1. The last page may hold fewer lines.
     */
    public final String[] getPage(int page) {
        int start = (page - 1) * linesPerPage;
        String[] result = new String[Math.max(0, Math.min(linesPerPage, lines.length - start))];
        for (int i = 0; i < result.length; i++) {
            result[i] = lines[start + i];
        }
        return result;
    }
}
