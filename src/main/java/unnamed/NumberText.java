package unnamed;

public final class NumberText {
    private NumberText() {
    }

    /**
     * The prefix then the number, for example 35 and "Android " give "Android 35".
     */
    public static String withPrefix(int number, String prefix) {
        return prefix + number;
    }
}
