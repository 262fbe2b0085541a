interface SpriteTables {

    /**
     * Seventeen counts, indexed by table entry.
     */
    public static final short frameCounts[] = {
        74, 4, 1, 3, 5, 1, 1, 1, 1, 6,
        1, 1, 1, 2, 3, 3, 3
    };

}
