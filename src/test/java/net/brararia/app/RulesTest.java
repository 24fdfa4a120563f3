/*
 * Pins down, with plain JUnit checks on static methods, the rules of AuthFlow, AlertSettings and
 * NotificationPolicy. It covers the hex form of an auth challenge, the time window for a returned
 * state, which alert settings are copied, which links a notification may open, and how channel
 * names and texts are mapped or cut.
 */
package net.brararia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    /**
     * A SHA-256 hex string, so it gives a well-formed 64-digit state for every check below.
     */
    private static final String STATE = AuthFlow.challenge("state");

    @Test
    public void hexTakesOnlySixtyFourLowercaseDigits() {
        assertTrue(AuthFlow.hex(STATE));
        // Uppercasing the same digits is enough to be rejected, so the check is case-sensitive.
        assertFalse(AuthFlow.hex(STATE.toUpperCase()));
        assertFalse(AuthFlow.hex(null));
    }

    @Test
    public void challengeIsTheSha256HexOfTheVerifier() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AuthFlow.challenge("abc"));
    }

    @Test
    public void matchesOnlyTheSameStateWithinTenMinutes() {
        long now = 1_000_000L;
        // The third argument is the later time. An age of exactly 600000 ms (ten minutes) still
        // matches, and one millisecond more does not. An age of zero fails too, so only ages from
        // 1 to 600000 ms pass.
        assertTrue(AuthFlow.matches(STATE, STATE, now + 600000L, now));
        assertFalse(AuthFlow.matches(STATE, STATE, now + 600001L, now));
        assertFalse(AuthFlow.matches(STATE, STATE, now, now));
        assertFalse(AuthFlow.matches(STATE, AuthFlow.challenge("other"), now + 1000, now));
        // Equal but empty states still fail, so matching needs more than equality.
        assertFalse(AuthFlow.matches("", "", now + 1000, now));
    }

    @Test
    public void alertSettingsKeepTheUsersChoicesOnly() {
        // With the third argument true, -1000 gives way to the last argument, 4.
        assertEquals(4, AlertSettings.importance(35, -1000, true, 4));
        // With 35 and false, these cases give the smaller of the two numbers: 4 against 3 gives 3,
        // and 2 against 4 gives 2. At 28, the 4 comes back unchanged.
        assertEquals(3, AlertSettings.importance(35, 4, false, 3));
        assertEquals(4, AlertSettings.importance(28, 4, false, 3));
        assertEquals(2, AlertSettings.importance(35, 2, false, 4));
        // In these cases the result is false whenever the second argument is false. At 35 it also
        // needs the third or fourth argument to be true. At 29 the second alone is enough.
        assertFalse(AlertSettings.copySound(35, false, true, true));
        assertTrue(AlertSettings.copySound(35, true, true, false));
        assertFalse(AlertSettings.copySound(35, true, false, false));
        assertTrue(AlertSettings.copySound(29, true, false, false));
        assertTrue(AlertSettings.copySound(35, true, false, true));
    }

    @Test
    public void safeUrlOpensOnlyThePortalOverHttps() {
        // Only an https link on portal.example without an explicit port comes back as given.
        // Another host, plain http, port 8443, a backslash before @ that URL parsers split
        // differently, and null all fall back to the portal root.
        assertEquals("https://portal.example/lesson?id=7", NotificationPolicy.safeUrl("https://portal.example/lesson?id=7"));
        assertEquals("https://portal.example/", NotificationPolicy.safeUrl("https://evil.example/"));
        assertEquals("https://portal.example/", NotificationPolicy.safeUrl("http://portal.example/"));
        assertEquals("https://portal.example/", NotificationPolicy.safeUrl("https://portal.example:8443/"));
        assertEquals("https://portal.example/", NotificationPolicy.safeUrl("https://evil.example\\@portal.example/"));
        assertEquals("https://portal.example/", NotificationPolicy.safeUrl(null));
    }

    @Test
    public void channelsAndClipping() {
        // An unknown name gets the same channel as dp_learning, and dp_messages maps to an id
        // other than its own name.
        assertEquals(NotificationPolicy.channel("dp_learning"), NotificationPolicy.channel("unknown"));
        assertFalse(NotificationPolicy.channel("dp_messages").equals("dp_messages"));
        // clip trims before it cuts. "  abcdefgh " trims to "abcdefgh", and its first 5 characters
        // give "abcde". Cutting first would give "  abc" and then "abc".
        assertEquals("", NotificationPolicy.clip(null, 5));
        assertEquals("abcde", NotificationPolicy.clip("  abcdefgh ", 5));
        assertEquals("ab", NotificationPolicy.clip(" ab ", 5));
    }
}
