/**
 * The live selection that a SelectionState snapshot is compared with and applied to.
 */
final class Globals {
    /**
     * One shared instance; index and currentByte start at zero.
     */
    static final Globals state = new Globals();
    int index;
    byte currentByte;

    final void selectByte(byte value) {
        this.currentByte = value;
    }
}
