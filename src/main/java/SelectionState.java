/**
 * Holds a byte and an index fixed at construction and checks them against the shared
 * Globals.state. matchesState holds only when both the live index and the live byte equal them.
 * apply pushes back only the byte, through selectByte, and handleIndex ignores its argument.
 */
final class SelectionState implements Indexed {
    private byte currentByte;
    private int currentIndex;
    private final byte initialByte;
    private final int initialIndex;

    SelectionState(final byte selectedByte, final int contextIndex) {
        this.initialByte = selectedByte;
        this.initialIndex = contextIndex;
        this.currentByte = this.initialByte;
        this.currentIndex = this.initialIndex;
    }

    public final int getCurrentByte() {
        return this.currentByte;
    }

    @Override
    public final boolean matchesState() {
        /* Compare snapshot against the live state */
        return (Globals.state.index == this.currentIndex)
            && (Globals.state.currentByte == this.currentByte);
    }

    @Override
    public final void apply() {
        Globals.state.selectByte(this.currentByte);
    }

    @Override
    public final void handleIndex(final int idx) {
        /* No-op */
    }
}
