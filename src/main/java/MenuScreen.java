/*
 * A Scene with two states: 0 shows the five-entry menu with a blinking pointer, and 1 pages
 * through the help or about Label. start prepares four image paths, the two Labels and hint lines
 * from text 2. loadImage fills one image slot per call, up to getImageCount, and paintProgress
 * draws a percentage bar. keyPressed switches state, opens a StoryScreen or exits, and paint draws
 * what the current state needs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title menu with five entries, followed by a paged view of the help or about text.
 */
public final class MenuScreen extends Scene {
    private Image[] images;
    private String[] paths;
    private String[] lines;
    private GameView canvas = GameView.getInstance();
    private int state;
    private int selection;
    /**
     * The 1-based page of shownText, kept between 1 and its pageCount.
     */
    private int page;
    private Label helpText;
    private Label aboutText;
    private Label shownText;
    private boolean blink;
    private CountdownTimer blinkTimer;

    public MenuScreen() {
        this.blinkTimer = new CountdownTimer(300L);
        this.blinkTimer.run();
    }

    public final void start() {
        this.paths = new String[]{"/mnu_bg_0.png", "/mnu_txt.png", "/arrow_0.png", "/arrow_1.png"};
        this.images = new Image[this.paths.length];
        // Both texts are laid out 30 px narrower and 60 px shorter than the canvas.
        this.helpText = new Label(GraphicsUtil.getText(0), this.canvas.width - 30, this.canvas.height - 60, GraphicsUtil.font);
        this.aboutText = new Label(GraphicsUtil.getText(1), this.canvas.width - 30, this.canvas.height - 60, GraphicsUtil.font);
        this.lines = GameUtil.splitByDelimiter(GraphicsUtil.getText(2), "/");
    }

    public final void stop() {
        // After this, loadImage can only return false, since paths is null and the resulting
        // failure is caught.
        this.paths = null;
    }

    public final void dispose() {
        for(int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }

        this.images = null;
        System.gc();
    }

    public final int getImageCount() {
        return this.images.length;
    }

    public final boolean loadImage(int index) {
        try {
            this.images[index] = GraphicsUtil.loadImage(this.paths[index]);
            return true;
        } catch (Throwable e) {
            System.gc();
            return false;
        }
    }

    public final void keyPressed(int keyCode, boolean mapped) {
        // Keys with no bit in the held-key mask are ignored.
        if (mapped) {
            int action = this.canvas.getGameAction(keyCode);
            switch(this.state) {
            case 0:
                switch(action) {
                case 1:
                // Action 1 or 131072 opens the selected entry. Entries 0 and 1 start a StoryScreen
                // with false or true, 2 and 3 show help or about from page 1, and 4 exits.
                case 131072:
                    switch(this.selection) {
                    case 0:
                        this.canvas.switchToFrame(new StoryScreen(false));
                        break;
                    case 1:
                        this.canvas.switchToFrame(new StoryScreen(true));
                        break;
                    case 2:
                        this.shownText = this.helpText;
                        this.page = 1;
                        this.state = 1;
                        break;
                    case 3:
                        this.shownText = this.aboutText;
                        this.page = 1;
                        this.state = 1;
                        break;
                    case 4:
                        this.canvas.exit();
                    }
                    break;
                case 2:
                    // Adding 5 before the modulo keeps the value non-negative, so 0 wraps to 4.
                    // Action 4 wraps 4 back to 0.
                    this.selection = (this.selection + 5 - 1) % 5;
                    break;
                case 4:
                    this.selection = (this.selection + 1) % 5;
                }
                break;
            case 1:
                switch(action) {
                case 2:
                    // Pages clamp to 1 .. pageCount, and action 262144 goes back to the menu.
                    this.page = Math.max(this.page - 1, 1);
                    break;
                case 4:
                    this.page = Math.min(this.page + 1, this.shownText.pageCount);
                    break;
                case 262144:
                    this.state = 0;
                }
            }
        }

    }

    public final void paint(Graphics graphics) {
        graphics.setFont(GraphicsUtil.font);
        graphics.drawImage(this.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        switch(this.state) {
        case 0:
            int menuX = this.canvas.halfWidth - 30;
            // Subtraction binds before the shift, so this is (height - image height) / 2, which
            // centres the menu image vertically.
            int menuY = this.canvas.height - this.images[1].getHeight() >> 1;
            int itemHeight = this.images[1].getHeight() / 5;
            // Every 300 ms the pointer offset toggles between 5 and 7 px left of the menu.
            if (this.blinkTimer.remaining() == 0L) {
                this.blink = !this.blink;
                this.blinkTimer.rewind();
                this.blinkTimer.run();
            }

            graphics.drawImage(this.images[1], menuX, menuY, Graphics.TOP | Graphics.LEFT);
            // The pointer is centred on the selected fifth of the menu image. With a 100 px image,
            // selection 2 sits at menuY + 10 + 40.
            graphics.drawImage(this.images[3], menuX - (this.blink ? 5 : 7), menuY + (itemHeight >> 1) + itemHeight * this.selection, Graphics.VCENTER | Graphics.RIGHT);
            break;
        case 1:
            graphics.setColor(0xffffff);
            GraphicsUtil.drawLines(graphics, this.shownText.getPage(this.page), 10, 20, 2);
            graphics.setColor(0xffff00);
            GameView.drawOffsetString(graphics, 0x808080, this.lines[0], 10, this.canvas.height - 5, Graphics.BOTTOM | Graphics.LEFT);
            // The arrow is drawn above the point with transform 0 when earlier pages exist, and
            // below it with transform 2 when later pages do.
            if (this.page > 1) {
                GameView.drawTransformedRegion(graphics, this.images[2], 0, 0, this.images[2].getWidth(), this.images[2].getHeight(), 0, this.canvas.halfWidth, this.canvas.height - 12, Graphics.BOTTOM | Graphics.HCENTER);
            }

            if (this.page < this.shownText.pageCount) {
                GameView.drawTransformedRegion(graphics, this.images[2], 0, 0, this.images[2].getWidth(), this.images[2].getHeight(), 2, this.canvas.halfWidth, this.canvas.height - 12, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    public final void paintProgress(Graphics graphics, int current, int total) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
        graphics.setColor(163, 184, 204);
        // Integer percent: 3 of 4 shows 75%. total must not be 0.
        graphics.drawString((current * 100 / total) + "%", this.canvas.width - 15, this.canvas.halfHeight, Graphics.BOTTOM | Graphics.RIGHT);
        GraphicsUtil.drawProgressBar(graphics, 15, this.canvas.halfHeight, this.canvas.width - 30, current, total);
    }

    public final void hide() {
        this.canvas.pause();
    }

    public final void show() {
        this.canvas.resume();
    }
}
