package unnamed;

/**
 * Stat block of a hero (kinds 0..2) or an enemy (kind 3 and up), used on the map and in battle.
 * Max HP/MP, attack, defense, crit and evasion follow from kind and level, plus the bonuses of
 * the equipped goods.
 */
public final class Stats {

    /**
     * One row per character kind: heroes 0..2, ordinary enemies 3 (also used by kinds 6 and up),
     * the fixed-battle leader 4 and the type-2 battle enemy 5. Each row holds max HP, max MP,
     * attack and defense, each at level 0 and per level, then crit rate and evasion in percent.
     */
    private static final int[][] GROWTH = {
        {100, 20, 20, 4, 18, 6, 6, 3, 10, 5},
        {90, 16, 30, 6, 15, 5, 5, 3, 8, 8},
        {80, 14, 40, 8, 13, 5, 4, 2, 6, 10},
        {16, 8, 10, 3, 2, 3, 2, 2, 3, 3},
        {60, 20, 10, 3, 6, 4, 4, 2, 5, 3},
        {80, 25, 20, 4, 10, 5, 6, 3, 10, 10}};

    /** Highest level. */
    private static final int MAX_LEVEL = 50;

    /** Character id; exp is the total, nextExp the total needed for the next level. */
    public int kind, level, exp, nextExp;

    public int hp, maxHp, mp, maxMp, attack, defense, critRate, evasion;

    public boolean inParty, leveledUp;

    /** The 4 equipment slots; an empty slot holds an Item with id -1. */
    public GoodsList equipment = new GoodsList();

    /** status[i] == 1: status i (1 guard, 2 poison, 3 stun, 4 attack up, 5 support) is active. */
    public int[] status = new int[6], statusTurns = new int[6];

    public int attackBonus, dotDamage;

    /** Pending battle values; -1 = none (a damage below -1 is a pending heal). */
    public int damage = -1, hpGain = -1, mpGain = -1;

    public Stats() {
        for (int i = 0; i < 4; i++) {
            // Four empty slots make slot indices 0..3 exist before anything is equipped.
            equipment.equip(new Item(), i);
        }
    }

    /**
     * Makes this character kind at level and derives its stats. A new block starts at full HP
     * and MP; a set-up one keeps its HP and MP (clamped).
     */
    public void setup(int kind, int level) {
        // maxHp is 0 only before the first setup, so fresh means the block has not been set up
        // yet.
        boolean fresh = maxHp == 0;
        this.kind = kind;
        this.level = level;
        // This is the total exp for the next level: level 1 needs 40 and level 2 needs 120.
        nextExp = 20 * level * (level + 1);
        recalculate();
        if (fresh) {
            refresh();
        }
    }

    /** Derives the stats from kind, level and the equipped goods, and clamps HP and MP. */
    public void recalculate() {
        // Kinds past the end of the table use row 3, the ordinary enemy row.
        int[] g = GROWTH[kind < GROWTH.length ? kind : 3];
        // For kind 0 at level 2, maxHp is 100 + 20 * 2 = 140.
        maxHp = g[0] + g[1] * level;
        maxMp = g[2] + g[3] * level;
        attack = g[4] + g[5] * level;
        defense = g[6] + g[7] * level;
        critRate = g[8];
        evasion = g[9];
        for (int i = 0; i < equipment.size; i++) {
            Item item = equipment.items[i];
            if (item != null) {
                maxHp += item.hpRestore;
                maxMp += item.mpRestore;
                attack += item.attack;
                defense += item.defense;
                critRate += item.hit;
                evasion += item.evade;
            }
        }
        // The caps apply after the equipment bonuses: crit at most 100 % and evasion at most 90 %.
        critRate = Math.min(critRate, 100);
        evasion = Math.min(evasion, 90);
        // Adding 0 clamps HP and MP to the new maxima, for example after an HP item is taken off.
        addHp(0);
        addMp(0);
    }

    /** Full HP and MP. */
    public void refresh() {
        hp = maxHp;
        mp = maxMp;
    }

    /** Adds n HP (negative for damage), kept within 0..maxHp. */
    public void addHp(int n) {
        hp = Math.max(0, Math.min(hp + n, maxHp));
    }

    public void addMp(int n) {
        mp = Math.max(0, Math.min(mp + n, maxMp));
    }

    /**
     * Adds experience. Each level gained sets leveledUp and, for a hero, the hero level table,
     * from which the battle rebuilds the stats.
     */
    public void addExp(int n) {
        exp += n;
        // One gain can raise several levels: 400 exp takes level 1 to 5. exp keeps growing past
        // the cap of 50.
        while (exp >= nextExp && level < MAX_LEVEL) {
            level++;
            nextExp = 20 * level * (level + 1);
            leveledUp = true;
            if (kind < 3) {
                // Only heroes write the shared level table.
                SpriteDrawer.heroLevels[kind] = level;
            }
        }
    }

    public void copyFrom(Stats s) {
        kind = s.kind;
        level = s.level;
        exp = s.exp;
        nextExp = s.nextExp;
        hp = s.hp;
        maxHp = s.maxHp;
        mp = s.mp;
        maxMp = s.maxMp;
        attack = s.attack;
        defense = s.defense;
        critRate = s.critRate;
        evasion = s.evasion;
        inParty = s.inParty;
        leveledUp = s.leveledUp;
        // The equipment list is shared, not copied, while the status arrays are copied into this
        // block's own.
        equipment = s.equipment;
        System.arraycopy(s.status, 0, status, 0, 6);
        System.arraycopy(s.statusTurns, 0, statusTurns, 0, 6);
        attackBonus = s.attackBonus;
        dotDamage = s.dotDamage;
        damage = s.damage;
        hpGain = s.hpGain;
        mpGain = s.mpGain;
    }
}
