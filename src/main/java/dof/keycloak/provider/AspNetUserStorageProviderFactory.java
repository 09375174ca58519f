/*
 * Defines a Keycloak user storage provider factory for a SQL Server database holding AspNet
 * Identity tables. The static block builds the admin-console configuration form once, and
 * getConfigProperties hands that shared list to Keycloak. When a component is saved,
 * validateConfiguration checks the required fields, parses the timeout, builds a JDBC URL, opens a
 * test connection through JdbcRepository and then checks the role mappings. For each session,
 * create reads the same keys with fallback defaults, builds the same URL and wraps a new
 * JdbcRepository in an AspNetUserStorageProvider. The URL format string appears in both methods,
 * so a change to one must be copied to the other.
 */
package dof.keycloak.provider;

import dof.keycloak.repository.JdbcRepository;

import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.storage.UserStorageProviderFactory;

/**
 * The factory keeps no per-component state; every setting is read from the ComponentModel passed
 * into each call, so one instance serves all configured components.
 */
public class AspNetUserStorageProviderFactory implements UserStorageProviderFactory<AspNetUserStorageProvider> {
    private static final Logger logger = Logger.getLogger(AspNetUserStorageProviderFactory.class);
    /**
     * Returned by getId; Keycloak stores this id on each saved component, so renaming it leaves
     * existing components without a matching factory.
     */
    public static final String PROVIDER_ID = "DOF-user-provider";

    /**
     * Assigned once in the static block below and returned to every caller of getConfigProperties;
     * the order of the add() calls sets the order of the fields in the form.
     */
    protected static final List<ProviderConfigProperty> configProperties;

    /**
     * Used only for the required-field check and the log lines in validateConfiguration; create
     * never reads it.
     */
    public static final String PERSISTENCE_UNIT_PROPERTY = "persistence-unit-name";
    public static final String ROLE_MAPPINGS_PROPERTY = "role-mappings";

    // Database connection property constants
    public static final String DB_HOST_PROPERTY = "db-host";
    /**
     * These strings are the keys under which the form values are saved on the component, so
     * renaming one orphans values that are already stored.
     */
    public static final String DB_PORT_PROPERTY = "db-port";
    public static final String DB_NAME_PROPERTY = "db-name";
    public static final String DB_USERNAME_PROPERTY = "db-username";
    public static final String DB_PASSWORD_PROPERTY = "db-password";
    public static final String DB_ENCRYPT_PROPERTY = "db-encrypt";
    public static final String DB_TRUST_SERVER_CERT_PROPERTY = "db-trust-server-cert";
    public static final String DB_CONNECTION_TIMEOUT_PROPERTY = "db-connection-timeout";
    public static final String DB_MAX_POOL_SIZE_PROPERTY = "db-max-pool-size";
    public static final String DB_MIN_POOL_SIZE_PROPERTY = "db-min-pool-size";

    public static final String CACHE_POLICY_PROPERTY = "cachePolicy";

    protected static final String PERSISTENCE_UNIT_LABEL = "Persistence Unit Name";
    protected static final String ROLE_MAPPINGS_LABEL = "Role Mappings";
    protected static final String DB_HOST_LABEL = "Database Host";
    protected static final String DB_PORT_LABEL = "Database Port";
    protected static final String DB_NAME_LABEL = "Database Name";
    protected static final String DB_USERNAME_LABEL = "Database Username";
    protected static final String DB_PASSWORD_LABEL = "Database Password";
    protected static final String DB_ENCRYPT_LABEL = "Encrypt Connection";
    protected static final String DB_TRUST_SERVER_CERT_LABEL = "Trust Server Certificate";
    protected static final String DB_CONNECTION_TIMEOUT_LABEL = "Connection Timeout (seconds)";
    protected static final String DB_MAX_POOL_SIZE_LABEL = "Max Connection Pool Size";
    protected static final String DB_MIN_POOL_SIZE_LABEL = "Min Connection Pool Size";
    protected static final String CACHE_POLICY_LABEL = "Cache Policy";

