/*
 * Tests ProviderConfigUtil.getRoleMappings on bare ComponentModel instances, without a database:
 * splitting, trimming, merging per AspNet role, and refusal by name.
 */
package dof.keycloak.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;

class ProviderConfigUtilTest {

    private static ComponentModel mappings(String... entries) {
        ComponentModel model = new ComponentModel();
        model.setConfig(new MultivaluedHashMap<>());
        // With no entries the key is left out entirely, so the no-setting path is exercised rather
        // than an empty list.
        if (entries.length > 0) {
            model.getConfig().put(AspNetUserStorageProviderFactory.ROLE_MAPPINGS_PROPERTY, List.of(entries));
        }
        return model;
    }

    @Test
    void readsEntriesSplitAtTheFirstEquals() {
        // "Staff=a=b" keeps "a=b" as the role because only the first "=" splits.
        assertEquals(Map.of("Administrator", Set.of("admin", "ops"), "Staff", Set.of("a=b")),
                ProviderConfigUtil.getRoleMappings(mappings(" Administrator = admin", "Administrator=ops", "Staff=a=b")));
        assertEquals(Map.of(), ProviderConfigUtil.getRoleMappings(mappings()));
    }

    @Test
    void refusesMalformedEntriesByName() {
        for (String entry : List.of("Administrator", "=admin", "Administrator= ")) {
            // A good entry comes first, so the message must name the bad entry, not just the first
            // one read.
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> ProviderConfigUtil.getRoleMappings(mappings("Staff=staff", entry)));
            assertTrue(refused.getMessage().contains('"' + entry + '"'), refused.getMessage());
        }
    }
}
