/**
 * Op 85 data: the key that Drawing.encryptPadded (teaCrypt with the custom key) uses from then on.
 */
final class DataHandler {
    static void process(byte[] data, boolean encrypted) {
        // Keeps the array itself, so later writes to data change the key.
        Drawing.customKey = data;
    }
}
