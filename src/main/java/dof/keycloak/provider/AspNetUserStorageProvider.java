/*
 * Answers Keycloak's user lookups, searches, counts and password checks from the JdbcRepository.
 * Each entity found is passed through toAdapter, so a missing row becomes a null UserModel and a
 * found one gets the session, realm, component and freshly parsed role mappings. Group membership
 * and attribute search always give empty streams. Password is the only credential type accepted.
 * The three fields are fixed at construction and shared by every call on the instance.
 */
package dof.keycloak.provider;

import dof.keycloak.adapter.AspNetUserAdapter;
import dof.keycloak.domain.AspNetUserEntity;
import dof.keycloak.repository.JdbcRepository;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;
import org.keycloak.storage.user.UserQueryProvider;

/**
 * Read-only view of the AspNetUsers table for one configured component. Every row it returns is
 * wrapped in an AspNetUserAdapter; passwords are checked against the stored ASP.NET Identity hash.
 */
public class AspNetUserStorageProvider implements UserStorageProvider, UserLookupProvider, UserQueryProvider,
        CredentialInputValidator {

    protected final KeycloakSession session;
    protected final ComponentModel model;
    protected final JdbcRepository repository;

    public AspNetUserStorageProvider(KeycloakSession session, ComponentModel model, JdbcRepository repository) {
        this.session = session;
        this.model = model;
        this.repository = repository;
    }

    private UserModel toAdapter(RealmModel realm, AspNetUserEntity user) {
        if (user == null) {
            return null;
        }
        // The role mappings are parsed again on every conversion. A malformed entry therefore
        // makes each lookup that finds a row throw IllegalArgumentException from
        // ProviderConfigUtil.
        return new AspNetUserAdapter(session, realm, model, user, repository, ProviderConfigUtil.getRoleMappings(model));
    }

    @Override
    public UserModel getUserById(RealmModel realm, String id) {
        // Keycloak ids for federated users carry the component id ahead of the external id.
        // StorageId.externalId takes that prefix off, so the repository is queried with the
        // AspNetUsers key alone.
        return toAdapter(realm, repository.findUserById(StorageId.externalId(id)));
    }

    @Override
    public UserModel getUserByUsername(RealmModel realm, String username) {
        return toAdapter(realm, repository.findUserByUsername(username));
    }

    @Override
    public UserModel getUserByEmail(RealmModel realm, String email) {
        return toAdapter(realm, repository.findUserByEmail(email));
    }

    /**
     * The term is the SEARCH param, else the USERNAME or EMAIL param that the admin REST API hands
     * in. "*" or no term lists users; any other term is searched in user name, email and name.
     */
    @Override
    public Stream<UserModel> searchForUserStream(RealmModel realm, Map<String, String> params, Integer firstResult,
            Integer maxResults) {
        String term = params.get(UserModel.SEARCH);
        if (term == null) {
            // SEARCH, when present, wins over the other two. Without it, USERNAME wins over EMAIL,
            // so params holding only EMAIL "x@" make the term "x@".
            term = params.get(UserModel.USERNAME) != null ? params.get(UserModel.USERNAME) : params.get(UserModel.EMAIL);
        }
        // A null offset counts as 0. maxResults stays nullable so the branches below can still
        // tell "no limit" apart.
        int first = firstResult == null ? 0 : firstResult;
        List<AspNetUserEntity> users;
        // A bare "*", even padded with spaces, lists users instead of searching for an asterisk.
        // With no maxResults the whole table comes back unpaged.
        if (term == null || term.trim().equals("*")) {
            users = maxResults == null ? repository.getAllUsersNoPagination() : repository.getAllUsers(first, maxResults);
        } else {
            // A search with no maxResults is still paged, with Integer.MAX_VALUE as the page size.
            users = repository.searchUsers(term, first, maxResults == null ? Integer.MAX_VALUE : maxResults);
        }
        // The query has already run and its whole page is in a list. Only the wrapping into
        // adapters happens lazily as Keycloak consumes the stream.
        return users.stream().map(user -> toAdapter(realm, user));
    }

    @Override
    public int getUsersCount(RealmModel realm, boolean includeServiceAccount) {
        // Realm and includeServiceAccount do not affect the result; the count is whatever the
        // repository reports.
        return repository.getUsersCount();
    }

    @Override
    public Stream<UserModel> getGroupMembersStream(RealmModel realm, GroupModel group, Integer firstResult,
            Integer maxResults) {
        // No user of this component is reported as a member of any group.
        return Stream.empty();
    }

    @Override
    public Stream<UserModel> searchForUserByUserAttributeStream(RealmModel realm, String attrName, String attrValue) {
        return Stream.empty();
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return PasswordCredentialModel.TYPE.equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // Every user counts as configured for password without any row being read; other types are
        // refused exactly as supportsCredentialType refuses them.
        return supportsCredentialType(credentialType);
    }

    /**
     * Keycloak may hand in a cached user model rather than the adapter, so the row is read again
     * by user name.
     */
    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        if (!supportsCredentialType(input.getType())) {
            return false;
        }
        // A non-password input has already been refused before any database read. The challenge
        // response is passed on as the typed password.
        return repository.validateCredentials(repository.findUserByUsername(user.getUsername()),
                input.getChallengeResponse());
    }

    @Override
    public void close() {
    }
}