    protected static final String PERSISTENCE_UNIT_PROPERTY_HELP_TEXT = "A name for this connection. This is used for identification purposes only.";
    /**
     * The expected key/value format is enforced by ProviderConfigUtil.getRoleMappings, which
     * validateRoleMappings calls when the component is saved.
     */
    protected static final String ROLE_MAPPINGS_HELP_TEXT = "Define a set of key value pairs to map roles from the external AspNet Identity storage into realm roles. The key is the role name in the AspNet Identity storage (AspNetRoles.Name), and the value is the name of the realm role in this realm. If no mapping is defined, the original role name will be used.";
    protected static final String DB_HOST_HELP_TEXT = "The hostname or IP address of the SQL Server database.";
    protected static final String DB_PORT_HELP_TEXT = "The port number of the SQL Server database (default: 1433).";
    protected static final String DB_NAME_HELP_TEXT = "The name of the database containing AspNet Identity tables.";
    protected static final String DB_USERNAME_HELP_TEXT = "The username to connect to the database.";
    protected static final String DB_PASSWORD_HELP_TEXT = "The password to connect to the database.";
    protected static final String DB_ENCRYPT_HELP_TEXT = "Whether to encrypt the connection to the database (recommended for production).";
    protected static final String DB_TRUST_SERVER_CERT_HELP_TEXT = "Whether to trust the server certificate without validation (not recommended for production).";
    protected static final String DB_CONNECTION_TIMEOUT_HELP_TEXT = "The connection timeout in seconds (default: 30).";
    protected static final String DB_MAX_POOL_SIZE_HELP_TEXT = "The maximum number of connections in the connection pool (default: 20).";
    protected static final String DB_MIN_POOL_SIZE_HELP_TEXT = "The minimum number of connections in the connection pool (default: 5).";
    protected static final String CACHE_POLICY_HELP_TEXT = "Defines how frequently to refresh the user cache. DEFAULT = no special cache policy, EVICT_DAILY = evict cache entries daily, EVICT_WEEKLY = evict cache entries weekly, MAX_LIFESPAN = specify maximum lifespan in milliseconds, NO_CACHE = disable caching.";

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getHelpText() {
        return "AspNet Identity User Storage Provider - Connects to SQL Server database with AspNet Identity tables";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return configProperties;
    }

    static {
        // The defaults declared here match the fallbacks used in create, so a component saved
        // without touching a field still produces the same URL. Port, timeout and pool sizes are
        // STRING_TYPE, so the form accepts any text, and only the timeout is checked as a number,
        // in validateConfiguration. The password field has no default and uses the PASSWORD type,
        // so the console masks it.
        configProperties = ProviderConfigurationBuilder.create()
                // Basic configuration
                .property()
                .name(PERSISTENCE_UNIT_PROPERTY)
                .type(ProviderConfigProperty.STRING_TYPE)
                .label(PERSISTENCE_UNIT_LABEL)
                .helpText(PERSISTENCE_UNIT_PROPERTY_HELP_TEXT)
                .defaultValue("user-dof")
                .required(true)
                .add()

                // Database connection properties
                .property()
                .name(DB_HOST_PROPERTY)
                .type(ProviderConfigProperty.STRING_TYPE)
                .label(DB_HOST_LABEL)
                .helpText(DB_HOST_HELP_TEXT)
                .defaultValue("localhost")
                .required(true)
                .add()
                .property()
                .name(DB_PORT_PROPERTY)
                .type(ProviderConfigProperty.STRING_TYPE)
                .label(DB_PORT_LABEL)
                .helpText(DB_PORT_HELP_TEXT)
                .defaultValue("1433")
                .required(true)
                .add()
                .property()
                .name(DB_NAME_PROPERTY)
                .type(ProviderConfigProperty.STRING_TYPE)
                .label(DB_NAME_LABEL)
                .helpText(DB_NAME_HELP_TEXT)
                .defaultValue("AspNetIdentityDB")
                .required(true)
                .add()
                .property()
                .name(DB_USERNAME_PROPERTY)
                .type(ProviderConfigProperty.STRING_TYPE)
                .label(DB_USERNAME_LABEL)
                .helpText(DB_USERNAME_HELP_TEXT)
                .defaultValue("sa")
                .required(true)
                .add()
                .property()
                .name(DB_PASSWORD_PROPERTY)
                .type(ProviderConfigProperty.PASSWORD)
                .label(DB_PASSWORD_LABEL)
                .helpText(DB_PASSWORD_HELP_TEXT)
                .required(true)
                .add()
                .property()
                .name(DB_ENCRYPT_PROPERTY)
                .type(ProviderConfigProperty.BOOLEAN_TYPE)
                .label(DB_ENCRYPT_LABEL)
                .helpText(DB_ENCRYPT_HELP_TEXT)
                .defaultValue("true")
                .required(false)
                .add()
                .property()
                .name(DB_TRUST_SERVER_CERT_PROPERTY)
                .type(ProviderConfigProperty.BOOLEAN_TYPE)
                .label(DB_TRUST_SERVER_CERT_LABEL)
                .helpText(DB_TRUST_SERVER_CERT_HELP_TEXT)
                .defaultValue("false")
                .required(false)
                .add()
                .property()
                .name(DB_CONNECTION_TIMEOUT_PROPERTY)
                .type(ProviderConfigProperty.STRING_TYPE)
                .label(DB_CONNECTION_TIMEOUT_LABEL)
                .helpText(DB_CONNECTION_TIMEOUT_HELP_TEXT)
                .defaultValue("30")
                .required(false)
                .add()
                .property()
                .name(DB_MAX_POOL_SIZE_PROPERTY)
                .type(ProviderConfigProperty.STRING_TYPE)
                .label(DB_MAX_POOL_SIZE_LABEL)
                .helpText(DB_MAX_POOL_SIZE_HELP_TEXT)
                .defaultValue("20")
                .required(false)
                .add()
                .property()
                .name(DB_MIN_POOL_SIZE_PROPERTY)
                .type(ProviderConfigProperty.STRING_TYPE)
                .label(DB_MIN_POOL_SIZE_LABEL)
                .helpText(DB_MIN_POOL_SIZE_HELP_TEXT)
                .defaultValue("5")
                .required(false)
                .add()

                // Cache policy
                .property()
                .name(CACHE_POLICY_PROPERTY)
                .type(ProviderConfigProperty.LIST_TYPE)
                .label(CACHE_POLICY_LABEL)
                .helpText(CACHE_POLICY_HELP_TEXT)
                .options("DEFAULT", "EVICT_DAILY", "EVICT_WEEKLY", "MAX_LIFESPAN", "NO_CACHE")
                .defaultValue("DEFAULT")
                .required(false)
                .add()

                // Role mappings
                .property()
                .name(ROLE_MAPPINGS_PROPERTY)
                .type(ProviderConfigProperty.MULTIVALUED_STRING_TYPE)
                .label(ROLE_MAPPINGS_LABEL)
                .helpText(ROLE_MAPPINGS_HELP_TEXT)
                .required(false)
                .add()
                .build();
    }

