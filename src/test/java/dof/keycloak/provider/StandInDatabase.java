/*
 * Holds one SqlServerStandIn in a static field from BeforeAll to AfterAll, so all tests of a
 * subclass share one seeded database. component() reads its port and therefore works only after
 * BeforeAll has run.
 */
package dof.keycloak.provider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;

import sqlserver.SqlServerStandIn;

/**
 * Starts the SQL Server stand-in from stubs/ on a free port for the test class, and builds
 * components whose settings reach it.
 */
abstract class StandInDatabase {

    static final String PASSWORD = "StandIn#2026";
    static SqlServerStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the socket pick a free port. The database name, user and password here must
        // be repeated by component() for logins to succeed.
        standIn = new SqlServerStandIn(0, "AspNetIdentityDB", "sa", PASSWORD, "stubs/aspnet-identity.sql");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    static ComponentModel component(String... roleMappings) {
        ComponentModel model = new ComponentModel();
        model.setId("component-1");
        model.setConfig(new MultivaluedHashMap<>());
        model.put(AspNetUserStorageProviderFactory.PERSISTENCE_UNIT_PROPERTY, "user-dof");
        model.put(AspNetUserStorageProviderFactory.DB_HOST_PROPERTY, "localhost");
        model.put(AspNetUserStorageProviderFactory.DB_PORT_PROPERTY, String.valueOf(standIn.getPort()));
        model.put(AspNetUserStorageProviderFactory.DB_NAME_PROPERTY, "AspNetIdentityDB");
        model.put(AspNetUserStorageProviderFactory.DB_USERNAME_PROPERTY, "sa");
        model.put(AspNetUserStorageProviderFactory.DB_PASSWORD_PROPERTY, PASSWORD);
        // Encryption is off because the SqlServerStandIn answers prelogin without encryption
        // support.
        model.put(AspNetUserStorageProviderFactory.DB_ENCRYPT_PROPERTY, "false");
        // The varargs become the multivalued role-mappings list; no arguments give an empty list.
        model.getConfig().put(AspNetUserStorageProviderFactory.ROLE_MAPPINGS_PROPERTY, java.util.List.of(roleMappings));
        return model;
    }
}
