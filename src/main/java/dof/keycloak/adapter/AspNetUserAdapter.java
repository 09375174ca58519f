/*
 * Presents one row of the AspNetUsers table as a Keycloak user. Profile reads come straight from
 * the wrapped entity, while each setter for an entity-backed field throws ReadOnlyException, so
 * only attributes with other names fall through to the federated storage kept by the superclass.
 * Role mappings are not stored here: each call to getRoleMappingsInternal asks JdbcRepository for
 * the user's database roles and turns them into realm and client roles through the configured
 * roleMappings. The Keycloak id is fixed in the constructor from the storage component and the row
 * Id.
 */
package dof.keycloak.adapter;

import dof.keycloak.domain.AspNetUserEntity;
import dof.keycloak.repository.JdbcRepository;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.ReadOnlyException;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.adapter.AbstractUserAdapterFederatedStorage;

public class AspNetUserAdapter extends AbstractUserAdapterFederatedStorage {

    private static final Logger logger = Logger.getLogger(AspNetUserAdapter.class);

    /**
     * Source of every profile value returned by this adapter; the adapter keeps no copies of its
     * fields.
     */
    protected final AspNetUserEntity aspNetUser;
    protected final String keycloakUserId;
    protected final JdbcRepository jdbcRepository;
    /**
     * Maps a database role name to the realm or client role names it grants; names absent from the
     * map are used unchanged in getRoleMappingsInternal.
     */
    protected final Map<String, Set<String>> roleMappings;

    public AspNetUserAdapter(KeycloakSession session, RealmModel realm, ComponentModel storageProviderModel,
            AspNetUserEntity aspNetUser, JdbcRepository jdbcRepository,
            Map<String, Set<String>> roleMappings) {
        super(session, realm, storageProviderModel);
        this.aspNetUser = aspNetUser;
        // Combines the component id with the row Id into Keycloak's federated id form, so lookups
        // by this id are routed back to this storage provider.
        this.keycloakUserId = StorageId.keycloakId(storageProviderModel, aspNetUser.getId());
        this.jdbcRepository = jdbcRepository;
        this.roleMappings = roleMappings;
    }

    @Override
    public String getId() {
        return keycloakUserId;
    }

    @Override
    public String getUsername() {
        return aspNetUser.getUserName();
    }

    @Override
    public void setUsername(String username) {
        throwReadOnlyException("username");
    }

    @Override
    public String getFirstName() {
        return aspNetUser.getFirstName();
    }

    @Override
    public void setFirstName(String firstName) {
        throwReadOnlyException("first name");
    }

    @Override
    public String getLastName() {
        return aspNetUser.getLastName();
    }

    @Override
    public void setLastName(String lastName) {
        throwReadOnlyException("last name");
    }

    @Override
    public String getEmail() {
        return aspNetUser.getEmail();
    }

    @Override
    public void setEmail(String email) {
        throwReadOnlyException("email");
    }

    @Override
    public boolean isEmailVerified() {
        // Always reports verified, whatever EmailConfirmed holds; that column feeds isEnabled
        // instead, so a user with an unconfirmed email shows as disabled rather than unverified.
        return true;
    }

    @Override
    public void setEmailVerified(boolean verified) {
        throwReadOnlyException("email verified");
    }

    @Override
    public boolean isEnabled() {
        return aspNetUser.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        throwReadOnlyException("enabled");
    }

    @Override
    public Long getCreatedTimestamp() {
        // CreatedAt is preferred, then PasswordChangedDate, and the current time when both are
        // null. The stored LocalDateTime carries no zone, so it is read in the JVM's default zone:
        // on a server at UTC+7, a value of 08:00 becomes the instant 01:00 UTC.
        if (aspNetUser.getCreatedAt() != null) {
            return aspNetUser.getCreatedAt()
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
        } else if (aspNetUser.getPasswordChangedDate() != null) {
            return aspNetUser.getPasswordChangedDate()
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
        }
        // With no stored date, the value differs on every call.
        return System.currentTimeMillis();
    }

    @Override
    public void setCreatedTimestamp(Long createdTimestamp) {
        throwReadOnlyException("created timestamp");
    }

    // Lấy full name
    public String getFullName() {
        return aspNetUser.getFullName();
    }

