/*
 * Reads the ASP.NET Identity user and role tables in SQL Server over plain JDBC and turns their
 * rows into user and role entities. Each query method opens its own connection from the stored URL
 * and credentials through getConnection, runs one parameterized statement and closes everything
 * with try-with-resources. Any SQLException that escapes is logged and rethrown as a
 * RuntimeException, and single-row lookups that match nothing return null. Every user row passes
 * through mapResultSetToUser, which builds a read-only CustomAspNetUserEntity. Listing and search
 * methods page by ROW_NUMBER or OFFSET/FETCH ordered by UserName, and validateCredentials checks a
 * password against an already loaded hash with AspNetIdentityV2Hasher, without touching the
 * database.
 */
package dof.keycloak.repository;

import dof.keycloak.domain.AspNetRoleEntity;
import dof.keycloak.domain.AspNetUserEntity;
import dof.keycloak.security.AspNetIdentityV2Hasher;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jboss.logging.Logger;

/**
 * JDBC-based repository for accessing ASP.NET Identity tables directly
 */
public class JdbcRepository {
    
    private static final Logger logger = Logger.getLogger(JdbcRepository.class);
    
    /**
     * Connection settings are stored as given and handed unchanged to DriverManager on every
     * getConnection call. None of them is checked here, so a wrong URL or credential shows up only
     * when the first query runs.
     */
    private final String jdbcUrl;
    private final String username;
    private final String password;
    
    /**
     * Loads the driver eagerly, so a missing driver class makes construction fail with a
     * RuntimeException instead of the first query. No connection is opened here.
     */
    public JdbcRepository(String jdbcUrl, String username, String password) {
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
        
        // Load SQL Server driver
        try {
            // Loading the class runs the driver's static initializer, which registers it with
            // DriverManager so that getConnection can match the URL to it.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            logger.info("SQL Server JDBC driver loaded successfully");
        } catch (ClassNotFoundException e) {
            logger.error("Failed to load SQL Server JDBC driver", e);
            throw new RuntimeException("Failed to load SQL Server JDBC driver", e);
        }
    }
    
    /**
     * Get a database connection
     */
    private Connection getConnection() throws SQLException {
        // Opens a new connection on every call. The caller owns it and closes it in its own
        // try-with-resources, so the methods below never share a connection.
        return DriverManager.getConnection(jdbcUrl, username, password);
    }
    
