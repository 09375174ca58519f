/*
 * Connects to a SQL Server database over JDBC and prints whether some identity tables and one
 * sample user can be read. Connection settings come from system properties, with built-in
 * defaults. One Statement is reused for each query in turn. Each query has its own try block, so a
 * failed check is printed and the next one still runs; a failure to connect is reported by the
 * outer handler.
 */
package dof.keycloak.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class DatabaseConnectionTest {
    
    public static void main(String[] args) {
        // Each setting can be overridden with -Ddb.url, -Ddb.username or -Ddb.password; without
        // them the defaults given here are used.
        String url = System.getProperty("db.url", "jdbc:sqlserver://10.14.41.21:1433;databaseName=ETND_DEV3;encrypt=false;trustServerCertificate=true;loginTimeout=30");
        String username = System.getProperty("db.username", "developer");
        String password = System.getProperty("db.password", "<password>");
        
        System.out.println("Testing database connection...");
        System.out.println("URL: " + url);
        // Only the URL and username are echoed; the password is not printed.
        System.out.println("Username: " + username);
        
        try {
            // Try to connect
            Connection conn = DriverManager.getConnection(url, username, password);
            System.out.println("✓ Database connection successful!");
            
            Statement stmt = conn.createStatement();
            
            // Check if AspNetUsers table exists
            try {
                // COUNT(*) returns exactly one row, so rs.next() is true whenever the query runs;
                // a missing or unreadable table shows up as an exception instead.
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM AspNetUsers");
                if (rs.next()) {
                    int count = rs.getInt(1);
                    System.out.println("✓ AspNetUsers table found. Total records: " + count);
                }
            } catch (Exception e) {
                System.out.println("✗ AspNetUsers table not found or not accessible: " + e.getMessage());
                
                // Try lowercase version
                try {
                    // Retried with a lowercase name, which differs only where the database
                    // compares identifiers case-sensitively.
                    ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM aspnetusers");
                    if (rs.next()) {
                        int count = rs.getInt(1);
                        System.out.println("✓ aspnetusers table found (lowercase). Total records: " + count);
                    }
                } catch (Exception e2) {
                    System.out.println("✗ aspnetusers table also not found: " + e2.getMessage());
                }
            }
            
            // Check test user
            try {
                // Matches one fixed user name: no row means the user is absent (else branch),
                // while a query error goes to the catch.
                ResultSet rs = stmt.executeQuery("SELECT UserName, Email, Name FROM AspNetUsers WHERE UserName = '1000001'");
                if (rs.next()) {
                    System.out.println("✓ Test user found:");
                    System.out.println("  Username: " + rs.getString("UserName"));
                    System.out.println("  Email: " + rs.getString("Email"));
                    System.out.println("  Name: " + rs.getString("Name"));
                } else {
                    System.out.println("✗ Test user '1000001' not found");
                }
            } catch (Exception e) {
                System.out.println("✗ Error querying test user: " + e.getMessage());
            }
            
            // Check roles
            try {
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM AspNetRoles");
                if (rs.next()) {
                    int count = rs.getInt(1);
                    System.out.println("✓ AspNetRoles table found. Total records: " + count);
                }
            } catch (Exception e) {
                System.out.println("✗ AspNetRoles table not found: " + e.getMessage());
            }
            
            try {
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM AspNetUserRoles");
                if (rs.next()) {
                    int count = rs.getInt(1);
                    System.out.println("✓ AspNetUserRoles table found. Total records: " + count);
                }
            } catch (Exception e) {
                System.out.println("✗ AspNetUserRoles table not found: " + e.getMessage());
            }
            
            // Reached only if connecting succeeded; query errors are caught inside, so they do not
            // skip this close.
            conn.close();
            
        } catch (Exception e) {
            // Catches connection failures and any exception raised outside the per-query blocks,
            // such as from createStatement.
            System.out.println("✗ Database connection failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
