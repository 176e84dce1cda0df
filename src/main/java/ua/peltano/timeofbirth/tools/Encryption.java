/*
 * Reversibly masks a string by XOR with a repeating key and uses Base64 as its text form: encrypt
 * XORs and then encodes, and decrypt decodes and then XORs with the same key.
 */
package ua.peltano.timeofbirth.tools;

import android.util.Base64;

public class Encryption {

    private static String xor(String string, String key) {
        char[] chars = string.toCharArray();
        int lenCryptArray = chars.length;
        char[] cryptArray = key.toCharArray();
        int lenCrypt = cryptArray.length;
        for (int i = 0; i < lenCryptArray; i++) {
            // The key index wraps, so with a 3-character key, position 4 uses key position 1 (4 %
            // 3).
            chars[i] = (char)(chars[i] ^ cryptArray[i%lenCrypt]);
        }
        return new String(chars);
    }
    public static String decrypt (String string, String key) {
        return xor(new String(Base64.decode(string, Base64.DEFAULT)), key);
    }
    public static String encrypt (String string, String key) {
        return new String(Base64.encode(xor(string, key).getBytes(), Base64.DEFAULT));
    }

}
