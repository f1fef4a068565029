package unnamed;

/**
 * One character record of /NpcSkill.bin: heroes 0..2, then the enemy types.
 */
public final class CharacterData {

    /**
     * Record index: 0..2 are the heroes, then come the enemy types.
     */
    public int id;

    public String name;

    /** Battle animation id (/a.bin) of an enemy type. */
    public int animationId;

    /** Level range of an enemy type; fixed battles use minLevel. */
    public int minLevel, maxLevel;

    /** Skill table ids, 0 = none; the file holds exactly this many per record. */
    public int[] skillIds = new int[4];
}
