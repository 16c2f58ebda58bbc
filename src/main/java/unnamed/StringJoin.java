package unnamed;

/**
 * Joins the given parts in order into one string.
 */
public final class StringJoin {
    private StringJoin() {
    }

    public static String join3(String first, String second, String third) {
        return first + second + third;
    }
}
