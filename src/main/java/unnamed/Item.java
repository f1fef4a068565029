package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One goods record: a template of the goods table read from /goods.bin, or an entry of a goods
 * list holding a count. The fields from price to stock are read in file order.
 */
public final class Item {

    /** Index into the goods table; -1 marks an empty equipment slot. */
    public int id = -1;

    public String name, description;

    /** Number held, at most 99; not in the file. */
    public int count;

    public int price;

    /**
     * 0..9 equipment (0 accessory, 1..3 weapons, 5/6/8/9 armour), 10 potion, 11 revive, 12..14
     * other goods (13 never drops), 15 quest item.
     */
    public int kind;

    /** HP and MP restored by a potion, or added to max HP and MP while equipped. */
    public int hpRestore, mpRestore;

    /** Equipment bonuses: attack, defense, crit rate (hit) and evasion (evade). */
    public int attack, defense, hit, evade;

    /** Non-zero: a potion acts on the whole party. */
    public int scope;

    public int requiredLevel;

    /** Tile of the icon sheet (image 12). */
    public int icon;

    /** 0: sold in shops and listed in the special goods list. */
    public int stock;

    /** Saved flag of the special goods list. */
    public boolean owned;

    /** Read from /goods.bin but not used by the game. */
    public int speed, magic, element, statusKind, equipSlot, rarity, weight, sellRate, bonus,
            useMode, range, flags;

    /** An empty item (id -1); the loader fills in the fields. */
    public Item() {
    }

    /** A copy of the goods table entry id. */
    public Item(int id) {
        // All fields come from the table entry except count, which is not copied, so the new item
        // starts at 0.
        Item t = SpriteDrawer.items[id];
        this.id = t.id;
        name = t.name;
        description = t.description;
        price = t.price;
        kind = t.kind;
        hpRestore = t.hpRestore;
        mpRestore = t.mpRestore;
        attack = t.attack;
        defense = t.defense;
        hit = t.hit;
        evade = t.evade;
        scope = t.scope;
        requiredLevel = t.requiredLevel;
        icon = t.icon;
        stock = t.stock;
        speed = t.speed; magic = t.magic; element = t.element; statusKind = t.statusKind;
        equipSlot = t.equipSlot; rarity = t.rarity; weight = t.weight; sellRate = t.sellRate;
        bonus = t.bonus; useMode = t.useMode; range = t.range; flags = t.flags;
    }

    /** An independent copy, taken from the goods table entry of this id. */
    public Item copy() {
        // This copies the table entry, not this object, so a held entry's count is not carried
        // over.
        return new Item(id);
    }

    public boolean isEquipment() {
        return kind < 10;
    }

    /** Draws the 16x16 icon at x, 2 pixels below the top y of a 22-pixel list row. */
    public void drawIcon(Graphics g, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y + 2 are the icon's top-left
        // corner.
        SpriteDrawer.drawTile(g, icon, SpriteDrawer.getImage(12), x, y + 2, 0, 20, 16, 16);
    }
}
