/*
 * Drives AspNetUserStorageProvider end to end. Each provider comes from the factory's create with
 * a component() from StandInDatabase, so lookups run SQL through the JDBC driver against the
 * seeded SqlServerStandIn. Session and realm are Mockito mocks. Before each test the session is
 * wired to hand out a mocked UserFederatedStorageProvider, which the read-only test uses to see
 * where non-column attributes are written. The tests cover profile mapping, password checks,
 * search paging and counts, role mapping and refused writes.
 */
package dof.keycloak.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import dof.keycloak.adapter.AspNetUserAdapter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.ReadOnlyException;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.federated.UserFederatedStorageProvider;

/** The database jobs, through the factory as Keycloak joins them, against the stand-in. */
class AspNetUserStorageProviderTest extends StandInDatabase {

    private final KeycloakSession session = mock(KeycloakSession.class);
    private final RealmModel realm = mock(RealmModel.class);
    private final UserFederatedStorageProvider federated = mock(UserFederatedStorageProvider.class);

    @BeforeEach
    void joinFederatedStorage() {
        // Without this stub Mockito would answer null for federated storage.
        when(session.getProvider(UserFederatedStorageProvider.class)).thenReturn(federated);
    }

    private AspNetUserStorageProvider provider(ComponentModel model) {
        return new AspNetUserStorageProviderFactory().create(session, model);
    }

    /**
     * Builds a fresh provider with no role mappings and keeps the user names in the order the
     * stream yields them.
     */
    private List<String> usernames(Map<String, String> params, Integer first, Integer max) {
        return provider(component()).searchForUserStream(realm, params, first, max).map(UserModel::getUsername).toList();
    }

    @Test
    void looksUpUsersByUsernameEmailAndKeycloakId() {
        ComponentModel model = component();
        AspNetUserStorageProvider provider = provider(model);

        UserModel alice = provider.getUserByUsername(realm, "alice.tran");
        assertEquals("Alice", alice.getFirstName());
        assertEquals("Mai Tran", alice.getLastName());
        assertEquals("alice.tran@example.com", alice.getEmail());
        Map<String, List<String>> attributes = alice.getAttributes();
        assertEquals(List.of("Alice Mai Tran"), attributes.get("fullName"));
        assertEquals(List.of("+84 24 3936 0002"), attributes.get("phoneNumber"));
        assertEquals(List.of("DOF02"), attributes.get("companyCode"));
        assertEquals(List.of("avatars/alice.png"), attributes.get("avatar"));
        assertEquals(List.of("/images/users/alice.png"), attributes.get("imagePath"));
        assertEquals(List.of("/images/users/thumbs/alice.png"), attributes.get("thumbnailPath"));
        // The two timestamp attributes are expected as ISO local date-time text, down to the
        // minute.
        assertEquals(List.of("2024-05-12T09:15"), attributes.get("createdAt"));
        assertEquals(List.of("2024-11-02T16:45"), attributes.get("passwordChangedDate"));

        assertEquals("bob.le", provider.getUserByEmail(realm, "bob.le@example.com").getUsername());
        // keycloakId puts the component id in front of the row key. getUserById must strip it, and
        // the adapter must report the prefixed form back as its id.
        String id = StorageId.keycloakId(model, "3f2b8c1e-6a4d-4e8f-9b1a-0c5d7e9f1a01");
        UserModel byId = provider.getUserById(realm, id);
        assertEquals("1000001", byId.getUsername());
        assertEquals(id, byId.getId());
        // An unknown user name gives null, not an exception, because of toAdapter's null check.
        assertNull(provider.getUserByUsername(realm, "nobody"));
    }

    @Test
    void checksPasswordsAgainstTheStoredHashes() {
        AspNetUserStorageProvider provider = provider(component());
        UserModel alice = provider.getUserByUsername(realm, "alice.tran");

        assertTrue(provider.isValid(realm, alice, UserCredentialModel.password("Alice#Pass1")));
        // Changing only the letter case of the password must fail.
        assertFalse(provider.isValid(realm, alice, UserCredentialModel.password("alice#pass1")));
        // A cached model, not the adapter, as Keycloak may hand in; this hash is HMAC-SHA256, 10000 rounds.
        UserModel cachedBob = mock(UserModel.class);
        when(cachedBob.getUsername()).thenReturn("bob.le");
        // A mock that answers only getUsername proves isValid reads the row again by name rather
        // than relying on the adapter.
        assertTrue(provider.isValid(realm, cachedBob, UserCredentialModel.password("Bob#Pass2")));
        // A TOTP input carrying the correct password text is refused by its type alone.
        assertFalse(provider.isValid(realm, alice, UserCredentialModel.totp("Alice#Pass1")));
    }

