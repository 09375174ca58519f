package dof.keycloak.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Read-only mapping of the AspNetUserRoles link table (UserId, RoleId). The user field is the one
 * AspNetUserEntity.userRoles names in mappedBy.
 */
@Entity
@Table(name = "AspNetUserRoles")
public class AspNetUserRoleEntity {

    @Id
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "UserId", insertable = false, updatable = false)
    private AspNetUserEntity user;

    @Id
    @Column(name = "RoleId", insertable = false, updatable = false)
    private String roleId;
}
