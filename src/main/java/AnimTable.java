/**
 * Holds a shared constant table of seventeen short values.
 */
interface AnimTable {
	
	public static short[] values = {76, 4, 1, 3, 6, 2, 1, 1, 1, 6, 1, 1, 1, 2, 3, 3, 3};
	
}
