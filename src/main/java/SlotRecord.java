/**
 * Holds a rectangle, type, color, flags, offset and value array as public fields, and the
 * no-argument constructor sets type to 0.
 */
final class SlotRecord {
    public short x;
    public short y;
    public short width;
    public short height;
    public short type;
    public int color;
    public int flags;
    public int offset;
    public int[] values;

    private SlotRecord(byte tag) {
        this.type = tag;
    }

    SlotRecord() {
        this((byte) 0);
    }
}