    @Test
    void searchesAndCountsUsers() {
        // The upper-case term is expected to find the lower-case user name, so the match must
        // ignore case.
        assertEquals(List.of("alice.tran"), usernames(Map.of(UserModel.SEARCH, "TRAN"), 0, 10));
        // With no SEARCH the EMAIL param becomes the term, and a null offset counts as 0.
        assertEquals(List.of("bob.le"), usernames(Map.of(UserModel.EMAIL, "bob.le@"), null, 10));
        assertEquals(List.of("1000001"), usernames(Map.of(UserModel.SEARCH, "1000001"), 0, 10));
        // List comparison fixes the order as well as the members. Offset 1 on the next line must
        // therefore skip exactly the first of these two.
        assertEquals(List.of("1000001", "1000002"), usernames(Map.of(UserModel.SEARCH, "100000"), 0, 10));
        assertEquals(List.of("1000002"), usernames(Map.of(UserModel.SEARCH, "100000"), 1, 10));
        // "*" lists all users from offset 1 with page size 2, so the expected names are the second
        // and third in listing order.
        assertEquals(List.of("1000002", "alice.tran"), usernames(Map.of(UserModel.SEARCH, "*"), 1, 2));
        // No term and no maxResults take the unpaged listing, which must hold as many users as
        // getUsersCount reports.
        assertEquals(5, usernames(Map.of(), 0, null).size());
        assertEquals(5, provider(component()).getUsersCount(realm));
    }

    @Test
    void mapsAspNetRolesOntoRealmAndClientRoles() {
        RoleModel admin = mock(RoleModel.class);
        RoleModel staff = mock(RoleModel.class);
        RoleModel ops = mock(RoleModel.class);
        ClientModel client = mock(ClientModel.class);
        when(realm.getRole("admin")).thenReturn(admin);
        when(realm.getRole("Staff")).thenReturn(staff);
        when(client.getRole("ops")).thenReturn(ops);
        // thenAnswer builds a new Stream per call, because a Stream can be consumed only once and
        // the clients may be read more than once.
        when(realm.getClientsStream()).thenAnswer(invocation -> Stream.of(client));

        // Two entries for one AspNet role map it to a realm role and to a client role; the spaces
        // around the first "=" are trimmed.
        AspNetUserAdapter minh = (AspNetUserAdapter) provider(component("Administrator = admin", "Administrator=ops"))
                .getUserByUsername(realm, "1000001");

        // staff is expected even though no mapping names it. It is the mock returned by
        // realm.getRole for "Staff", the same spelling as the AspNet role.
        assertEquals(Set.of(admin, ops, staff), minh.getRoleMappingsInternal());
    }

    @Test
    void keepsTheProfileReadOnly() {
        UserModel alice = provider(component()).getUserByUsername(realm, "alice.tran");

        // Values backed by the AspNet row must throw ReadOnlyException whether set as a profile
        // field, as a mapped attribute or as the EMAIL attribute.
        assertThrows(ReadOnlyException.class, () -> alice.setFirstName("Alicia"));
        assertThrows(ReadOnlyException.class, () -> alice.setSingleAttribute("phoneNumber", "0"));
        assertThrows(ReadOnlyException.class, () -> alice.setAttribute(UserModel.EMAIL, List.of("a@example.com")));
        // An attribute with no column behind it is stored through federated storage instead of
        // throwing.
        alice.setSingleAttribute("department", "Sales");
        verify(federated).setSingleAttribute(realm, alice.getId(), "department", "Sales");
        MultivaluedHashMap<String, String> stored = new MultivaluedHashMap<>();
        stored.add("department", "Sales");
        // The mock holds the stored attribute only from here on. The reads below must then show
        // federated values alongside column values.
        when(federated.getAttributes(realm, alice.getId())).thenReturn(stored);
        assertEquals(List.of("Sales"), alice.getAttributes().get("department"));
        assertEquals(List.of("Alice"), alice.getAttributes().get(UserModel.FIRST_NAME));
    }
}
