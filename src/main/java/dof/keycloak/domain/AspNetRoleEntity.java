/*
 * JPA entity keyed by the Id column, with setters as its only methods. Setting insertable and
 * updatable to false keeps both columns out of every INSERT or UPDATE that JPA writes for it.
 */
package dof.keycloak.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Read-only mapping of the AspNetRoles table, mapped like AspNetUserEntity.
 */
@Entity
@Table(name = "AspNetRoles")
public class AspNetRoleEntity {

    @Id
    @Column(name = "Id", insertable = false, updatable = false)
    private String id;

    @Column(name = "Name", insertable = false, updatable = false)
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
