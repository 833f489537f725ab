/*
 * A scrolling inventory list that keeps items in a Vector. The selection is cursor, the row within
 * the visible window, plus scroll, the index of the first visible item. addItem stacks by type,
 * and useSelected applies the selected item to player and repairs cursor and scroll when a stack
 * runs out. draw paints the window, and load reads the fields in the order save writes them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemList {
    private Vector items;
    private int cursor;
    private int scroll;
    private int rowHeight;
    private int visibleRows;
    public Map player;

    public ItemList(int height, Font font) {
        this.rowHeight = font.getHeight() + 5;
        // Keeps at least one row even when height is smaller than a row. A 15 px font and height
        // 100 give 20 px rows and 5 rows.
        this.visibleRows = Math.max(1, height / this.rowHeight);
        this.items = new Vector();
    }

    public final void moveUp() {
        // The cursor moves within the window first, and the window scrolls only at its top edge.
        // moveDown mirrors this at the bottom.
        if (this.cursor + this.scroll > 0) {
            if (this.cursor > 0) {
                this.cursor--;
            } else {
                this.scroll--;
            }
        }

    }

    public final void moveDown() {
        if (this.cursor + this.scroll < this.items.size() - 1) {
            if (this.cursor < this.visibleRows - 1) {
                this.cursor++;
            } else {
                this.scroll++;
            }
        }

    }

    public final void useSelected() {
        if (this.items.size() > 0) {
            Item item = (Item)this.items.elementAt(this.cursor + this.scroll);
            // use() also takes one from the count of a consumable, so the count can reach 0
            // below.
            String effect = item.use();
            if (effect.equals("[EQUIP]")) {
                this.player.weapon = item;
            } else if (effect.startsWith("[RECUPERATE]")) {
                String healAmount = effect.substring("[RECUPERATE]".length());
                this.player.heal(Integer.parseInt(healAmount));
            }

            if (item.count == 0) {
                // When the last item is removed, scroll goes back if scrolled, else the cursor
                // moves up, so the selection lands on the new last item.
                if (this.cursor + this.scroll == this.items.size() - 1) {
                    if (this.scroll > 0) {
                        this.scroll--;
                    } else if (this.cursor > 0) {
                        this.cursor--;
                    }
                } else if (this.items.size() - this.scroll == this.visibleRows && this.scroll > 0) {
                    this.scroll--;
                    this.cursor++;
                }

                this.removeItem(item);
            }
        }

    }

    private void removeItem(Item item) {
        this.items.removeElement(item);
    }

    public final void draw(Graphics graphics, int x, int y) {
        int i = 0;

        while(i < this.visibleRows && i + this.scroll < this.items.size()) {
            if (i != this.cursor) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0xff0000);
            }

            Item item = (Item)this.items.elementAt(i + this.scroll);
            // 在物品描述后附加数量或装备状态
            String itemDesc = item.getDescription() + (item.isEquippable() ?
                (item.isSameType(this.player.weapon) ? "（已装备）" : "") :
                "（" + item.count + "个）");
            GameView.drawOutlinedString(graphics, 0, itemDesc, x, y + this.rowHeight * i, Graphics.TOP | Graphics.LEFT);
            ++i;
        }

    }

    /**
     * An existing stack grows by only one whatever newItem.count is, and a stack at 99 stays at
     * 99.
     */
    public final void addItem(Item newItem) {
        Item existingItem;
        for(int i = 0; i < this.items.size(); ++i) {
            existingItem = (Item)this.items.elementAt(i);
            if (existingItem.isSameType(newItem)) {
                if (existingItem.count < 99) {
                    existingItem.count++;
                }

                return;
            }
        }

        this.items.addElement(newItem);
    }

    /**
     * Items are appended to those already held. The saved row height and row count replace the
     * ones set by the constructor.
     */
    public final void load(DataInputStream input) throws IOException {
        this.cursor = input.readInt();
        this.scroll = input.readInt();
        this.rowHeight = input.readInt();
        this.visibleRows = input.readInt();
        int itemCount = input.readInt();

        for(int i = 0; i < itemCount; ++i) {
            this.items.addElement(new Item(input));
        }

    }

    public final void save(DataOutputStream output) throws IOException {
        output.writeInt(this.cursor);
        output.writeInt(this.scroll);
        output.writeInt(this.rowHeight);
        output.writeInt(this.visibleRows);
        output.writeInt(this.items.size());

        for(int i = 0; i < this.items.size(); ++i) {
            Item item = (Item)this.items.elementAt(i);
            item.save(output);
        }

    }
}