    /**
     * Test database connection and return user count
     */
    public int testConnection() {
        // Opens a connection and counts AspNetUsers in one step, so a bad URL, bad credentials or
        // a missing table all surface here as a RuntimeException that wraps the SQLException.
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM AspNetUsers");
             ResultSet rs = stmt.executeQuery()) {
            
            // COUNT(*) yields a single row; the 0 return is reached only if the driver returns no
            // row at all.
            if (rs.next()) {
                int count = rs.getInt(1);
                logger.infof("Successfully connected to database. Found %d users.", count);
                return count;
            }
            return 0;
        } catch (SQLException e) {
            logger.error("Failed to test database connection", e);
            throw new RuntimeException("Failed to test database connection: " + e.getMessage(), e);
        }
    }
    
    /**
     * Test if we can find the test user directly
     */
    public boolean testUserQuery(String username) {
        // TOP 1 stops at the first matching row, so several rows with the same UserName still give
        // a single true. The result only says whether any row matched.
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT TOP 1 UserName FROM AspNetUsers WHERE UserName = ?")) {
            
            stmt.setString(1, username);
            try (ResultSet rs = stmt.executeQuery()) {
                boolean found = rs.next();
                if (found) {
                    logger.infof("Test user query successful. Found user: %s", rs.getString("UserName"));
                } else {
                    logger.warnf("Test user '%s' not found in database", username);
                }
                return found;
            }
        } catch (SQLException e) {
            logger.error("Failed to test user query", e);
            throw new RuntimeException("Failed to test user query: " + e.getMessage(), e);
        }
    }
    
    /**
     * Exact match on UserName, with case sensitivity decided by the column's collation. With no
     * row the method falls through to return null; with several rows the first one the server
     * returns is mapped, in no fixed order since the query has no ORDER BY.
     */
    public AspNetUserEntity findUserByUsername(String username) {
        String sql = "SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode " +
                    "FROM AspNetUsers WHERE UserName = ?";
        
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, username);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToUser(rs);
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to find user by username", e);
            throw new RuntimeException("Failed to find user by username: " + e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Same lookup as findUserByUsername but keyed on Email. It returns null when nothing matches
     * and the first returned row when several users share the address.
     */
    public AspNetUserEntity findUserByEmail(String email) {
        String sql = "SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode " +
                    "FROM AspNetUsers WHERE Email = ?";
        
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, email);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToUser(rs);
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to find user by email", e);
            throw new RuntimeException("Failed to find user by email: " + e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * The Id is bound with setString, so callers must pass it exactly as stored. Returns null when
     * no row has that Id.
     */
    public AspNetUserEntity findUserById(String id) {
        String sql = "SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode " +
                    "FROM AspNetUsers WHERE Id = ?";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, id);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToUser(rs);
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to find user by ID", e);
            throw new RuntimeException("Failed to find user by ID: " + e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Fast paged user listing, capped at 100 users per page
     */
    public List<AspNetUserEntity> getTopUsers(int firstResult, int maxResults) {
        // Validate pagination parameters
        int first = Math.max(0, firstResult);
        // Clamps paging: a negative start becomes 0 and the page size is forced into 1..100. For
        // example, (20, 500) gives first=20 and max=100, and (-5, 0) gives first=0 and max=1.
        int max = Math.min(100, Math.max(1, maxResults)); // Limit to 100 per page
        
        logger.infof("FAST QUERY: Getting top users: firstResult=%d, maxResults=%d", first, max);
        
        try (Connection conn = getConnection()) {
            // Page selected by ROW_NUMBER range
            String sql = "WITH OrderedUsers AS (" +
                         "    SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, " +
                         "           PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode, " +
                         "           ROW_NUMBER() OVER (ORDER BY UserName) AS RowNum " +
                         "    FROM AspNetUsers WITH (NOLOCK) " +
                         ") " +
                         "SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, " +
                         "       PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode " +
                         "FROM OrderedUsers " +
                         "WHERE RowNum > ? AND RowNum <= ? " +
                         "ORDER BY UserName";
            
            // ROW_NUMBER numbers every user by UserName starting at 1, and the filter is exclusive
            // below and inclusive above. With first=20 and max=100 it keeps RowNum 21 to 120.
            // NOLOCK reads without taking shared locks, so rows that are changing at the same
            // moment can appear in their uncommitted state.
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, first);
                stmt.setInt(2, first + max);
                
                // Fetch size is only a hint to the driver for how many rows to bring per round
                // trip. Setting it to the page size aims to return the whole page in one fetch.
                stmt.setFetchSize(max);
                
                long startTime = System.currentTimeMillis();
                
                try (ResultSet rs = stmt.executeQuery()) {
                    List<AspNetUserEntity> users = new ArrayList<>(max);
                    
                    while (rs.next()) {
                        users.add(mapResultSetToUser(rs));
                    }
                    
                    long endTime = System.currentTimeMillis();
                    // The rate divides by at least 1 ms, so a query that finishes within the same
                    // millisecond does not divide by zero. For example, 100 users in 0 ms logs as
                    // 100000.00 users/sec.
                    logger.infof("FAST QUERY PERFORMANCE: Retrieved %d users in %d ms (%.2f users/sec)", 
                               users.size(), (endTime - startTime), 
                               (double)users.size() * 1000 / Math.max(1, (endTime - startTime)));
                    
                    return users;
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to get top users: " + e.getMessage(), e);
            throw new RuntimeException("Failed to get top users: " + e.getMessage(), e);
        }
    }
    
    /**
     * Paged user listing
     * Requests for more than 5000 users ignore paging and return all users
     */
    public List<AspNetUserEntity> getAllUsers(int firstResult, int maxResults) {
        // Validate pagination parameters
        int first = Math.max(0, firstResult);
        // Only the lower bound is clamped here. Unlike getTopUsers there is no 100-row cap, and
        // the page size alone chooses between the two query shapes below.
        int max = Math.max(1, maxResults);
        
        // Check for ultra-large requests that might be "get all" scenarios
        boolean isRequestingAllUsers = max > 5000;
        
        logger.infof("SUPER-OPTIMIZED: Getting users with pagination: firstResult=%d, maxResults=%d, requestingAll=%s", 
                    first, max, isRequestingAllUsers);
        
        try (Connection conn = getConnection()) {
            // Auto-commit is off while reading and restored afterwards
            conn.setAutoCommit(false);
            
            // Declared outside try-with-resources because either branch may prepare it. It is
            // closed by hand in the finally below.
            PreparedStatement stmt;
            
            // The fetch hint is 2000 rows when loading everything, otherwise the page size capped
            // at 1000. For example, (0, 10000) fetches 2000 rows at a time and (40, 50) fetches
            // 50.
            int fetchSize = isRequestingAllUsers ? 2000 : Math.min(max, 1000);
            
            // When max is above 5000, the query has no paging and ignores first. So
            // getAllUsers(300, 6000) returns every user from the start, not rows 301 onward, and
            // it may return more than 6000 rows.
            if (isRequestingAllUsers) {
                // For "get all" scenarios, skip pagination and get everything at once
                String sql = "SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode " +
                            "FROM AspNetUsers WITH (NOLOCK) " +
                            "ORDER BY UserName";
                
                stmt = conn.prepareStatement(sql);
            } else {
                // Standard pagination using ROW_NUMBER
                String sql = "WITH OrderedUsers AS (" +
                             "    SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, " +
                             "           PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode, " +
                             "           ROW_NUMBER() OVER (ORDER BY UserName) AS RowNum " +
                             "    FROM AspNetUsers WITH (NOLOCK) " +
                             ") " +
                             "SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, " +
                             "       PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode " +
                             "FROM OrderedUsers " +
                             "WHERE RowNum > ? AND RowNum <= ? " +
                             "ORDER BY UserName";
                
                stmt = conn.prepareStatement(sql);
                // With first=40 and max=50 the filter keeps RowNum 41 to 90.
                stmt.setInt(1, first); // Skip rows
                stmt.setInt(2, first + max); // Take next batch
            }
            
            stmt.setFetchSize(fetchSize);
            
            long startTime = System.currentTimeMillis();
            
            try (ResultSet rs = stmt.executeQuery()) {
                // 6000 is only the starting capacity for the unpaged case; the list grows past it
                // when there are more users.
                List<AspNetUserEntity> users = new ArrayList<>(isRequestingAllUsers ? 6000 : max); // Pre-size for performance
                
                int count = 0;
                while (rs.next()) {
                    users.add(mapResultSetToUser(rs));
                    count++;
                    
                    // Log progress for large datasets
                    if (isRequestingAllUsers && count % 1000 == 0) {
                        // Logs at every 1000th row (1000, 2000, and so on), and only in the
                        // unpaged case.
                        logger.infof("Loading users: %d loaded so far...", count);
                    }
                }
                
                long endTime = System.currentTimeMillis();
                logger.infof("PERFORMANCE: Retrieved %d users in %d ms (%.2f users/sec)", 
                           users.size(), (endTime - startTime), 
                           (double)users.size() * 1000 / Math.max(1, (endTime - startTime)));
                
                return users;
            } finally {
                // A failure to close is only logged, so it cannot replace the list being returned
                // or the SQLException already being thrown.
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                        logger.warn("Failed to close statement", e);
                    }
                }
                // Auto-commit is switched back before the outer try-with-resources closes the
                // connection. If this call throws, its SQLException goes to the catch below.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            logger.error("Failed to get all users", e);
            throw new RuntimeException("Failed to get all users: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get ALL users without pagination - for ultra-large requests
     * Use with caution for very large datasets
     */
    public List<AspNetUserEntity> getAllUsersNoPagination() {
        // Unlike the unpaged branch of getAllUsers, this query has no NOLOCK hint, uses a fetch
        // size of 1000 instead of 2000, and starts the list at default capacity. It always reads
        // the whole table in one result.
        logger.warn("CAUTION: Getting ALL users without pagination - this may impact performance!");
        
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            
            String sql = "SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, " +
                        "PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode " +
                        "FROM AspNetUsers " +
                        "ORDER BY UserName";
            
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setFetchSize(1000);
                
                long startTime = System.currentTimeMillis();
                
                try (ResultSet rs = stmt.executeQuery()) {
                    List<AspNetUserEntity> users = new ArrayList<>();
                    
                    int count = 0;
                    while (rs.next()) {
                        users.add(mapResultSetToUser(rs));
                        count++;
                        
                        // Progress is logged at every 1000th user, which matches the fetch size.
                        if (count % 1000 == 0) {
                            logger.infof("Loading users: %d loaded so far...", count);
                        }
                    }
                    
                    long endTime = System.currentTimeMillis();
                    logger.infof("PERFORMANCE: Retrieved ALL %d users in %d ms", 
                               users.size(), (endTime - startTime));
                    
                    return users;
                }
            } finally {
                // Restores auto-commit whether the read succeeds or throws, before the connection
                // is closed.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            logger.error("Failed to get all users without pagination", e);
            throw new RuntimeException("Failed to get all users without pagination: " + e.getMessage(), e);
        }
    }
    
    /**
     * Runs the same count as testConnection without the log line. It returns 0 only if no row
     * comes back.
     */
    public int getUsersCount() {
        String sql = "SELECT COUNT(*) FROM AspNetUsers";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.error("Failed to get users count", e);
            throw new RuntimeException("Failed to get users count: " + e.getMessage(), e);
        }
        return 0;
    }
    
    /**
     * Paged user search on user name, email and name
     * Numeric terms are first tried as an exact user name
     */
    public List<AspNetUserEntity> searchUsers(String searchTerm, int firstResult, int maxResults) {
        // A null, empty or blank term means no filter and delegates to getAllUsers, so its paging
        // rules apply, including returning every user when maxResults is above 5000.
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return getAllUsers(firstResult, maxResults);
        }
        
        // Case-insensitive "contains" pattern
        String pattern = "%" + searchTerm.trim().toLowerCase() + "%";
        // The term is trimmed and lower-cased before being wrapped in %, and the query lower-cases
        // each column too, so ' ABC ' matches 'xabcx'. Any % or _ inside the term is passed
        // through and acts as a LIKE wildcard.
        List<AspNetUserEntity> users = new ArrayList<>();
        
        // SPECIAL HANDLING: If search term is purely numeric, try exact username match first
        if (searchTerm.trim().matches("\\d+")) {
            logger.infof("NUMERIC USERNAME DETECTED: '%s' - Trying exact match first", searchTerm);
            // An all-digit term such as '00123' is first looked up as an exact UserName. On a hit,
            // that single user is returned without running the LIKE query, ignoring firstResult
            // and maxResults, so every page of that search gets the same one-item list, made
            // unmodifiable by List.of.
            AspNetUserEntity exactUser = findExactUserByUsername(searchTerm.trim());
            if (exactUser != null) {
                logger.infof("EXACT MATCH FOUND for numeric username: '%s', returning single result", searchTerm);
                return List.of(exactUser);
            }
            logger.infof("No exact match for numeric username: '%s', continuing with regular search", searchTerm);
        }
        
        // The same pattern is bound to all three LIKE placeholders, so a row matches if UserName,
        // Email or Name contains the term. OFFSET/FETCH relies on the ORDER BY to define which
        // rows a page covers.
        String sql = "SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, " +
                     "PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode " +
                     "FROM AspNetUsers WITH (NOLOCK) " +
                     "WHERE LOWER(UserName) LIKE ? OR LOWER(Email) LIKE ? OR LOWER(Name) LIKE ? " +
                     "ORDER BY UserName " +
                     "OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        
        logger.infof("Executing SIMPLIFIED search query with pattern: %s", pattern);
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            // Search patterns, then pagination parameters
            stmt.setString(1, pattern);
            stmt.setString(2, pattern);
            stmt.setString(3, pattern);
            // firstResult and maxResults are bound as given, without the clamping that getAllUsers
            // applies. For example, firstResult=40 and maxResults=20 skips 40 matches and returns
            // the next 20.
            stmt.setInt(4, firstResult);
            stmt.setInt(5, maxResults);
            
            long startTime = System.currentTimeMillis();
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    users.add(mapResultSetToUser(rs));
                }
            }
            
            long endTime = System.currentTimeMillis();
            logger.infof("SIMPLIFIED SEARCH PERFORMANCE: Found %d users for term '%s' in %d ms", 
                        users.size(), searchTerm, (endTime - startTime));
            
            // Log first few results for debugging
            if (!users.isEmpty()) {
                logger.infof("First user found: %s (%s)", users.get(0).getUserName(), users.get(0).getEmail());
                // Logs at most the first five matches, each with its user name, email and name.
                int logLimit = Math.min(5, users.size());
                for (int i = 0; i < logLimit; i++) {
                    logger.infof("  Result %d: %s (%s) - %s", i + 1, users.get(i).getUserName(), users.get(i).getEmail(), users.get(i).getName());
                }
            } else {
                logger.infof("No users found for search term: '%s'", searchTerm);
            }
        } catch (SQLException e) {
            logger.error("Failed to execute simplified search", e);
            throw new RuntimeException("Failed to execute simplified search: " + e.getMessage(), e);
        }
        
        logger.infof("Simplified search found %d users for term '%s'.", users.size(), searchTerm);
        return users;
    }
    
    /**
     * Find exact user by username for numeric searches
     */
    public AspNetUserEntity findExactUserByUsername(String username) {
        // Runs the same query as findUserByUsername with added logging. It returns null when there
        // is no row and the first row otherwise.
        String sql = "SELECT Id, UserName, Email, PasswordHash, Name, CreatedAt, PasswordChangedDate, " +
                     "PhoneNumber, ImagePath, ThumbnailPath, Avatar, CompanyCode " +
                     "FROM AspNetUsers " +
                     "WHERE UserName = ?";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, username);
            
            logger.infof("Executing exact username search for: '%s'", username);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    AspNetUserEntity user = mapResultSetToUser(rs);
                    logger.infof("Found exact match for username: '%s'", username);
                    return user;
                } else {
                    logger.infof("No exact match found for username: '%s'", username);
                    return null;
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to find exact user by username: " + e.getMessage(), e);
            throw new RuntimeException("Failed to find exact user by username: " + e.getMessage(), e);
        }
    }
    
    public boolean validateCredentials(AspNetUserEntity user, String password) {
        // Returns false without querying anything when the user, the password or the stored hash
        // is null. A user loaded from a row with a NULL PasswordHash therefore always fails here.
        if (user == null || password == null || user.getPasswordHash() == null) {
            logger.warn("Cannot validate credentials: user, password, or passwordHash is null");
            return false;
        }
        
        // Verification runs in two steps: verifyPassword first, and only if it reports no match,
        // verifyPasswordAdvanced on the same hash, whose answer becomes the result. Any exception
        // from either check is logged and turned into false, so callers only ever get true or
        // false.
        try {
            
            logger.info("Validating credentials for user: " + user.getUserName());
            
            // First try the standard ASP.NET Identity v2 parameters
            boolean simpleResult = AspNetIdentityV2Hasher.verifyPassword(password, user.getPasswordHash());
            if (simpleResult) {
                logger.info("Simple password verification succeeded for user: " + user.getUserName());
                return true;
            }
            
            // If that fails, try the alternative parameters as well
            boolean result = AspNetIdentityV2Hasher.verifyPasswordAdvanced(password, user.getPasswordHash());
            if (result) {
                logger.info("Password verification succeeded for user: " + user.getUserName());
            } else {
                logger.warn("Password verification failed for user: " + user.getUserName());
            }
            return result;
        } catch (Exception e) {
            logger.error("Error validating credentials for user " + user.getUserName() + ": " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Joins AspNetUserRoles to AspNetRoles and collects role names into a HashSet, so duplicate
     * names collapse and order is lost. A user with no roles, or an unknown id, yields an empty
     * set, never null.
     */
    public Set<String> getUserRoles(String userId) {
        String sql = "SELECT r.Name FROM AspNetRoles r " +
                    "JOIN AspNetUserRoles ur ON r.Id = ur.RoleId " +
                    "WHERE ur.UserId = ?";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, userId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                Set<String> roles = new HashSet<>();
                while (rs.next()) {
                    roles.add(rs.getString("Name"));
                }
                return roles;
            }
        } catch (SQLException e) {
            logger.error("Failed to get user roles", e);
            throw new RuntimeException("Failed to get user roles: " + e.getMessage(), e);
        }
    }
    
    /**
     * Returns null when no role has that name. Only Id and Name are read into the entity.
     */
    public AspNetRoleEntity findRoleByName(String roleName) {
        String sql = "SELECT Id, Name FROM AspNetRoles WHERE Name = ?";
        
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, roleName);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    AspNetRoleEntity role = new AspNetRoleEntity();
                    role.setId(rs.getString("Id"));
                    role.setName(rs.getString("Name"));
                    return role;
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to find role by name", e);
            throw new RuntimeException("Failed to find role by name: " + e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Id, UserName, Email, PasswordHash, Name and CreatedAt are read without a guard, so if any of
     * them is missing from the result set the SQLException reaches the calling query method and
     * becomes its RuntimeException. The other six columns are each read in their own try, so a
     * missing one becomes null instead of failing the row.
     */
    private AspNetUserEntity mapResultSetToUser(ResultSet rs) throws SQLException {
        // Handle potential null values and column existence
        Date passwordChangedDate = null;
        try {
            // getTimestamp is called twice, once for the null check and once for the value. A NULL
            // column gives a null Date, and getTime carries the instant over in milliseconds.
            passwordChangedDate = rs.getTimestamp("PasswordChangedDate") != null ? 
                new Date(rs.getTimestamp("PasswordChangedDate").getTime()) : null;
        } catch (SQLException e) {
            logger.debug("PasswordChangedDate column not found in result set, using null");
        }
        
        String phoneNumber = null;
        try {
            phoneNumber = rs.getString("PhoneNumber");
        } catch (SQLException e) {
            logger.debug("PhoneNumber column not found in result set, using null");
        }
        
        String imagePath = null;
        try {
            imagePath = rs.getString("ImagePath");
        } catch (SQLException e) {
            logger.debug("ImagePath column not found in result set, using null");
        }
        
        String thumbnailPath = null;
        try {
            thumbnailPath = rs.getString("ThumbnailPath");
        } catch (SQLException e) {
            logger.debug("ThumbnailPath column not found in result set, using null");
        }
        
        String avatar = null;
        try {
            avatar = rs.getString("Avatar");
        } catch (SQLException e) {
            logger.debug("Avatar column not found in result set, using null");
        }
        
        String companyCode = null;
        try {
            companyCode = rs.getString("CompanyCode");
        } catch (SQLException e) {
            logger.debug("CompanyCode column not found in result set, using null");
        }
        
        // Create a simple implementation of AspNetUserEntity that just holds data
        return new CustomAspNetUserEntity(
            rs.getString("Id"),
            rs.getString("UserName"),
            rs.getString("Email"),
            rs.getString("PasswordHash"),
            rs.getString("Name"),
            rs.getTimestamp("CreatedAt") != null ? new Date(rs.getTimestamp("CreatedAt").getTime()) : null,
            passwordChangedDate,
            phoneNumber,
            imagePath,
            thumbnailPath,
            avatar,
            companyCode
        );
    }
    
    // Custom implementation that overrides the entity getters
    private static class CustomAspNetUserEntity extends AspNetUserEntity {
        /**
         * All values are fixed at construction from a single row. The overriding getters read only
         * these fields, so they never consult whatever the base entity holds for the same
         * properties.
         */
        private final String id;
        private final String userName;
        private final String email;
        private final String passwordHash;
        private final String name;
        private final Date createdDate;
        private final Date passwordChangedDate;
        private final String phoneNumber;
        private final String imagePath;
        private final String thumbnailPath;
        private final String avatar;
        private final String companyCode;
        
        public CustomAspNetUserEntity(String id, String userName, String email, String passwordHash, String name, 
                                    Date createdDate, Date passwordChangedDate, String phoneNumber, String imagePath, String thumbnailPath, String avatar, String companyCode) {
            this.id = id;
            this.userName = userName;
            this.email = email;
            this.passwordHash = passwordHash;
            this.name = name;
            this.createdDate = createdDate;
            this.passwordChangedDate = passwordChangedDate;
            this.phoneNumber = phoneNumber;
            this.imagePath = imagePath;
            this.thumbnailPath = thumbnailPath;
            this.avatar = avatar;
            this.companyCode = companyCode;
        }
        
        @Override
        public String getId() { return id; }
        
        @Override
        public String getUserName() { return userName; }
        
        @Override
        public String getEmail() { return email; }
        
        @Override
        public String getPasswordHash() { return passwordHash; }
        
        @Override
        public String getName() { return name; }
        
        /**
         * Takes the first whitespace-separated word of the trimmed Name, so '  Alpha Beta Gamma '
         * gives 'Alpha'. A null or blank name gives an empty string, never null.
         */
        @Override
        public String getFirstName() {
            if (name == null || name.trim().isEmpty()) {
                return "";
            }
            String trimmedName = name.trim();
            String[] nameParts = trimmedName.split("\\s+"); // Split by whitespace
            return nameParts.length > 0 ? nameParts[0] : "";
        }
        
        /**
         * Returns every word after the first, rejoined with single spaces, so 'Alpha  Beta
         * Gamma' gives 'Beta Gamma'. A one-word, blank or null name gives an empty string.
         */
        @Override
        public String getLastName() {
            if (name == null || name.trim().isEmpty()) {
                return "";
            }
            String trimmedName = name.trim();
            String[] nameParts = trimmedName.split("\\s+"); // Split by whitespace
            if (nameParts.length > 1) {
                // Join all parts except the first one as last name
                StringBuilder lastNameBuilder = new StringBuilder();
                for (int i = 1; i < nameParts.length; i++) {
                    if (i > 1) {
                        lastNameBuilder.append(" ");
                    }
                    lastNameBuilder.append(nameParts[i]);
                }
                return lastNameBuilder.toString();
            }
            return "";
        }
        
        /**
         * Unlike getName, this trims the value and turns null into an empty string.
         */
        @Override
        public String getFullName() {
            // Return the full ASP.NET Identity Name field as the full name
            return name != null ? name.trim() : "";
        }
        
        @Override
        public String getPhoneNumber() { return phoneNumber; }
        
        @Override
        public String getImagePath() { return imagePath; }
        
        @Override
        public String getThumbnailPath() { return thumbnailPath; }
        
        @Override
        public String getAvatar() { return avatar; }
        
        @Override
        public String getCompanyCode() { return companyCode; }
        
        /**
         * All four account-status checks return true for every user whatever the row contains;
         * this class carries no lockout or expiry data.
         */
        @Override
        public boolean isEnabled() { return true; }
        
        @Override
        public boolean isAccountNonLocked() { return true; }
        
        @Override
        public boolean isAccountNonExpired() { return true; }
        
        @Override
        public boolean isCredentialsNonExpired() { return true; }
        
        /**
         * Dates are held as java.util.Date and converted on each call to a LocalDateTime in the
         * JVM's default time zone, so the same row gives different values on hosts set to
         * different zones. Null stays null.
         */
        @Override
        public LocalDateTime getCreatedAt() { 
            if (createdDate == null) {
                return null;
            }
            return LocalDateTime.ofInstant(createdDate.toInstant(), ZoneId.systemDefault());
        }
        
        @Override
        public LocalDateTime getPasswordChangedDate() { 
            if (passwordChangedDate == null) {
                return null;
            }
            return LocalDateTime.ofInstant(passwordChangedDate.toInstant(), ZoneId.systemDefault());
        }
    }
}
