/*
 * Static helpers for a MIDP user interface. They cover time and byte-size text, word wrapping and
 * ellipsizing, XML escaping, timed wait and notify on a lock, TEA block encryption with padding,
 * and Graphics drawing of gradients, bevels and a drop arrow. The text routines take the font as
 * an Object that is either a platform Font or a BitmapFont, and pick the branch with instanceof on
 * each call. The static calendar is reused by every formatTime call. teaCrypt reads customKey, so
 * a caller must set it before encryptPadded for it to take effect.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Drawing {

    /**
     * Single shared Calendar; formatTime sets its time before reading any field, so no value
     * carries over between calls.
     */
    static Calendar calendar = Calendar.getInstance();

    /**
     * Read once at class load from the MIDP system property; null when the device does not define
     * it.
     */
    static final String platformName;

    static {
        BitmapFont.encode("..."); // result unused
        platformName = System.getProperty("microedition.platform");
    }

    /**
     * Per-line insets for the four lines at each end of a gradient, multiplied by topInset or
     * botInset in drawGradient to cut rounded corners; an inset of 2 shifts those lines by 8, 4, 2
     * and 2 pixels.
     */
    private static final int[] cornerOffsets = { 4, 2, 1, 1 };

    // placeholder key
    private static byte[] defaultKey = { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };

    /**
     * teaCrypt reads the first 16 bytes of this array as its key only when it is non-null and
     * useCustomKey is set, so it must hold at least 16 bytes.
     */
    static byte[] customKey = null;

    /**
     * Uses format 0, the compact yyyyMMddHHmmss form.
     */
    static String formatNow() {
        return formatTime(System.currentTimeMillis(), 0);
    }

    /**
     * Format 1 gives an unpadded 12-hour date and time, and format 3 gives the time elapsed from
     * epochMillis to now, ignoring the calendar fields. Any other value gives the compact stamp,
     * with every field after the year zero-padded and the hour taken from HOUR_OF_DAY.
     */
    static String formatTime(long epochMillis, int format) {
        calendar.setTime(new Date(epochMillis));

        // MONTH is zero-based, hence the +1, and HOUR runs 0 to 11 with nothing padded, so a clock
        // time of 21:05:03 prints as 9:5:3 PM.
        if (format == 1) {
            // Long date: year-month-day at h:m:s AM/PM
            return new StringBuffer()
                .append(calendar.get(Calendar.YEAR)).append("-")
                .append(calendar.get(Calendar.MONTH) + 1).append("-")
                .append(calendar.get(Calendar.DAY_OF_MONTH)).append(" at ")
                .append(calendar.get(Calendar.HOUR)).append(":")
                .append(calendar.get(Calendar.MINUTE)).append(":")
                .append(calendar.get(Calendar.SECOND)).append(" ")
                .append(calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM")
                .toString();

        } else if (format == 3) {
            // Relative time: "X hr(s) Y min(s)"
            long elapsedMins = (System.currentTimeMillis() - epochMillis) / 60000L;
            // Integer division truncates, so 130 minutes and 59 seconds counts as 130 minutes.
            String result = "";
            if (elapsedMins > 60L) {
                long hrs = elapsedMins / 60L;
                result = result + hrs + (hrs > 1L ? " hrs" : " hr");
            }
            // Only the minutes past whole hours remain here; a value of 0 or 1 takes the singular
            // "min".
            long mins = elapsedMins % 60L;
            return result + mins + (mins > 1L ? " mins" : " min");

        } else {
            // Default: yyyyMMddHHmmss as single string
            return new StringBuffer()
                .append(calendar.get(Calendar.YEAR))
                .append(padTwoDigits(calendar.get(Calendar.MONTH) + 1))
                .append(padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)))
                .append(padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)))
                .append(padTwoDigits(calendar.get(Calendar.MINUTE)))
                .append(padTwoDigits(calendar.get(Calendar.SECOND)))
                .toString();
        }
    }

    /**
     * Values 0 to 9 gain a leading zero, so 7 gives "07"; 10 and above are returned as they are.
     */
    static String padTwoDigits(int value) {
        return new StringBuffer()
            .append(value < 10 ? "0" : "")
            .append(value)
            .toString();
    }

    /**
     * Wraps the label's toString text. A null label returns null, and a null font returns out,
     * created if needed, with nothing added. An object that is neither Font nor BitmapFont fails
     * on the cast.
     */
    public static Vector wrapText(Label label, int maxWidth, Object font, Vector out) {
        if (label == null) {
            return null;
        }
        if (out == null) {
            out = new Vector();
        }

        Font javaFont = null;
        if (!(font instanceof BitmapFont)) {
            javaFont = (Font) font;
        }

        if (javaFont != null || font instanceof BitmapFont) {
            out = wrapText(label.toString(), maxWidth, font, out);
        }

        return out;
    }

    /**
     * Splits input into lines narrower than maxWidth and appends them to out, which is created if
     * null; a null input returns out unchanged. Words are taken with their trailing space, a word
     * wider than a line is split between characters, and a newline closes the current line.
     */
    public static Vector wrapText(String input, int maxWidth, Object font, Vector out) {
        if (out == null) {
            out = new Vector();
        }
        if (input == null) {
            return out;
        }

        BitmapFont bitmapFont = null;
        Font    javaFont = null;
        int   usingJavaFont = 0;

        if (font instanceof BitmapFont) {
            bitmapFont = (BitmapFont) font;
        } else {
            javaFont = (Font) font;
            usingJavaFont = 1;
        }

        String currentLine = "";
        int lineWidth = 0;
        String remaining = input;
        // For a Font this guard counts characters and for a BitmapFont pixel widths; charWalkIdx
        // advances in the same unit. The loop ends once it passes this total or remaining is
        // empty.
        int totalWidth = usingJavaFont != 0 ? remaining.length() : bitmapFont.stringWidth(remaining);
        int charWalkIdx = 0;
        int atNewline = 0;

        while (charWalkIdx <= totalWidth && !remaining.equals("")) {
            int spaceIdx = remaining.indexOf(32);
            int nlIdx = remaining.indexOf("\n");
            // A newline is taken over the next space when it comes first. With a Font it is also
            // taken when no space is left, but with a BitmapFont a newline after the last space
            // stays inside the final token.
            if (nlIdx >= 0 && (spaceIdx >= 0 && nlIdx < spaceIdx || (spaceIdx == -1 && usingJavaFont != 0))) {
                spaceIdx = nlIdx;
                atNewline = 1;
            }

            String token;
            if (spaceIdx >= 0) {
                // A space stays at the end of its token so its width is measured, while a newline
                // is dropped from the token and only sets atNewline.
                token = remaining.substring(0, atNewline == 0 ? spaceIdx + 1 : spaceIdx);
                remaining = remaining.substring(spaceIdx + 1);
                if (usingJavaFont != 0) {
                    charWalkIdx += token.length();
                }
            } else {
                token = remaining;
                remaining = "";
            }

            int tokenWidth = usingJavaFont != 0 ? javaFont.stringWidth(token) : bitmapFont.stringWidth(token);
            // Example: with maxWidth 40, lineWidth 10 and characters 8 pixels wide, characters are
            // added at sums 18, 26 and 34. The fourth would make 42, so three characters finish
            // the current line and that line is emitted.
            if (tokenWidth > maxWidth) {
                // Token alone doesn't fit — break character by character
                int accWidth = 0;
                String builtChunk = "";
                int charIdx = 0;
                while (charIdx < token.length()) {
                    int charPixelWidth = usingJavaFont != 0 ? javaFont.charWidth(token.charAt(charIdx)) : bitmapFont.charWidth(token.charAt(charIdx));
                    if (charPixelWidth + accWidth + lineWidth < maxWidth) {
                        builtChunk = builtChunk + token.charAt(charIdx);
                        accWidth += charPixelWidth;
                        charIdx++;
                    } else {
                        // Re-measured so that, for a BitmapFont, the advance at the end of the
                        // pass covers only the characters placed.
                        tokenWidth = usingJavaFont != 0 ? javaFont.stringWidth(builtChunk) : bitmapFont.stringWidth(builtChunk);
                        out.addElement(currentLine + builtChunk);
                        currentLine = "";
                        lineWidth = 0;
                        if (!remaining.equals(token)) {
                            // The unplaced tail goes back in front of remaining, so the next pass
                            // puts it on a fresh line. With a Font the consumed newline is
                            // restored, and charWalkIdx is wound back to count only the chunk
                            // placed.
                            remaining = token.substring(charIdx) + (usingJavaFont != 0 && atNewline != 0 ? "\n" : "") + remaining;
                            if (usingJavaFont != 0) {
                                charWalkIdx = charWalkIdx - token.length() + builtChunk.length();
                            }
                        } else {
                            remaining = token.substring(charIdx);
                        }
                        break;
                    }
                }
            } else if (tokenWidth + lineWidth < maxWidth) {
                // Token fits on current line
                currentLine = currentLine + token;
                // Widths must stay strictly below maxWidth: on a 50-pixel line holding 30 pixels,
                // a 15-pixel token fits but a 20-pixel one does not.
                lineWidth += tokenWidth;
                // A token that ended at a newline closes its line at once, however short it is.
                if (atNewline != 0) {
                    out.addElement(currentLine);
                    currentLine = "";
                    atNewline = 0;
                    lineWidth = 0;
                }
            } else {
                // Token starts a new line
                out.addElement(currentLine);
                // The line built so far is emitted, and the token opens the next line with its
                // width as the new lineWidth.
                currentLine = token;
                lineWidth = tokenWidth;
                // Only with a Font does a newline-ended token close its line here; with a
                // BitmapFont the line stays open and atNewline stays set into the next pass.
                if (atNewline != 0 && usingJavaFont != 0) {
                    out.addElement(currentLine);
                    currentLine = "";
                    atNewline = 0;
                    lineWidth = 0;
                }
            }

            if (usingJavaFont == 0) {
                charWalkIdx += tokenWidth;
            }
        }

        // A final partial line is emitted; an empty one is dropped.
        if (!currentLine.equals("")) {
            out.addElement(currentLine);
        }
        return out;
    }

    /**
     * Builds a new Label from src and sets only the new label's text, to the ellipsized form of
     * its own toString.
     */
    static Label ellipsizeCopy(Label src, int maxWidth, Object font, int ellipsisWidth) {
        Label result = new Label(src);
        result.setText(ellipsize(result.toString(), maxWidth, font, ellipsisWidth));
        return result;
    }

    /**
     * Shortens text so that, with "..." appended, it fits maxWidth; an ellipsisWidth of -1 means
     * the width of "..." is measured in the font. Null text, text that already fits and fonts of
     * any other type come back unchanged.
     */
    static String ellipsize(String text, int maxWidth, Object font, int ellipsisWidth) {
        if (text == null) {
            return null;
        }

        if (font instanceof Font) {
            Font javaFont = (Font) font;
            if (javaFont.stringWidth(text) <= maxWidth) {
                return text;
            }

            int ellipsisW = ellipsisWidth == -1 ? javaFont.stringWidth("...") : ellipsisWidth;
            // The first guess treats every character as wide as 'W', clamped to the text length.
            // The loop below only moves the cut forward, so characters before the guess are always
            // kept. Example: maxWidth 60, an ellipsis of 9 and a 'W' of 10 pixels guess 5
            // characters, then more are added while the width stays at or under 51.
            int truncIdx = Math.min((maxWidth - ellipsisW) / javaFont.charWidth('W'), text.length());
            int widthSoFar = javaFont.substringWidth(text, 0, truncIdx);
            int targetWidth = maxWidth - ellipsisW;

            while (truncIdx < text.length()) {
                int charW = javaFont.charWidth(text.charAt(truncIdx));
                // A character that lands exactly on the target width is still kept.
                if (charW + widthSoFar > targetWidth) {
                    break;
                }
                widthSoFar += charW;
                truncIdx++;
            }

            text = text.substring(0, truncIdx) + "...";
            return text;

        } else if (font instanceof BitmapFont) {
            BitmapFont bmFont = (BitmapFont) font;
            int cutoff = bmFont.fitLength(text, maxWidth);
            // A cutoff of 0 or less, or one covering the whole text, returns the text as it is,
            // without an ellipsis.
            if (cutoff <= 0 || cutoff >= text.length()) {
                return text;
            }

            int ellipsisW = ellipsisWidth == -1 ? bmFont.stringWidth("...") : ellipsisWidth;
            // The cut is measured again against the width left after the ellipsis, so it may be
            // shorter than the first cutoff.
            cutoff = bmFont.fitLength(text, maxWidth - ellipsisW);
            text = text.substring(0, cutoff) + "...";
        }

        return text;
    }

    /**
     * Returns the encoded byte count and a space, followed by the text and another space when that
     * count is above 0. If encode gives 3 bytes for "abc", the result is "3 abc ". A null from
     * encode counts as 0 and gives "0 ".
     */
    static String prefixLength(String text) {
        byte[] bytes = BitmapFont.encode(text);
        int byteLen = bytes != null ? bytes.length : 0;
        String result = byteLen + " ";
        if (byteLen > 0) {
            result = result + text + ' ';
        }
        return result;
    }

    // Text for display; a null value gives "". With markup set, the XML special characters are
    // written as entities.
    static String escapeText(String text, boolean markup) {
        if (text == null) {
            return "";
        }
        if (!markup) {
            return text;
        }
        // Each character is checked on its own, so "a<b & c" becomes "a&lt;b &amp; c".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a StringBuffer holding src with every occurrence of target deleted; when target is
     * absent it skips the scan.
     */
    static StringBuffer removeChar(String src, char target) {
        StringBuffer sb = new StringBuffer(src);
        if (src.indexOf(target) == -1) {
            return sb;
        }
        int i = 0;
        while (i < sb.length()) {
            if (sb.charAt(i) == target) {
                // Stepping i back before the increment keeps the index on the character that
                // shifted into the deleted slot, so runs are removed too: "aab" without 'a'
                // becomes "b".
                sb.deleteCharAt(i--);
            }
            i++;
        }
        return sb;
    }

    /**
     * Blocks the caller for up to 1000 milliseconds, or until notifyOn calls notifyAll on the same
     * lock; a null lock returns at once. Any exception, including an interrupt, is swallowed, so
     * the caller cannot tell a wake-up from a timeout.
     */
    static void waitOn(Object lock, Thread thread) {
        if (lock == null) {
            return;
        }
        synchronized (lock) {
            try {
                lock.wait(1000L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wakes every thread waiting in waitOn on this lock; notifyAll needs the monitor, which the
     * synchronized block holds.
     */
    static void notifyOn(Object lock, Thread thread) {
        if (lock == null) {
            return;
        }
        synchronized (lock) {
            try {
                lock.notifyAll();
            } catch (Exception e) {
            }
        }
    }

    /**
     * An interrupt ends the sleep early and is swallowed.
     */
    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns null unless THJava.showRetryOption or THJava.fileConnectionFlag is set. Adding half
     * a unit before the shift rounds to the nearest unit. With preferMB, 1,572,864 bytes gives
     * (1,572,864 + 524,288) >> 20 = 2 MB, and 1,536 bytes gives (1,536 + 512) >> 10 = 2 KB. Below
     * 512 the raw count is shown, and with preferMB false large sizes stay in KB.
     */
    static String formatBytes(long bytes, boolean preferMB) {
        String result = null;
        if (THJava.showRetryOption || THJava.fileConnectionFlag) {
            if (preferMB && bytes >= 524288L) {
                // MB: show with rounding (+half MB before shifting)
                result = ((bytes + 524288L) >> 20) + " MB";
            } else if (bytes >= 512L) {
                // KB: show with rounding (+half KB before shifting)
                result = ((bytes + 512L) >> 10) + " KB";
            } else {
                result = bytes + " Bytes";
            }
        }
        return result;
    }

    /**
     * TEA block cipher over 8-byte blocks. Encrypts when encrypt is true, otherwise decrypts.
     */
    public static int teaCrypt(byte[] input, int inOffset, int inLen, byte[] output, int outOffset, boolean encrypt, boolean useCustomKey) {
        // The returned length is inLen as given, though only whole 8-byte blocks are processed; a
        // trailing part shorter than 8 bytes is neither encrypted nor written to output.
        int totalLen = inLen;
        // Falls back to defaultKey when useCustomKey is false or customKey is null. The key is
        // read as four big-endian ints, with byte 0 the most significant byte of k0.
        byte[] activeKey = useCustomKey ? customKey : null;
        if (activeKey == null) {
            activeKey = defaultKey;
        }

        int k0 = readIntBE(activeKey, 0);
        int k1 = readIntBE(activeKey, 4);
        int k2 = readIntBE(activeKey, 8);
        int k3 = readIntBE(activeKey, 12);

        int remaining = inLen;
        // Each block is read fully into v0 and v1 before any output byte is written, so input and
        // output may be the same array at the same offset, as encryptPadded uses them.
        while (remaining >= 8) {
            // Read two 32-bit little-endian values from input
            int v0 = (input[inOffset++] & 255)
                | ((input[inOffset++] & 255) << 8)
                | ((input[inOffset++] & 255) << 16)
                | ((input[inOffset++] & 255) << 24);

            int v1 = (input[inOffset++] & 255)
                | ((input[inOffset++] & 255) << 8)
                | ((input[inOffset++] & 255) << 16)
                | ((input[inOffset++] & 255) << 24);

            if (encrypt) {
                // TEA encryption: 32 rounds, sum counts up
                int sum = 0;
                for (int i = 0; i < 32; i++) {
                    sum -= 1640531527;  // += 0x9E3779B9
                    // Java binds + tighter than ^, so each line computes ((v << 4) + k) ^ (v +
                    // sum) ^ ((v >>> 5) + k'), the usual TEA round; >>> keeps the shift unsigned.
                    v0 += (v1 << 4) + k0 ^ v1 + sum ^ (v1 >>> 5) + k1;
                    v1 += (v0 << 4) + k2 ^ v0 + sum ^ (v0 >>> 5) + k3;
                }
            } else {
                // TEA decryption: 32 rounds, sum counts down
                int sum = -957401312;  // 0xC6EF3720
                for (int i = 0; i < 32; i++) {
                    // Rounds run in reverse order, v1 before v0, so each one undoes the matching
                    // encryption step.
                    v1 -= (v0 << 4) + k2 ^ v0 + sum ^ (v0 >>> 5) + k3;
                    v0 -= (v1 << 4) + k0 ^ v1 + sum ^ (v1 >>> 5) + k1;
                    sum -= -1640531527;  // -= 0x9E3779B9
                }
            }

            // Write results as little-endian
            writeIntLE(v0, output, outOffset);
            // Output uses the same little-endian layout as the input, so decrypting the output
            // restores the original bytes.
            writeIntLE(v1, output, outOffset + 4);
            outOffset += 8;
            remaining -= 8;
        }

        return totalLen;
    }

    /**
     * Writes the four bytes least significant first at offset to offset+3; buf needs four bytes of
     * room.
     */
    static void writeIntLE(int value, byte[] buf, int offset) {
        buf[offset++] = (byte) value;
        buf[offset++] = (byte) (value >>> 8);
        buf[offset++] = (byte) (value >>> 16);
        buf[offset]   = (byte) (value >> 24);
    }

    /**
     * The opposite byte order to writeIntLE: bytes 01 02 03 04 read as 0x01020304.
     */
    static int readIntBE(byte[] buf, int offset) {
        return (buf[offset + 3] & 255)
             | ((buf[offset + 2] & 255) << 8)
             | ((buf[offset + 1] & 255) << 16)
             | ((buf[offset] & 255) << 24);
    }

    /**
     * Fills the box with one line per pixel along the axis, stepping the color from startColor to
     * endColor. The axis length is w when horizontal is non-zero and h when it is zero, and
     * vertical columns are drawn only when horizontal is 1, otherwise horizontal rows. A zero axis
     * length draws nothing.
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int startColor, int endColor, int topInset, int botInset, int horizontal) {
        // horizontal != 0: gradient runs along the width
        int axisLen = horizontal == 0 ? h : w;
        if (axisLen == 0) {
            return;
        }

        // Decompose start color into R, G, B
        int startR = startColor >> 16 & 255;
        int startG = startColor >> 8 & 255;
        int startB = startColor & 255;

        // Running color, left-shifted by 6 for integer precision
        int colorR = startR << 6;
        int colorG = startG << 6;
        int colorB = startB << 6;

        int endR = endColor >> 16 & 255;
        int endG = endColor >> 8 & 255;
        int endB = endColor & 255;

        // Ensure startR <= endR for consistent step direction
        int dirR = 1;
        if (startR > endR) {
            dirR = -1;
            int swap = startR ^ endR;
            endR ^= swap;
            startR = swap ^ endR;
        }

        int dirG = 1;
        if (startG > endG) {
            dirG = -1;
            int swap = startG ^ endG;
            endG ^= swap;
            startG = swap ^ endG;
        }

        int dirB = 1;
        if (startB > endB) {
            dirB = -1;
            int swap = startB ^ endB;
            endB ^= swap;
            startB = swap ^ endB;
        }

        // Per-pixel step size (fixed-point, ×64)
        int rStep = dirR * ((endR - startR << 6) / axisLen);
        int gStep = dirG * ((endG - startG << 6) / axisLen);
        int bStep = dirB * ((endB - startB << 6) / axisLen);

        int i = 0;
        if (horizontal == 1) {
            // Leading inset region: start of each line shifted by cornerOffsets
            while (i < 4) {
                g.setColor(colorR >> 6, colorG >> 6, colorB >> 6);
                // Column i starts lower by cornerOffsets[i] * topInset and always ends on the
                // bottom row.
                g.drawLine(x + i, y + cornerOffsets[i] * topInset, x + i, y + h - 1);
                colorR += rStep;
                colorG += gStep;
                colorB += bStep;
                i++;
            }

            // Middle region: full-height vertical spans
            while (i < axisLen - 4) {
                g.setColor(colorR >> 6, colorG >> 6, colorB >> 6);
                g.drawLine(x + i, y, x + i, y + h - 1);
                colorR += rStep;
                colorG += gStep;
                colorB += bStep;
                i++;
            }

            // Trailing inset region: each line shifted by offsets in reverse
            for (int j = 3; j >= 0 && i < axisLen; i++) {
                g.setColor(colorR >> 6, colorG >> 6, colorB >> 6);
                g.drawLine(x + i, y + cornerOffsets[j] * botInset, x + i, y + h - 1);
                colorR += rStep;
                colorG += gStep;
                colorB += bStep;
                j--;
            }

        } else {
            // Top inset region
            while (i < 4) {
                g.setColor(colorR >> 6, colorG >> 6, colorB >> 6);
                // Top rows are trimmed on the left by topInset and on the right by botInset, both
                // scaled by the same offset.
                g.drawLine(x + cornerOffsets[i] * topInset, y + i, x + w - 1 - cornerOffsets[i] * botInset, y + i);
                colorR += rStep;
                colorG += gStep;
                colorB += bStep;
                i++;
            }

            // Middle region: full-width horizontal spans
            while (i < axisLen - 4) {
                g.setColor(colorR >> 6, colorG >> 6, colorB >> 6);
                g.drawLine(x, y + i, x + w - 1, y + i);
                colorR += rStep;
                colorG += gStep;
                colorB += bStep;
                i++;
            }

            // Bottom region
            for (int j = 3; j >= 0 && i < axisLen; i++) {
                g.setColor(colorR >> 6, colorG >> 6, colorB >> 6);
                // Unlike column mode, the bottom rows are drawn full width here; j only counts the
                // four rows.
                g.drawLine(x, y + i, x + w - 1, y + i);
                colorR += rStep;
                colorG += gStep;
                colorB += bStep;
                j--;
            }
        }
    }

    /**
     * Returns text with a tab inserted wherever a line would pass the usable width, which is
     * maxWidth less the width of 'a' and 3 pixels, or maxWidth if that is negative. Newlines
     * already in the text end a line without a tab. With a font of any other type every width is
     * 0, so no tab is added.
     */
    public static String insertBreaks(String text, int maxWidth, Object font) {
        int limit;
        if (font instanceof BitmapFont) {
            limit = maxWidth - ((BitmapFont) font).charWidth('a') - 3;
        } else if (font instanceof Font) {
            limit = maxWidth - ((Font) font).charWidth('a') - 3;
        } else {
            limit = 0;
        }

        int fitWidth = limit < 0 ? maxWidth : limit;

        int pos = 0;
        while (pos < text.length()) {
            int lineWidth = 0;
            int breakAt = pos;
            // Bit 1 records a newline and bit 2 a space or hyphen seen on this line.
            byte flags = 0;

            // Scan to find the longest fitting run of characters
            while (pos < text.length() && lineWidth <= fitWidth) {
                char ch = text.charAt(pos);
                int w = (font instanceof BitmapFont) ? ((BitmapFont) font).charWidth(ch) : ((font instanceof Font) ? ((Font) font).charWidth(ch) : 0);
                lineWidth += w;

                if (ch == ' ' || ch == '-') {
                    flags |= 2;
                    breakAt = pos;
                } else if (ch == '\n') {
                    flags |= 1;
                    breakAt = pos;
                    break;
                }
                pos++;
            }

            // Example with fitWidth 20 and characters 6 pixels wide: in "ab cd" the width reaches
            // 24 at 'c' and the space at index 2 is the last break point. A tab goes in at index
            // 3, giving "ab \tcd", and scanning resumes at 'c'.
            if ((flags & 1) == 0 && lineWidth > fitWidth) {
                // Without a break point the scan has stopped one past the character that crossed
                // the limit, so that character stays on the line and the tab follows it.
                if ((flags & 2) == 0) {
                    // No space found: hard-insert a break at pos
                    text = new StringBuffer(text).insert(pos, "\t").toString();
                } else {
                    // Space found: insert break after the last space
                    text = new StringBuffer(text).insert(breakAt + 1, "\t").toString();
                    // pos moves onto the tab, and the increment below steps past it.
                    pos = breakAt + 1;
                }
            }

            // Also steps over a newline that ended the scan, so the next line starts after it.
            pos++;
        }

        // Strip trailing tab character
        String result = text;
        int len = result.length();
        if (len > 0 && result.charAt(len - 1) == '\t') {
            result = result.substring(0, len - 1);
        }
        return result;
    }

    public static void drawRaisedBorder(Graphics g, int x, int y, int w, int h) {
        int prevColor = g.getColor();

        // Outer light edge (off-right, off-bottom)
        g.setColor(0xAAAAAA);
        g.drawLine(x + w + 2, y + 2, x + w + 2, y + 2 + h);
        g.drawLine(x + 2, y + 2 + h, x + w + 2, y + 2 + h);

        // Middle dark edge (+1 offset)
        g.setColor(0x555555);
        g.drawLine(x + w + 1, y + 1, x + w + 1, y + 1 + h);
        g.drawLine(x + 1, y + 1 + h, x + w + 1, y + 1 + h);

        // Inner black edge
        g.setColor(0x000000);
        g.drawLine(x + w, y, x + w, y + h);
        g.drawLine(x + 1, y + h, x + w, y + h);

        g.setColor(prevColor);
    }

    // Sunken frame: the inverse of drawRaisedBorder, shaded inside the top and left edges
    public static void drawInset(Graphics g, int x, int y, int w, int h) {
        // The darker line sits one pixel in and the lighter one two pixels in; the right and
        // bottom edges are not drawn, and the previous color is restored.
        int prevColor = g.getColor();

        g.setColor(0x808080);
        g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 1);

        g.setColor(0xD4D4D4);
        g.drawLine(x + 2, y + 2, x + w - 1, y + 2);
        g.drawLine(x + 2, y + 2, x + 2, y + h - 1);

        g.setColor(prevColor);
    }

    /**
     * Centers a 7-pixel-wide, 4-row triangle in the box; (w - 7 >> 1) parses as (w - 7) >> 1, so w
     * 15 puts ox at x + 4. The white copy, drawn second and two rows higher, paints over the black
     * rows it overlaps, and the graphics color is left white.
     */
    public static void drawDropArrow(Graphics g, int x, int y, int w, int h) {
        int ox = x + (w - 7 >> 1);
        int oy = y + (h - 1 >> 1);

        // Dark shape (black)
        g.setColor(0x000000);
        g.drawLine(ox,     oy,     ox + 6, oy);    // long top row
        g.drawLine(ox + 1, oy + 1, ox + 5, oy + 1);
        g.drawLine(ox + 2, oy + 2, ox + 4, oy + 2);
        g.drawLine(ox + 3, oy + 3, ox + 3, oy + 3); // tip dot

        // Light highlight (white), offset by 2 up
        g.setColor(0xFFFFFF);
        g.drawLine(ox,     oy - 2, ox + 6, oy - 2);
        g.drawLine(ox + 1, oy - 1, ox + 5, oy - 1);
        g.drawLine(ox + 2, oy,     ox + 4, oy);
        g.drawLine(ox + 3, oy + 1, ox + 3, oy + 1);
    }

    /**
     * Pads data to the next multiple of 8 and encrypts it in place with teaCrypt, using customKey
     * when set. The pad always adds 1 to 8 bytes valued 0, 1, 2 and onward: 13 bytes get 0, 1, 2
     * to make 16, and 16 bytes get a full extra block of 8.
     */
    public static byte[] encryptPadded(byte[] data) {
        byte[] padded;

        // data.length & 7 is the length mod 8.
        byte padSize = (byte) (8 - (data.length & 7));
        padded = new byte[data.length + padSize];
        System.arraycopy(data, 0, padded, 0, data.length);

        int pos = data.length;
        for (byte i = 0; i < padSize; i++) {
            padded[pos++] = i;
        }
        teaCrypt(padded, 0, padded.length, padded, 0, true, true);
        return padded;
    }
}
