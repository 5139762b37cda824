/**
 * The request in flight for a tab; ProgressBar shows its bar for index.
 */
final class TabRequest {
    /**
     * Null while no request is set; one request shared by every tab.
     */
    static TabRequest active = null;
    byte index = 0;
}
