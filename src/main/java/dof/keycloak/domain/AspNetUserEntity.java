/*
 * Maps the AspNetUsers table as a read-only JPA entity: every column is marked neither insertable
 * nor updatable, and the class offers getters only. Named queries look users up by user name,
 * email, id or a search pattern, and count or list all rows. Beyond plain getters, the class
 * derives first and last name by splitting the Name column on whitespace and computes account
 * state, where enablement depends on EmailConfirmed and locking on the lockout columns.
 */
package dof.keycloak.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Set;

/**
 * Parameters are bound by name (username, email, id, search). In searchForUser the pattern is used
 * as given, so the caller supplies any wildcards; userName and Name are lowercased before matching
 * while Email is compared as stored, so an uppercase letter in the pattern can only match Email.
 */
@NamedQueries({
        @NamedQuery(name = "getUserByUsername", query = "select u from AspNetUserEntity u where u.userName = :username"),
        @NamedQuery(name = "getUserByEmail", query = "select u from AspNetUserEntity u where u.email = :email"),
        @NamedQuery(name = "getUserById", query = "select u from AspNetUserEntity u where u.id = :id"),
        @NamedQuery(name = "getUserCount", query = "select count(u) from AspNetUserEntity u"),
        @NamedQuery(name = "getAllUsers", query = "select u from AspNetUserEntity u"),
        @NamedQuery(name = "searchForUser", query = "select u from AspNetUserEntity u where " +
                "( lower(u.userName) like :search or u.email like :search or lower(u.name) like :search ) order by u.userName")
})
@Entity
@Table(name = "AspNetUsers")
public class AspNetUserEntity {

    // String key from the Id column; the adapter uses it as the external part of the Keycloak user
    // id.
    @Id
    @Column(name = "Id", insertable = false, updatable = false)
    private String id;

    @Column(name = "Email", insertable = false, updatable = false)
    private String email;

    // A null value counts as false in isEnabled.
    @Column(name = "EmailConfirmed", insertable = false, updatable = false)
    private Boolean emailConfirmed;

    @Column(name = "PasswordHash", insertable = false, updatable = false)
    private String passwordHash;

    @Column(name = "SecurityStamp", insertable = false, updatable = false)
    private String securityStamp;

    @Column(name = "PhoneNumber", insertable = false, updatable = false)
    private String phoneNumber;

    @Column(name = "PhoneNumberConfirmed", insertable = false, updatable = false)
    private Boolean phoneNumberConfirmed;

    @Column(name = "TwoFactorEnabled", insertable = false, updatable = false)
    private Boolean twoFactorEnabled;

    // Stored without a zone and compared against the current UTC time in isAccountNonLocked.
    @Column(name = "LockoutEndDateUtc", insertable = false, updatable = false)
    private LocalDateTime lockoutEndDateUtc;

    @Column(name = "LockoutEnabled", insertable = false, updatable = false)
    private Boolean lockoutEnabled;

    @Column(name = "AccessFailedCount", insertable = false, updatable = false)
    private Integer accessFailedCount;

    @Column(name = "UserName", insertable = false, updatable = false)
    private String userName;

    @Column(name = "Name", insertable = false, updatable = false)
    private String name;

    @Column(name = "CreatedAt", insertable = false, updatable = false)
    private LocalDateTime createdAt;

    @Column(name = "UpdatedAt", insertable = false, updatable = false)
    private LocalDateTime updatedAt;

    @Column(name = "ImagePath", insertable = false, updatable = false)
    private String imagePath;

    @Column(name = "ThumbnailPath", insertable = false, updatable = false)
    private String thumbnailPath;

    @Column(name = "DisplayName", insertable = false, updatable = false)
    private String displayName;

    @Column(name = "Avatar", insertable = false, updatable = false)
    private String avatar;

    @Column(name = "CompanyCode", insertable = false, updatable = false)
    private String companyCode;

    @Column(name = "DefaultPassword", insertable = false, updatable = false)
    private String defaultPassword;

    @Column(name = "CertificateDS", insertable = false, updatable = false)
    private String certificateDS;

    @Column(name = "PasswordChangedDate", insertable = false, updatable = false)
    private LocalDateTime passwordChangedDate;

    // Quan hệ với roles
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
    private Set<AspNetUserRoleEntity> userRoles;

    // Getters
    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getEmailConfirmed() {
        return emailConfirmed;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public String getSecurityStamp() {
        return securityStamp;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Boolean getPhoneNumberConfirmed() {
        return phoneNumberConfirmed;
    }

    public Boolean getTwoFactorEnabled() {
        return twoFactorEnabled;
    }

    public LocalDateTime getLockoutEndDateUtc() {
        return lockoutEndDateUtc;
    }

    public Boolean getLockoutEnabled() {
        return lockoutEnabled;
    }

    public Integer getAccessFailedCount() {
        return accessFailedCount;
    }

    public String getUserName() {
        return userName;
    }

    public String getName() {
        return name;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    public String getCertificateDS() {
        return certificateDS;
    }

    public LocalDateTime getPasswordChangedDate() {
        return passwordChangedDate;
    }

    // The collection is lazy, so it is loaded on first access and needs the entity to still be
    // attached to its persistence context.
    public Set<AspNetUserRoleEntity> getUserRoles() {
        return userRoles;
    }

    // Utility methods for name handling
    public String getFirstName() {
        // A null or blank Name gives an empty string, not null, for first name, last name and full
        // name alike.
        if (name == null || name.trim().isEmpty()) {
            return "";
        }

        String trimmedName = name.trim();
        // Splits on runs of whitespace: "  a  b   c " trims to "a  b   c" and splits into a, b, c,
        // so the first name is a.
        String[] nameParts = trimmedName.split("\\s+");

        return nameParts[0];
    }

    public String getLastName() {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }

        String trimmedName = name.trim();
        String[] nameParts = trimmedName.split("\\s+");

        // Lấy tất cả phần còn lại sau firstName
        if (nameParts.length > 1) {
            StringBuilder lastNameBuilder = new StringBuilder();
            for (int i = 1; i < nameParts.length; i++) {
                if (i > 1)
                    lastNameBuilder.append(" ");
                lastNameBuilder.append(nameParts[i]);
            }
            return lastNameBuilder.toString();
        }

        return "";
    }

    public String getFullName() {
        // Only the ends are trimmed, so inner runs of spaces stay: "a  b   c" keeps its spacing,
        // unlike the joined last name.
        return name != null ? name.trim() : "";
    }

    // Utility method để kiểm tra trạng thái
    public boolean isAccountNonExpired() {
        // Expiry is not tracked; this and isCredentialsNonExpired always return true.
        return true;
    }

    public boolean isAccountNonLocked() {
        // A null LockoutEnabled counts as disabled. When lockout is enabled, the account stays
        // locked until LockoutEndDateUtc passes. That value is compared with the current UTC time.
        // A null end date means unlocked.
        if (lockoutEnabled == null || !lockoutEnabled) {
            return true;
        }

        // Nếu LockoutEndDateUtc NULL hoặc đã qua thời gian lockout
        return lockoutEndDateUtc == null || lockoutEndDateUtc.isBefore(LocalDateTime.now(ZoneOffset.UTC));
    }

    public boolean isCredentialsNonExpired() {
        return true;
    }

    // A null or false EmailConfirmed disables the account, and the adapter's isEnabled passes this
    // value straight through.
    public boolean isEnabled() {
        // EmailConfirmed = 1 nghĩa là có thể kích hoạt
        return emailConfirmed != null && emailConfirmed;
    }
}
