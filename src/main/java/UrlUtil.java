final class UrlUtil {
    /** Equal urls, two nulls included. */
    static boolean same(String a, String b) {
        // A null a equals only a null b.
        return a == null ? b == null : a.equals(b);
    }
}
