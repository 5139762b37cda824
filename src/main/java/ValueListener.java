/**
 * Callback given a widget and the new integer value it reports.
 */
public interface ValueListener {
    void onChanged(Widget w, int value);
}
