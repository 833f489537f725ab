/*
 * Holds one inventory stack as a type index and a count, and maps the type to an effect tag and to
 * a description from text 5 split on "/". Types 0 to 2 are equipped, while types 3 to 6 carry a
 * [RECUPERATE] tag with an amount. save and the stream constructor use the same two-int order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Item {
    public int type;
    public int count;
    /**
     * Indexed by type, with types 0 to 2 matching isEquippable. ItemList.useSelected parses the
     * tag.
     */
    private static final String[] effects = new String[]{"[EQUIP]", "[EQUIP]", "[EQUIP]", "[RECUPERATE]30", "[RECUPERATE]60", "[RECUPERATE]120", "[RECUPERATE]200"};
    private static final String[] descriptions = GameUtil.splitByDelimiter(GraphicsUtil.getText(5), "/");

    public Item(int type) {
        this.type = type;
        this.count = 1;
    }

    public Item(DataInputStream input) throws IOException {
        this.type = input.readInt();
        this.count = input.readInt();
    }

    public final String getDescription() {
        return descriptions[this.type];
    }

    /**
     * Returns the effect tag. Each call on a non-equippable item also decrements count.
     */
    public final String use() {
        if (!this.isEquippable()) {
            --this.count;
        }

        return effects[this.type];
    }

    public final boolean isEquippable() {
        switch(this.type) {
        case 0:
        case 1:
        case 2:
            return true;
        default:
            return false;
        }
    }

    public final boolean isSameType(Item other) {
        return other != null && other.type == this.type;
    }

    public final void save(DataOutputStream output) throws IOException {
        output.writeInt(this.type);
        output.writeInt(this.count);
    }
}
