package dof.keycloak.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    void onlyTheAdvancedCheckTriesOtherParameters() {
        assertFalse(AspNetIdentityV2Hasher.verifyPassword("Bob#Pass2", BOB_SHA256));
        assertTrue(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Bob#Pass2", BOB_SHA256));
        assertFalse(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Bob#Pass3", BOB_SHA256));
    }

    @Test
    void refusesHashesOutsideTheV2Layout() {
        String v3Marker = "AQ" + WELCOME.substring(2);
        assertFalse(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Welcome@2026", v3Marker));
        assertFalse(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Welcome@2026", WELCOME.substring(0, 40)));
        assertFalse(AspNetIdentityV2Hasher.verifyPasswordAdvanced("Welcome@2026", "not base64!"));
    }
}
