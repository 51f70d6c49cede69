/*
 * Builds the game's screen from resources recovered out of an encrypted, integrity-checked byte
 * block held in a static field. The constructor calls loadResources, which calls decryptPayload.
 * decryptPayload hashes the payload's salt with a fixed key to key the cipher, decrypts the data,
 * verifies a SHA-1 check value over it, and returns the unpacked body. The RC4 and SHA-1 state
 * live in instance fields shared by the helpers, so each digest must run as resetSha1, then
 * updateDigest calls, then finishDigest, with no other digest interleaved. The unpacked bytes fill
 * a table of numeric strings and an image, and any failure ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte phase;
    private static int currentLevel;
    private static int idleTimer;
    /**
     * Each entry is filled by loadResources with the decimal text of one big-endian int from the
     * decrypted body.
     */
    private static String[] stringTable;
    /**
     * Holds the encrypted block until loadResources swaps in the decrypted copy and then clears
     * it.
     */
    private static byte[] payload;
    private int bufferSize;
    private long endTime;
    private static long keyOffset;
    private static MIDlet midlet;
    private Image image;
    /**
     * Must equal the payload's first byte or decryption is rejected.
     */
    private byte payloadVersion;
    /**
     * RC4 permutation; the swap indices persist in rc4IndexI and rc4IndexJ so successive rc4Crypt
     * calls continue one keystream.
     */
    private final byte[] rc4State;
    private int rc4IndexI;
    private int rc4IndexJ;
    /**
     * Running SHA-1 chaining values, combined into the 20-byte digest by finishDigest.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    /**
     * Counts only bits of fully compressed blocks; finishDigest adds the bits still buffered.
     */
    private long bitCount;
    /**
     * Number of bytes waiting in sha1Block, always below 64 between calls.
     */
    private int blockOffset;
    private byte[] sha1Block;
    private int[] sha1Words;
    private static int timingLevel;

    /**
     * Folds the bytes from last to first, starting at 147; for "a" (byte 97) the result is 147*147
     * ^ 97 = 21609 ^ 97 = 21512.
     */
    private static final int hashString(final String s) {
        int n = 147;
        final byte[] bytes = s.getBytes();
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                n = (n * 147 ^ bytes[length]);
            }
        }
        catch (Exception ex) {}
        return n;
    }

    private static long timestampIfEnabled() {
        if (GameCanvas.timingLevel >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Each char has 1 subtracted and is XORed with its position; for example "bc" becomes 'a'
     * (98-1 ^ 0 = 97) and 'c' (99-1 ^ 1 = 99).
     */
    private static String decodeString(final String s) {
        final char[] value = new char[s.length()];
        s.getChars(0, s.length(), value, 0);
        int n = 0;
        for (int i = 0; i < value.length; ++i) {
            value[i] = (char)(value[i] - 1 ^ n++);
        }
        return new String(value);
    }

    // RC4 keystream applied to the input starting at index 8
    private void rc4Crypt(final byte[] array, final int n, final byte[] array2, final int n2, final int n3) {
        int n4 = this.rc4IndexI;
        int n5 = this.rc4IndexJ;
        for (int i = 0; i < n3; ++i) {
            n4 = (n4 + 1 & 0xFF);
            // Masking with 0xFF turns the signed byte sum into an index from 0 to 255.
            n5 = (n5 + this.rc4State[n4] & 0xFF);
            final byte b = this.rc4State[n4];
            this.rc4State[n4] = this.rc4State[n5];
            this.rc4State[n5] = b;
            // Output always starts at array2[0], whatever the offsets passed in.
            array2[0 + i] = (byte)(array[8 + i] ^ this.rc4State[this.rc4State[n4] + this.rc4State[n5] & 0xFF]);
        }
        this.rc4IndexI = n4;
        this.rc4IndexJ = n5;
    }

    /**
     * Fresh buffers are allocated because finishDigest discards them.
     */
    private final void resetSha1() {
        this.sha1H0 = 1732584193;
        this.sha1H1 = -271733879;
        this.sha1H2 = -1732584194;
        this.sha1H3 = 271733878;
        this.sha1H4 = -1009589776;
        this.bitCount = 0L;
        this.blockOffset = 0;
        this.sha1Block = new byte[64];
        this.sha1Words = new int[80];
    }

    private static void putIntBigEndian(final byte[] array, final int n, final int n2) {
        array[n] = (byte)(n2 >> 24);
        array[n + 1] = (byte)(n2 >>> 16);
        array[n + 2] = (byte)(n2 >>> 8);
        array[n + 3] = (byte)n2;
    }

    // SHA-1 compression of one 64-byte block
    private void processSha1Block(final byte[] array, int n) {
        final int[] words = this.sha1Words;
        for (int i = 0; i < 16; ++i, n += 4) {
            words[i] = (array[n] << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        }
        // Expands the 16 input words to 80, each being the XOR of four earlier words rotated left
        // by one.
        for (int j = 16; j < 80; ++j) {
            final int n2 = words[j - 3] ^ words[j - 8] ^ words[j - 14] ^ words[j - 16];
            words[j] = (n2 << 1 | n2 >>> 31);
        }
        int a = this.sha1H0;
        int b = this.sha1H1;
        int c = this.sha1H2;
        int d = this.sha1H3;
        int e = this.sha1H4;
        int k = 0;
        while (k < 20) {
            final int n3 = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[k] + 1518500249;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = n3;
            ++k;
        }
        while (k < 40) {
            final int n4 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[k] + 1859775393;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = n4;
            ++k;
        }
        while (k < 60) {
            final int n5 = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[k] - 1894007588;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = n5;
            ++k;
        }
        while (k < 80) {
            final int n6 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[k] - 899497514;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = n6;
            ++k;
        }
        this.sha1H0 += a;
        this.sha1H1 += b;
        this.sha1H2 += c;
        this.sha1H3 += d;
        this.sha1H4 += e;
        this.bitCount += 512L;
    }

    private final byte[] finishDigest() {
        final byte[] array = new byte[20];
        final byte[] block;
        if ((block = this.sha1Block) != null) {
            int offset = this.blockOffset;
            // Total message length in bits, taken before padding is appended.
            final long n = this.bitCount + (offset << 3);
            block[offset++] = -128;
            // After the 0x80 marker, fewer than 8 bytes remain for the length, so a zero-filled
            // extra block is compressed first; 60 buffered bytes take this path, while 55 do not.
            if (offset > 56) {
                while (offset < 64) {
                    block[offset++] = 0;
                }
                this.processSha1Block(block, 0);
                offset = 0;
            }
            while (offset < 56) {
                block[offset++] = 0;
            }
            putIntBigEndian(block, 56, (int)(n >> 32));
            putIntBigEndian(block, 60, (int)n);
            this.processSha1Block(block, 0);
            // With the buffer gone, a second call skips padding and returns the same digest.
            this.sha1Block = null;
            this.sha1Words = null;
        }
        putIntBigEndian(array, 0, this.sha1H0);
        putIntBigEndian(array, 4, this.sha1H1);
        putIntBigEndian(array, 8, this.sha1H2);
        putIntBigEndian(array, 12, this.sha1H3);
        putIntBigEndian(array, 16, this.sha1H4);
        return array;
    }

    private final void updateDigest(final byte[] array, int i, int n) {
        // Tops up a partly filled block first; if the input cannot fill it, everything falls
        // through to the final copy.
        if (this.blockOffset > 0) {
            final int n2 = 64 - this.blockOffset;
            if (n >= n2) {
                System.arraycopy(array, i, this.sha1Block, this.blockOffset, n2);
                this.processSha1Block(this.sha1Block, 0);
                this.blockOffset = 0;
                i += n2;
                n -= n2;
            }
        }
        while (n >= 64) {
            this.processSha1Block(array, i);
            i += 64;
            n -= 64;
        }
        // Tail shorter than 64 bytes is kept for the next update or for finishDigest.
        System.arraycopy(array, i, this.sha1Block, this.blockOffset, n);
        this.blockOffset += n;
    }

    private static int readIntBigEndian(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    // Payload: version byte and 7 salt bytes, then RC4-encrypted data ending in a SHA-1 check value
    private byte[] decryptPayload() {
        try {
            // Sixteen fixed key bytes, eight from each decoded string.
            final byte[] array = new byte[16];
            System.arraycopy(decodeString("7a7f7a35").getBytes(), 0, array, 0, 8);
            System.arraycopy(decodeString("95b61>86").getBytes(), 0, array, 8, 8);
            final byte[] array2 = GameCanvas.payload;
            final byte[] array3 = array;
            final GameCanvas gameCanvas = this;
            final int length;
            // 36 bytes is the minimum: 8 header bytes, an 8-byte size and marker, and a 20-byte
            // check value.
            if ((length = array2.length) < 36 || array2[0] != gameCanvas.payloadVersion) {
                throw new IllegalArgumentException();
            }
            gameCanvas.resetSha1();
            // The cipher key is SHA-1 of the 7 salt bytes followed by the fixed key.
            gameCanvas.updateDigest(array2, 1, 7);
            gameCanvas.updateDigest(array3, 0, array3.length);
            gameCanvas.initCipher(gameCanvas.finishDigest());
            // Holds everything after the 8-byte header once decrypted.
            final byte[] array4 = new byte[length - 8];
            gameCanvas.rc4Crypt(array2, 8, array4, 0, length - 8);
            gameCanvas.resetSha1();
            gameCanvas.updateDigest(array2, 0, 8);
            // The check covers the header plus all decrypted bytes except the trailing 20. For
            // example, a 136-byte payload gives 128 decrypted bytes, of which the first 108 are
            // hashed and compared against the last 20.
            gameCanvas.updateDigest(array4, 0, length - 28);
            final byte[] finishDigest = gameCanvas.finishDigest();
            for (int i = 0; i < 20; ++i) {
                if (finishDigest[i] != array4[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            final int intBigEndian = readIntBigEndian(array4, 0);
            // The second decrypted word must have all bits set.
            if (readIntBigEndian(array4, 4) != -1) {
                throw new IllegalArgumentException();
            }
            // The output size comes from the first decrypted word; if it is smaller than the body,
            // the copy throws and null is returned, and if it is larger, the extra bytes stay
            // zero.
            final byte[] array5 = new byte[intBigEndian];
            System.arraycopy(array4, 8, array5, 0, length - 36);
            return array5;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private void loadResources() {
        try {
            // A null result makes the indexing below throw, which reaches the catch and destroys
            // the MIDlet.
            GameCanvas.payload = this.decryptPayload();
            int n = 0;
            for (int i = 0; i < GameCanvas.stringTable.length; ++i) {
                GameCanvas.stringTable[i] = new StringBuffer().append("").append((GameCanvas.payload[n] & 0xFF) << 24 | (GameCanvas.payload[n + 1] & 0xFF) << 16 | (GameCanvas.payload[n + 2] & 0xFF) << 8 | GameCanvas.payload[n + 3] & 0xFF).toString();
                n += 4;
            }
            // Image data starts at offset 80, after the first 80 bytes, which hold twenty 4-byte
            // groups.
            this.image = Image.createImage(GameCanvas.payload, 80, GameCanvas.payload.length - 80);
            GameCanvas.payload = null;
            if (this.image == null) {
                GameCanvas.midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            // Any decoding or image failure drops the payload and ends the application.
            GameCanvas.payload = null;
            GameCanvas.midlet.notifyDestroyed();
        }
    }

    public GameCanvas(final MIDlet midlet) {
        // Must be set before loadResources, since decryption compares the header byte against it.
        this.payloadVersion = 2;
        this.rc4State = new byte[256];
        this.bufferSize = 64;
        this.endTime = 2048L;
        GameCanvas.keyOffset = 0L;
        // Stored before loading so the failure path can call notifyDestroyed on it.
        GameCanvas.midlet = midlet;
        this.loadResources();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }
}
