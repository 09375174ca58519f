/*
 * Tests AspNetUserStorageProviderFactory's service registration, its config properties and
 * validateConfiguration. Through StandInDatabase the connection checks reach a live
 * SqlServerStandIn. Each bad case starts from a fresh, good component() and alters one or two
 * settings.
 */
package dof.keycloak.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.storage.CacheableStorageProviderModel;
import org.keycloak.storage.UserStorageProviderFactory;

class AspNetUserStorageProviderFactoryTest extends StandInDatabase {

    private final AspNetUserStorageProviderFactory factory = new AspNetUserStorageProviderFactory();

    /**
     * Fails the test unless ComponentValidationException is thrown. Otherwise it returns the
     * message for an exact or prefix comparison.
     */
    private String refusal(ComponentModel model) {
        return assertThrows(ComponentValidationException.class,
                () -> factory.validateConfiguration(mock(KeycloakSession.class), mock(RealmModel.class), model))
                .getMessage();
    }

    @Test
    void isRegisteredWithKeycloak() {
        // ServiceLoader reads the META-INF/services entries on the test classpath. This passes
        // only if the factory is listed there and reports this id.
        assertTrue(ServiceLoader.load(UserStorageProviderFactory.class).stream()
                .anyMatch(factory -> factory.get().getId().equals("DOF-user-provider")));
    }

    @Test
    void storesTheCachePolicyUnderTheKeyKeycloakReads() {
        ProviderConfigProperty cachePolicy = factory.getConfigProperties().stream()
                .filter(property -> property.getName().equals(CacheableStorageProviderModel.CACHE_POLICY))
                .findFirst().orElseThrow();
        // Compared as sets, so the options must be exactly the CachePolicy enum names, in any
        // order.
        assertEquals(Arrays.stream(CacheableStorageProviderModel.CachePolicy.values()).map(Enum::name)
                .collect(Collectors.toSet()), Set.copyOf(cachePolicy.getOptions()));
    }

    @Test
    void savesAGoodConfiguration() {
        // There is no assertion; the test passes as long as validation returns without throwing.
        factory.validateConfiguration(mock(KeycloakSession.class), mock(RealmModel.class), component("Staff=staff"));
    }

    @Test
    void refusesBadConfigurations() {
        ComponentModel blankHost = component();
        blankHost.put(AspNetUserStorageProviderFactory.DB_HOST_PROPERTY, " ");
        // A host of only whitespace is treated as missing.
        assertEquals("Database host is required", refusal(blankHost));

        ComponentModel badTimeout = component();
        // With the port pointed at 1, expecting the timeout message shows the timeout is parsed
        // before any connection is tried.
        badTimeout.put(AspNetUserStorageProviderFactory.DB_PORT_PROPERTY, "1");
        badTimeout.put(AspNetUserStorageProviderFactory.DB_CONNECTION_TIMEOUT_PROPERTY, "thirty");
        assertEquals("Connection timeout must be a valid number", refusal(badTimeout));

        ComponentModel wrongPassword = component();
        wrongPassword.put(AspNetUserStorageProviderFactory.DB_PASSWORD_PROPERTY, "wrong");
        // Only the prefix is fixed; the text after it is not checked.
        assertTrue(refusal(wrongPassword).startsWith("Could not connect to AspNet Identity database: "));

        // A mapping with no "=" must be refused when the configuration is saved, not only later at
        // lookup.
        assertTrue(refusal(component("Staff")).startsWith("Invalid role mappings format: "));
    }
}