    @Override
    public AspNetUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        // Extract database connection properties
        String host = model.get(DB_HOST_PROPERTY, "localhost");
        String port = model.get(DB_PORT_PROPERTY, "1433");
        String dbName = model.get(DB_NAME_PROPERTY, "AspNetIdentityDB");
        String username = model.get(DB_USERNAME_PROPERTY, "sa");
        String password = model.get(DB_PASSWORD_PROPERTY, "");
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a stored value
        // such as "yes" or "1" turns encryption off.
        boolean encrypt = Boolean.parseBoolean(model.get(DB_ENCRYPT_PROPERTY, "true"));
        boolean trustServerCert = Boolean.parseBoolean(model.get(DB_TRUST_SERVER_CERT_PROPERTY, "false"));
        // A non-numeric value such as "30s" makes Integer.parseInt throw NumberFormatException.
        // Nothing catches it here, so it leaves create, although validateConfiguration rejects
        // such a value before the component is saved.
        int timeout = Integer.parseInt(model.get(DB_CONNECTION_TIMEOUT_PROPERTY, "30"));

        // Build JDBC URL for SQL Server
        String jdbcUrl = String.format(
            "jdbc:sqlserver://%s:%s;databaseName=%s;encrypt=%s;trustServerCertificate=%s;loginTimeout=%d;",
            host, port, dbName, encrypt, trustServerCert, timeout
        );

        // The logged URL shows host, port and database, and the username is logged in plain text
        // beside it.
        logger.infof("Creating JdbcRepository with connection URL: %s (username: %s)",
                    jdbcUrl.replaceAll("password=.*?;", "password=****;"), username);

        // Create repository
        JdbcRepository repository = new JdbcRepository(jdbcUrl, username, password);

