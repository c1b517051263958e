/*
 * Three parallel tables drive the wallpaper's frame animations: one index N picks the row in each,
 * so a row added to or moved in one must change in all three. Type1 animations take indices 0 to 7
 * and type2 ones 8 to 15 in the same order, so N + 8 is the type2 counterpart of type1 animation
 * N; only rubbing sits apart, at 16 and 17.
 */
package pl.oblevia.fluffyball.free;

/**
 * Animation tables read by FluffyBallWallpaperService. Row N is animation N: frames[N] holds the
 * numbers of the N.jpg frame files in order, frameAnimationTimes[N] how many ms each of them
 * stays, repeats[N] how many more times the animation runs (negative: until something else
 * changes it).
 */
public class Consts
{
	/**
	 * Frame numbers follow the file numbering, not the index order: type1 rubbing uses 39 to 43,
	 * between type1 shake and type2 rest, and type2 rubbing uses 82 to 86.
	 */
	public static final int[][] frames = {
		// 0: type1 rest
		{1, 2, 3, 2},
		// 1: type1 upper band double taps
		{4, 5, 6, 7, 8},
		{9, 10, 11, 12, 13},
		{14, 15, 16, 17, 18},
		{19, 20, 21, 22, 23},
		{24, 25, 26, 27, 28},
		// 6: type1 lower band double tap
		{29, 30, 31, 32, 33},
		// 7: type1 shake
		{34, 35, 36, 37, 38},
		// 8: type2 rest
		{44, 45, 46, 45},
		// 9: type2 upper band double taps
		{47, 48, 49, 50, 51},
		{52, 53, 54, 55, 56},
		{57, 58, 59, 60, 61},
		{62, 63, 64, 65, 66},
		{67, 68, 69, 70, 71},
		// 14: type2 lower band double tap
		{72, 73, 74, 75, 76},
		// 15: type2 shake
		{77, 78, 79, 80, 81},
		// 16: type1 rubbing
		{39, 40, 41, 42, 43},
		// 17: type2 rubbing
		{82, 83, 84, 85, 86}
	};

	/**
	 * Each row must be as long as the matching frames row. A rest cycle lasts 4 × 200 = 800 ms,
	 * and every other run lasts 5 × 100 = 500 ms.
	 */
	public static final int[][] frameAnimationTimes = {
		{200, 200, 200, 200},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{200, 200, 200, 200},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100},
		{100, 100, 100, 100, 100}
	};

	/**
	 * A count of 2 gives three runs: animation 1 shows 3 × 5 = 15 frames, 1500 ms, before rest
	 * returns. The -1 entries are the two rest animations and the two rubbing ones.
	 */
	public static final int[] repeats = {-1, 2, 2, 2, 2, 2, 2, 2, -1, 2, 2, 2, 2, 2, 2, 2, -1, -1};
}
