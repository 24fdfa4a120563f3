/*
 * Helpers for a verifier and state handshake: challenge hashes a verifier with SHA-256 into 64
 * lowercase hex characters, hex checks that shape, and matches accepts a returned state only when
 * both states have the shape and the deadline is valid.
 */
package net.brararia.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class AuthFlow {
    static boolean hex(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            StringBuilder value = new StringBuilder();
            // Masking with 255 turns the signed byte into 0..255, so byte -1 prints as ff with two
            // digits.
            for (byte item : hash) value.append(String.format(Locale.ROOT, "%02x", item & 255));
            return value.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static boolean matches(String expectedState, String actualState, long expiresAt, long now) {
        // Deadline must be after now and at most 600000 ms ahead; with now 1000, expiresAt 1001
        // through 601000 passes. The byte comparison takes constant time.
        return hex(expectedState) && hex(actualState) && expiresAt > now && expiresAt <= now + 600000L
            && MessageDigest.isEqual(expectedState.getBytes(StandardCharsets.US_ASCII), actualState.getBytes(StandardCharsets.US_ASCII));
    }
}
