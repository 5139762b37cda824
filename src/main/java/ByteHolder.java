/**
 * Holds one mutable byte value, which starts at zero.
 */
final class ByteHolder {
   byte value;

   private ByteHolder(byte initial) {
   }

   ByteHolder() {
      this((byte)0);
   }
}
