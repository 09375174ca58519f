package dof.keycloak.provider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.keycloak.component.ComponentModel;

/**
 * Reads the provider settings that need parsing beyond ComponentModel.get.
 */
public class ProviderConfigUtil {

    /**
     * Each entry of the multivalued role-mappings setting is "AspNetRoleName=role-name", split at
     * the first '=' with both sides trimmed. One AspNet role may map to several roles. No setting
     * gives an empty map; a malformed entry throws IllegalArgumentException naming it.
     */
    public static Map<String, Set<String>> getRoleMappings(ComponentModel model) {
        Map<String, Set<String>> mappings = new HashMap<>();
        for (String entry : model.getConfig().getList(AspNetUserStorageProviderFactory.ROLE_MAPPINGS_PROPERTY)) {
            int separator = entry.indexOf('=');
            String aspNetRole = separator < 0 ? "" : entry.substring(0, separator).trim();
            String role = separator < 0 ? "" : entry.substring(separator + 1).trim();
            if (aspNetRole.isEmpty() || role.isEmpty()) {
                throw new IllegalArgumentException("expected AspNetRoleName=role-name but got \"" + entry + "\"");
            }
            mappings.computeIfAbsent(aspNetRole, key -> new HashSet<>()).add(role);
        }
        return mappings;
    }
}