    @Override
    public String getFirstAttribute(String name) {
        // Entity-backed names, including the custom ones that getAttributes also returns, are
        // answered from the row; any other name is looked up in federated storage by the
        // superclass.
        return switch (name) {
            case UserModel.USERNAME -> getUsername();
            case UserModel.LAST_NAME -> getLastName();
            case UserModel.FIRST_NAME -> getFirstName();
            case UserModel.EMAIL -> getEmail();
            case "fullName" -> getFullName();
            case "displayName" -> aspNetUser.getDisplayName();
            case "phoneNumber" -> aspNetUser.getPhoneNumber();
            case "companyCode" -> aspNetUser.getCompanyCode();
            case "avatar" -> aspNetUser.getAvatar();
            case "imagePath" -> aspNetUser.getImagePath();
            case "thumbnailPath" -> aspNetUser.getThumbnailPath();
            default -> super.getFirstAttribute(name);
        };
    }

    /**
     * Starts from the attributes that super keeps in federated storage; the entity columns below
     * replace any of the same name.
     */
    @Override
    public Map<String, List<String>> getAttributes() {
        // Entity values are written over a copy of the superclass map. First and last name are
        // never null, because the entity returns an empty string for a missing Name, so those two
        // keys are always present.
        Map<String, List<String>> attributes = new HashMap<>(super.getAttributes());

        if (getFirstName() != null)
            attributes.put(UserModel.FIRST_NAME, List.of(getFirstName()));
        if (getLastName() != null)
            attributes.put(UserModel.LAST_NAME, List.of(getLastName()));
        if (getEmail() != null)
            attributes.put(UserModel.EMAIL, List.of(getEmail()));
        if (getUsername() != null)
            attributes.put(UserModel.USERNAME, List.of(getUsername()));

        // Thêm custom attributes
        if (getFullName() != null)
            attributes.put("fullName", List.of(getFullName()));
        if (aspNetUser.getDisplayName() != null)
            attributes.put("displayName", List.of(aspNetUser.getDisplayName()));
        if (aspNetUser.getPhoneNumber() != null)
            attributes.put("phoneNumber", List.of(aspNetUser.getPhoneNumber()));
        if (aspNetUser.getCompanyCode() != null)
            attributes.put("companyCode", List.of(aspNetUser.getCompanyCode()));
        if (aspNetUser.getAvatar() != null)
            attributes.put("avatar", List.of(aspNetUser.getAvatar()));
        if (aspNetUser.getImagePath() != null)
            attributes.put("imagePath", List.of(aspNetUser.getImagePath()));
        if (aspNetUser.getThumbnailPath() != null)
            attributes.put("thumbnailPath", List.of(aspNetUser.getThumbnailPath()));
        // Timestamps are written with LocalDateTime.toString, the ISO form without a zone.
        if (aspNetUser.getCreatedAt() != null)
            attributes.put("createdAt", List.of(aspNetUser.getCreatedAt().toString()));
        if (aspNetUser.getUpdatedAt() != null)
            attributes.put("updatedAt", List.of(aspNetUser.getUpdatedAt().toString()));
        if (aspNetUser.getPasswordChangedDate() != null)
            attributes.put("passwordChangedDate", List.of(aspNetUser.getPasswordChangedDate().toString()));

        return attributes;
    }

    /**
     * Listed names fall through to a call that always throws, so none of them reaches super. Every
     * other name is stored in federated storage.
     */
    @Override
    public void setSingleAttribute(String name, String value) {
        switch (name) {
            case UserModel.USERNAME:
            case UserModel.LAST_NAME:
            case UserModel.FIRST_NAME:
            case UserModel.EMAIL:
            case "fullName":
            case "displayName":
            case "phoneNumber":
            case "companyCode":
            case "avatar":
            case "imagePath":
            case "thumbnailPath":
                throwReadOnlyException(name);
        }
        super.setSingleAttribute(name, value);
    }

    @Override
    public void setAttribute(String name, List<String> values) {
        // Same read-only list as setSingleAttribute; the two switches must be changed together, or
        // one path would let a write to an entity field reach federated storage.
        switch (name) {
            case UserModel.USERNAME:
            case UserModel.LAST_NAME:
            case UserModel.FIRST_NAME:
            case UserModel.EMAIL:
            case "fullName":
            case "displayName":
            case "phoneNumber":
            case "companyCode":
            case "avatar":
            case "imagePath":
            case "thumbnailPath":
                throwReadOnlyException(name);
        }
        super.setAttribute(name, values);
    }

