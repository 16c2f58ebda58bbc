package unnamed;

public final class Localizer {
    private Localizer() {
    }

    /**
     * The text in the user's language. The app ships English only, so the given text is returned.
     */
    public static String get(String text) {
        return text;
    }
}