        // Each call builds its own JdbcRepository, so providers do not share a repository instance
        // through this factory.
        return new AspNetUserStorageProvider(session, model, repository);
    }

    /**
     * Keycloak runs this when the component is saved. The checks run in a fixed order: required
     * strings, the timeout parse, a live connection test, then the role mappings. The first
     * failure throws, and its message is shown to the admin, so later checks are skipped.
     */
    @Override
    public void validateConfiguration(KeycloakSession session, RealmModel realm, ComponentModel config)
            throws ComponentValidationException {

        String persistenceUnitName = config.get(PERSISTENCE_UNIT_PROPERTY);
        // Because of trim(), a value made only of spaces counts as missing.
        if (persistenceUnitName == null || persistenceUnitName.trim().isEmpty()) {
            throw new ComponentValidationException("Persistence unit name is required");
        }

        logger.infof("Validating configuration for persistence unit: %s", persistenceUnitName);

        // Validate database connection properties
        String host = config.get(DB_HOST_PROPERTY);
        // Unlike create, this check has no fallback, so an absent key fails even though create
        // would use "localhost".
        if (host == null || host.trim().isEmpty()) {
            throw new ComponentValidationException("Database host is required");
        }

        String port = config.get(DB_PORT_PROPERTY);
        if (port == null || port.trim().isEmpty()) {
            throw new ComponentValidationException("Database port is required");
        }

        String dbName = config.get(DB_NAME_PROPERTY);
        if (dbName == null || dbName.trim().isEmpty()) {
            throw new ComponentValidationException("Database name is required");
        }

        String username = config.get(DB_USERNAME_PROPERTY);
        if (username == null || username.trim().isEmpty()) {
            throw new ComponentValidationException("Database username is required");
        }

        String password = config.get(DB_PASSWORD_PROPERTY);
        // The same trim rule applies, so a password made only of whitespace is rejected even if
        // the database would accept it.
        if (password == null || password.trim().isEmpty()) {
            throw new ComponentValidationException("Database password is required");
        }

        // Validate connection timeout is numeric
        boolean encrypt = Boolean.parseBoolean(config.get(DB_ENCRYPT_PROPERTY, "true"));
        boolean trustServerCert = Boolean.parseBoolean(config.get(DB_TRUST_SERVER_CERT_PROPERTY, "false"));

        // The outer catch handles only the NumberFormatException from the timeout parse. Any
        // exception thrown inside the inner try is caught by the inner catch first and reported as
        // a connection failure.
        try {
            int timeout = Integer.parseInt(config.get(DB_CONNECTION_TIMEOUT_PROPERTY, "30"));

            // Build JDBC URL for SQL Server
            String jdbcUrl = String.format(
                "jdbc:sqlserver://%s:%s;databaseName=%s;encrypt=%s;trustServerCertificate=%s;loginTimeout=%d;",
                host, port, dbName, encrypt, trustServerCert, timeout
            );

            logger.infof("Testing database connection with URL: %s (username: %s)",
                        jdbcUrl.replaceAll("password=.*?;", "password=****;"), username);

            // Test database connection
            try {
                JdbcRepository repository = new JdbcRepository(jdbcUrl, username, password);
                // The returned count is used only in the log line below; any exception thrown here
                // becomes a validation error.
                int userCount = repository.testConnection();
                logger.infof("Successfully connected to AspNet Identity database. Found %d users.", userCount);
            } catch (Exception e) {
                logger.errorf("Failed to validate database connection: %s", e.getMessage());
                // If the exception has no message, the concatenation adds the text "null" to the
                // error shown to the admin.
                throw new ComponentValidationException("Could not connect to AspNet Identity database: " + e.getMessage());
            }

        } catch (NumberFormatException e) {
            throw new ComponentValidationException("Connection timeout must be a valid number");
        }

        // Validate role mappings
        validateRoleMappings(config);

        // Reached only when every check above passed; an unreachable database stops validation
        // before the role mappings are checked, so mapping errors show up only once the connection
        // works.
        logger.infof("Configuration validation completed successfully for persistence unit: %s", persistenceUnitName);
    }

    /**
     * The parsed mappings are discarded; the call serves only to throw on bad input. Any exception
     * it raises is wrapped so that the console shows the parser's message.
     */
    private void validateRoleMappings(ComponentModel config) throws ComponentValidationException {
        try {
            ProviderConfigUtil.getRoleMappings(config);
        } catch (Exception e) {
            throw new ComponentValidationException("Invalid role mappings format: " + e.getMessage());
        }
    }

    /**
     * Nothing to release: the factory holds no resources, and the repositories it builds are not
     * tracked here.
     */
    @Override
    public void close() {

    }
}
