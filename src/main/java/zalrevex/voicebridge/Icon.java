package zalrevex.voicebridge;

/**
 * The volume category's icon, drawn in code: a 16×16 ARGB image of a music note.
 */
final class Icon {
    private static final int NOTE = 0xFFFFFFFF;

    private Icon() {}

    /** Rows of ARGB pixels, [y][x]. */
    static int[][] musicNote() {
        int[][] image = new int[16][16];
        // the stem, then the flag to its right
        for (int y = 2; y <= 11; y++) image[y][9] = NOTE;
        for (int i = 0; i < 4; i++) {
            image[2 + i][10 + i / 2] = NOTE;
            image[3 + i][10 + i / 2] = NOTE;
        }
        // the head: a filled oval left of the stem's foot
        for (int y = 10; y <= 13; y++) {
            int inset = (y == 10 || y == 13) ? 1 : 0;
            for (int x = 5 + inset; x <= 9 - inset; x++) image[y][x] = NOTE;
        }
        return image;
    }
}
