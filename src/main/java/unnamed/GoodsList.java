package unnamed;

/**
 * A list of goods with the view state of the list screens: the inventory, the list shown on a
 * screen, the special goods list, and a hero's equipment (one entry per slot, id -1 when empty).
 */
public final class GoodsList {

    /** Entries 0..size-1 are valid. */
    public Item[] items = new Item[8];

    public int size;

    /** First row shown, rows shown, and the absolute index of the cursor row. */
    public int firstVisible, visibleCount, selectedIndex;

    private void append(Item item) {
        if (size == items.length) {
            // size is at least 8 here, since items starts at 8 and never shrinks, so doubling
            // always grows the array.
            Item[] grown = new Item[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    /**
     * Adds one of item: a held entry of the same id counts up to 99, otherwise a copy with count 1
     * is appended. Returns false for null or a full stack.
     */
    public boolean addItem(Item item) {
        if (item == null) {
            return false;
        }
        // Entries stack by id, so a copy and its template count as the same goods.
        Item held = find(item.id);
        if (held == null) {
            // The copy starts at count 0 and the increment below makes it 1. The table template is
            // never counted.
            held = item.copy();
            append(held);
        } else if (held.count >= 99) {
            return false;
        }
        held.count++;
        return true;
    }

    /** Adds one of goods table entry id. */
    public boolean addById(int id) {
        return addItem(SpriteDrawer.items[id]);
    }

    /**
     * Takes one from the entry with the id of item and drops the entry at 0, keeping the cursor on
     * a row; false if none.
     */
    public boolean removeItem(Item item) {
        for (int i = 0; item != null && i < size; i++) {
            if (items[i].id == item.id) {
                if (--items[i].count <= 0) {
                    // This shifts the later entries down by one. For size 5 and i 1, size becomes
                    // 4 and 3 entries move.
                    System.arraycopy(items, i + 1, items, i, --size - i);
                    items[size] = null;
                    // Only a cursor past the new end is pulled back. With the list emptied it
                    // stays where it was.
                    if (selectedIndex >= size && size > 0) {
                        selectedIndex = size - 1;
                        firstVisible = Math.min(firstVisible, selectedIndex);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public Item find(int id) {
        for (int i = 0; i < size; i++) {
            if (items[i].id == id) {
                return items[i];
            }
        }
        return null;
    }

    /** A new list of the entries (the same objects) whose kind is one of kinds. */
    public GoodsList filterByKinds(int[] kinds) {
        GoodsList list = new GoodsList();
        for (int i = 0; i < size; i++) {
            for (int k = 0; k < kinds.length; k++) {
                if (items[i].kind == kinds[k]) {
                    // The entries are shared, not copied, so a count change through the filtered
                    // list shows in this one.
                    list.append(items[i]);
                    break;
                }
            }
        }
        return list;
    }

    /** Puts item in equipment slot slot, first filling the slots up to it with empty items. */
    public void equip(Item item, int slot) {
        // The padding items have id -1, which keeps the slot indices fixed.
        while (size <= slot) {
            append(new Item());
        }
        items[slot] = item;
    }

    public void clear() {
        size = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** Starts the view at row first with visible rows; the last value (always 25) is not needed. */
    public void open(int first, int visible, int total) {
        firstVisible = first;
        visibleCount = visible;
    }

    public Item getSelected() {
        return items[selectedIndex];
    }

    /**
     * Moves the cursor on up (2) or down (8), wrapping at the ends and scrolling the view.
     * Returns true if it moved.
     */
    public boolean handleScroll() {
        if (SpriteDrawer.isPressed(260)) {
            if (--selectedIndex < 0) {
                // Going up from row 0 wraps to the last row and scrolls so the view ends there.
                // For size 10 and 4 visible rows, firstVisible becomes 6.
                selectedIndex = size - 1;
                firstVisible = Math.max(0, size - visibleCount);
            } else if (selectedIndex < firstVisible) {
                firstVisible = selectedIndex;
            }
            return true;
        }
        if (SpriteDrawer.isPressed(2056)) {
            if (++selectedIndex >= size) {
                // Going down past the last row wraps to the top and resets the view.
                selectedIndex = firstVisible = 0;
            } else if (selectedIndex >= firstVisible + visibleCount) {
                firstVisible++;
            }
            return true;
        }
        return false;
    }
}
