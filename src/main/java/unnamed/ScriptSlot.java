package unnamed;

/**
 * One task of /task.bin. A script arms it with a kind and a reference id (an item id for
 * collecting, an enemy id for killing); it is done when progress reaches target.
 */
public final class ScriptSlot {

    /** Kinds: no counter; count of item refId held; defeats of enemy refId. */
    public static final int KIND_NONE = 0, KIND_COLLECT = 1, KIND_KILL = 2;

    public String name, description;

    public int target;

    public boolean active, finished;

    /**
     * progress counts toward target. refId is read as an item id or an enemy id depending on kind.
     */
    public int kind, progress, refId;
}
