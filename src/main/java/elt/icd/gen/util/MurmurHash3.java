package elt.icd.gen.util;

import java.nio.charset.StandardCharsets;

/**
 * 32-bit x86 MurmurHash3, handed on to commons-codec.
 */
public final class MurmurHash3 {

    private MurmurHash3() {
    }

    /**
     * Hashes the UTF-8 bytes of the characters from offset to offset + len.
     */
    public static int murmurhash3_x86_32(final CharSequence data, final int offset, final int len, final int seed) {
        // offset and len count chars, not bytes. Non-ASCII chars hash as their several UTF-8
        // bytes, so "é" hashes differently from its Latin-1 byte.
        final byte[] bytes = data.subSequence(offset, offset + len).toString().getBytes(StandardCharsets.UTF_8);
        // The seed goes straight through, so equal strings and seeds give equal values across
        // runs.
        return org.apache.commons.codec.digest.MurmurHash3.hash32x86(bytes, 0, bytes.length, seed);
    }
}
