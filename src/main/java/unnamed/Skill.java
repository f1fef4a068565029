package unnamed;

/**
 * One skill record of /Skill.bin, used by heroes and enemies. Entry 0 is a dummy: skill ids of 0
 * mean "none".
 */
public final class Skill {

    public int id;

    public String name, description;

    /** Tile of the icon sheet (image 12). */
    public int iconFrame;

    /** Attack power; -1 marks a support skill that acts on the own side. */
    public int power;

    /** Level at which a character can use the skill. */
    public int learnLevel;

    /** Action played on the effect animation. */
    public int effectAction;

    /** Heal of a support skill: healAmount, plus 11 per target level in battle. */
    public int healAmount;

    /** Non-zero: a support skill gives status 5 for buffTurns rounds. */
    public int buffFlag, buffTurns;

    /**
     * This is taken from the caster's MP each time the skill is used.
     */
    public int mpCost;

    /** 0: one target; otherwise all enemies, or all heroes for a support skill. */
    public int targetType;

    /** 1: usable from the field menu. */
    public int fieldUse;

    /** 1: the screen flashes while the effect plays. */
    public int flashScreen;

    /** Animation id of the effect (/a.bin). */
    public int effectSprite;

    /** 1: a single-target support skill can also pick and revive a fallen hero. */
    public int revives;
}
