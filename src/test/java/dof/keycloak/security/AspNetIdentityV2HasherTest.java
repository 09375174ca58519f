/*
 * Runs AspNetIdentityV2Hasher's plain and advanced checks on two fixed Base64 hashes. The plain
 * check accepts only the standard parameters, while the advanced one also accepts another PRF and
 * round count. Malformed hashes must give false rather than throw. One test captures
 * java.util.logging output to check that the decoded salt and subkey do not appear in it.
 */
package dof.keycloak.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.Test;

class AspNetIdentityV2HasherTest {

    /** v2 layout: 0x00, 16-byte salt, 32-byte PBKDF2 subkey; HMAC-SHA1, 1000 iterations. */
    private static final String WELCOME = "AK+vUQ0ESdmQik5fEPkfNUZkFEROG4JWSddXQv7SDwWysGZsjkIds9VLQJb8wBKMIQ==";
    /** The same layout made with HMAC-SHA256 and 10000 iterations. */
    private static final String BOB_SHA256 = "AN4vYzAmT/GzOlPdRVuzTM8xb9zWIT8EsfF7V+i5/e4NTUbbgtuw7UaAs9DfVRWAnw==";

    @Test
    void verifiesAStandardV2Hash() {
        assertTrue(AspNetIdentityV2Hasher.verifyPassword("Welcome@2026", WELCOME));
        assertFalse(AspNetIdentityV2Hasher.verifyPassword("welcome@2026", WELCOME));
    }

    @Test
    void keepsSaltAndSubkeyOutOfTheDebugLog() {
        List<String> messages = new ArrayList<>();
        // A bare Handler collects each formatted message so the text can be searched after the
        // call.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger(AspNetIdentityV2Hasher.class.getName());
        Level level = log.getLevel();
        // Level.ALL lets debug records reach the handler. The finally block detaches it and
        // restores the old level so later tests are unaffected.
        log.setLevel(Level.ALL);
        log.addHandler(handler);
        try {
            assertTrue(AspNetIdentityV2Hasher.verifyPassword("Welcome@2026", WELCOME));
        } finally {
            log.removeHandler(handler);
            log.setLevel(level);
        }

        // Each byte becomes two hex digits. Characters 2 to 33 are therefore the 16 salt bytes
        // after the format byte, and characters 34 on are the 32 subkey bytes.
        String hex = HexFormat.of().formatHex(Base64.getDecoder().decode(WELCOME));
        // A non-empty log rules out a pass that happened only because nothing was logged.
        assertFalse(messages.isEmpty());
        assertTrue(messages.stream().noneMatch(m -> m.contains(hex.substring(2, 34)) || m.contains(hex.substring(34))));
    }

    @Test
    void onlyTheAdvancedCheckTriesOtherParameters() {
        assertFalse(AspNetIdentityV2Hasher.verifyPassword("Bob#Pass2", BOB_SHA256));
        assertTrue(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Bob#Pass2", BOB_SHA256));
        assertFalse(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Bob#Pass3", BOB_SHA256));
    }

    @Test
    void refusesHashesOutsideTheV2Layout() {
        // Replacing the first two Base64 characters gives the leading format byte another value
        // while the rest stays valid Base64.
        String v3Marker = "AQ" + WELCOME.substring(2);
        assertFalse(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Welcome@2026", v3Marker));
        // 40 Base64 characters decode to 30 bytes, fewer than the layout needs.
        assertFalse(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Welcome@2026", WELCOME.substring(0, 40)));
        // Input that is not Base64 must also give false rather than an exception.
        assertFalse(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Welcome@2026", "not base64!"));
    }
}