    @Override
    public Stream<String> getAttributeStream(String name) {
        // Missing entity values become an empty string, so these names yield exactly one element;
        // fullName needs no guard because the entity never returns null for it.
        return switch (name) {
            case UserModel.USERNAME -> Stream.of(getUsername());
            case UserModel.LAST_NAME -> Stream.of(getLastName() != null ? getLastName() : "");
            case UserModel.FIRST_NAME -> Stream.of(getFirstName() != null ? getFirstName() : "");
            case UserModel.EMAIL -> Stream.of(getEmail() != null ? getEmail() : "");
            case "fullName" -> Stream.of(getFullName());
            case "displayName" -> Stream.of(aspNetUser.getDisplayName() != null ? aspNetUser.getDisplayName() : "");
            case "phoneNumber" -> Stream.of(aspNetUser.getPhoneNumber() != null ? aspNetUser.getPhoneNumber() : "");
            case "companyCode" -> Stream.of(aspNetUser.getCompanyCode() != null ? aspNetUser.getCompanyCode() : "");
            case "avatar" -> Stream.of(aspNetUser.getAvatar() != null ? aspNetUser.getAvatar() : "");
            case "imagePath" -> Stream.of(aspNetUser.getImagePath() != null ? aspNetUser.getImagePath() : "");
            case "thumbnailPath" ->
                Stream.of(aspNetUser.getThumbnailPath() != null ? aspNetUser.getThumbnailPath() : "");
            default -> super.getAttributeStream(name);
        };
    }

    // Method chính để lấy role mappings; role không có trong config được dùng nguyên tên
    @Override
    public Set<RoleModel> getRoleMappingsInternal() {
        // A set, so a role reached through two database roles, or found again by a later lookup,
        // is kept once.
        Set<RoleModel> roles = new HashSet<>();

        try {
            // Lấy các roles từ database (ví dụ: "Administrator", "Manager")
            Set<String> userRoles = jdbcRepository.getUserRoles(aspNetUser.getId());
            logger.infof("User %s has roles from database: %s", aspNetUser.getUserName(), userRoles);

            // Map các roles này thành realm roles hoặc client roles
            for (String roleName : userRoles) {
                // Sử dụng roleMappings từ config để map roles
                Set<String> mappedRealmRoles = roleMappings.getOrDefault(roleName, Set.of(roleName));

                // One mapped name can be granted several times: as a realm role and as a
                // same-named role in every client that defines it. Example: with roleMappings
                // {Administrator=[admin]}, a user with database role Administrator gets realm role
                // admin plus each client's admin role, while a database role Manager with no entry
                // is looked up as Manager.
                for (String mappedRole : mappedRealmRoles) {
                    // Kiểm tra realm roles trước
                    RoleModel realmRole = realm.getRole(mappedRole);
                    if (realmRole != null) {
                        roles.add(realmRole);
                        logger.infof("Added realm role: %s for user: %s", mappedRole, aspNetUser.getUserName());
                    }

                    // Kiểm tra tất cả client roles
                    realm.getClientsStream().forEach(client -> {
                        RoleModel clientRole = client.getRole(mappedRole);
                        if (clientRole != null) {
                            roles.add(clientRole);
                            logger.infof("Added client role: %s from client: %s for user: %s",
                                    mappedRole, client.getClientId(), aspNetUser.getUserName());
                        }
                    });

                    // The warning is logged only when the name matched neither a realm role nor
                    // any client role; the clients are walked a second time for this check.
                    if (realmRole == null) {
                        boolean hasClientRole = realm.getClientsStream()
                                .anyMatch(client -> client.getRole(mappedRole) != null);

                        if (!hasClientRole) {
                            logger.warnf("Role <%s> not found in realm or any client for user: %s",
                                    mappedRole, aspNetUser.getUserName());
                        }
                    }
                }
            }

            logger.infof("Total roles assigned to user %s: %d", aspNetUser.getUserName(), roles.size());
        } catch (Exception e) {
            logger.errorf("Error getting roles for user %s: %s", aspNetUser.getUserName(), e.getMessage());
        }

        return roles;
    }

    // Getter methods
    public String getPasswordHash() {
        return aspNetUser.getPasswordHash();
    }

    public AspNetUserEntity getAspNetUser() {
        return aspNetUser;
    }

    public boolean isAccountNonLocked() {
        return aspNetUser.isAccountNonLocked();
    }

    public boolean isAccountNonExpired() {
        return aspNetUser.isAccountNonExpired();
    }

    public boolean isCredentialsNonExpired() {
        return aspNetUser.isCredentialsNonExpired();
    }

    /**
     * Queries the repository on each call and returns the database role names before any mapping.
     */
    public Set<String> getUserRoles() {
        return jdbcRepository.getUserRoles(aspNetUser.getId());
    }

    private void throwReadOnlyException(String attributeName) {
        // The message names the attribute, so the rejected field shows in the error.
        throw new ReadOnlyException("Federated user's attribute: " + attributeName + " is read-only");
    }
}
