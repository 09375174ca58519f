/*
 * Stand-in for SQL Server, for tests and local runs only; SQL Server itself cannot be had here.
 * A small TDS 7.4 listener on loopback that the real mssql-jdbc driver talks to unchanged. It
 * checks nothing itself: every login goes to an in-memory H2 database in MSSQLServer mode, which
 * decides user, password and database, and every statement goes to H2, whose answers are sent back.
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public class SqlServerStandIn implements Closeable {

    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final Pattern PARAMETER = Pattern.compile("@P(\\d+)");
    /** In T-SQL ROWNUM is a plain name; H2 reads it unquoted as its ROWNUM pseudo column. */
    private static final Pattern ROWNUM = Pattern.compile("(?i)\\bROWNUM\\b");

    private final String database;
    private final Connection owner;
    private final ServerSocket listener;

    /**
     * Creates the H2 database with the given owner and runs the script in it, then listens on
     * loopback (port 0 picks a free port).
     */
    public SqlServerStandIn(int port, String database, String user, String password, String script)
            throws IOException, SQLException {
        this.database = database;
        this.owner = DriverManager.getConnection(
                "jdbc:h2:mem:" + database + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", user, password);
        try (FileReader reader = new FileReader(script, StandardCharsets.UTF_8)) {
            RunScript.execute(owner, reader);
        }
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "sqlserver-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
        try (Statement statement = owner.createStatement()) {
            statement.execute("SHUTDOWN");
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        SqlServerStandIn standIn = new SqlServerStandIn(
                Integer.getInteger("sqlserver.port", 1433),
                System.getProperty("sqlserver.database", "AspNetIdentityDB"),
                System.getProperty("sqlserver.user", "sa"),
                System.getProperty("sqlserver.password", "StandIn#2026"),
                System.getProperty("sqlserver.script", "stubs/aspnet-identity.sql"));
        System.out.println("SQL Server stand-in listening on localhost:" + standIn.getPort()
                + ", database " + standIn.database);
        Thread.currentThread().join();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread session = new Thread(() -> serve(socket), "sqlserver-standin-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // the listener was closed
            }
        }
    }

    private void serve(Socket socket) {
        Connection h2 = null;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                int type = -1;
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                do {
                    in.readFully(header);
                    type = header[0];
                    byte[] body = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
                    in.readFully(body);
                    message.write(body);
                } while ((header[1] & 0x01) == 0);
                ByteBuffer payload = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Tokens reply = new Tokens();
                switch (type) {
                    case 0x12 -> prelogin(reply);
                    case 0x10 -> h2 = login(payload, reply);
                    case 0x01 -> batch(h2, payload, reply);
                    case 0x03 -> rpc(h2, payload, reply);
                    // Attention only gets a DONE with the attention bit and cancels nothing,
                    // whereas SQL Server stops the request it is running.
                    case 0x06 -> reply.done(0xFD, 0x0020, 0);
                    default -> throw new IOException("unsupported TDS message type " + type);
                }
                send(out, reply.toByteArray());
                if (type == 0x10 && h2 == null) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (h2 != null) {
                try {
                    h2.close();
                } catch (SQLException e) {
                    // nothing left to do for this session
                }
            }
        }
    }

    private static void send(OutputStream out, byte[] message) throws IOException {
        int offset = 0;
        int packetId = 1;
        do {
            int size = Math.min(4096 - 8, message.length - offset);
            boolean last = offset + size == message.length;
            out.write(new byte[] {0x04, (byte) (last ? 0x01 : 0x00), (byte) ((size + 8) >> 8), (byte) (size + 8),
                    0, 0, (byte) packetId++, 0});
            out.write(message, offset, size);
            offset += size;
        } while (offset < message.length);
        out.flush();
    }

    /**
     * Always answers that encryption is not supported, whatever the client asks, while SQL Server
     * can negotiate TLS here.
     */
    private static void prelogin(Tokens reply) {
        // Options: VERSION, ENCRYPTION (0x02, not supported), INSTOPT, THREADID, MARS
        byte[][] options = {{16, 0, 0, 0, 0, 0}, {0x02}, {0x00}, {0, 0, 0, 0}, {0x00}};
        int offset = options.length * 5 + 1;
        for (int option = 0; option < options.length; option++) {
            reply.write(option);
            reply.write(offset >> 8);
            reply.write(offset);
            reply.write(0);
            reply.write(options[option].length);
            offset += options[option].length;
        }
        reply.write(0xFF);
        for (byte[] data : options) {
            reply.write(data, 0, data.length);
        }
    }

    /** Returns the H2 session for this login, or null when H2 refused it. */
    private Connection login(ByteBuffer payload, Tokens reply) {
        String user = loginField(payload, 40, false);
        String password = loginField(payload, 44, true);
        String requested = loginField(payload, 68, false);
        String name = requested.isEmpty() ? database : requested;
        try {
            Connection h2 = DriverManager.getConnection(
                    "jdbc:h2:mem:" + name + ";IFEXISTS=TRUE", user, password);
            reply.envChange(1, name, "master");
            reply.write(0xE3);
            reply.shortValue(8);
            reply.write(7);
            reply.write(COLLATION.length);
            reply.write(COLLATION, 0, COLLATION.length);
            reply.write(0);
            String program = "SQL Server stand-in";
            reply.write(0xAD);
            reply.shortValue(1 + 4 + 1 + program.length() * 2 + 4);
            reply.write(1);
            reply.write(new byte[] {0x74, 0x00, 0x00, 0x04}, 0, 4);
            reply.bVarchar(program);
            reply.write(new byte[] {16, 0, 0, 0}, 0, 4);
            reply.done(0xFD, 0x0000, 0);
            return h2;
        } catch (SQLException e) {
            reply.error(18456, 14, "Login failed for user '" + user + "'. " + e.getMessage());
            reply.done(0xFD, 0x0002, 0);
            return null;
        }
    }

    private static String loginField(ByteBuffer payload, int position, boolean password) {
        int offset = payload.getShort(position) & 0xFFFF;
        int length = payload.getShort(position + 2) & 0xFFFF;
        byte[] text = new byte[length * 2];
        payload.get(offset, text);
        if (password) {
            for (int i = 0; i < text.length; i++) {
                int b = (text[i] ^ 0xA5) & 0xFF;
                text[i] = (byte) ((b << 4 | b >> 4) & 0xFF);
            }
        }
        return new String(text, StandardCharsets.UTF_16LE);
    }

    private static String forH2(String sql) {
        return ROWNUM.matcher(sql).replaceAll("\"ROWNUM\"");
    }

    private static void skipAllHeaders(ByteBuffer payload) {
        payload.position(payload.getInt(0));
    }

    private static void batch(Connection h2, ByteBuffer payload, Tokens reply) {
        skipAllHeaders(payload);
        byte[] text = new byte[payload.remaining()];
        payload.get(text);
        String sql = forH2(new String(text, StandardCharsets.UTF_16LE).trim());
        try {
            String upper = sql.toUpperCase();
            // Transaction control is recognised only by these two leading phrases and by substring
            // tests for COMMIT, ROLLBACK and IMPLICIT_TRANSACTIONS. SQL Server runs such batches
            // as ordinary T-SQL.
            if (upper.startsWith("IF @@TRANCOUNT") || upper.startsWith("SET IMPLICIT_TRANSACTIONS")) {
                // The driver's transaction control (setAutoCommit, commit, rollback), in T-SQL
                // that H2 does not parse: carried out on the H2 session instead.
                if (!h2.getAutoCommit() && upper.contains("COMMIT")) {
                    h2.commit();
                }
                if (!h2.getAutoCommit() && upper.contains("ROLLBACK")) {
                    h2.rollback();
                }
                if (upper.contains("IMPLICIT_TRANSACTIONS")) {
                    h2.setAutoCommit(upper.contains("IMPLICIT_TRANSACTIONS OFF"));
                }
                reply.done(0xFD, 0x0000, 0);
                return;
            }
            try (Statement statement = h2.createStatement()) {
                long count = statement.execute(sql) ? rows(statement.getResultSet(), reply) : statement.getUpdateCount();
                reply.done(0xFD, 0x0010, count);
            }
        } catch (SQLException e) {
            reply.error(e.getErrorCode(), 16, e.getMessage());
            reply.done(0xFD, 0x0002, 0);
        }
    }

    /** sp_executesql: the statement, its declarations, then one value per @Pn. */
    private static void rpc(Connection h2, ByteBuffer payload, Tokens reply) {
        skipAllHeaders(payload);
        int nameLength = payload.getShort() & 0xFFFF;
        payload.position(payload.position() + (nameLength == 0xFFFF ? 2 : nameLength * 2) + 2);
        List<Object> values = new ArrayList<>();
        while (payload.hasRemaining()) {
            int parameterName = payload.get() & 0xFF;
            payload.position(payload.position() + parameterName * 2 + 1);
            values.add(value(payload));
        }
        List<Integer> order = new ArrayList<>();
        Matcher matcher = PARAMETER.matcher(forH2((String) values.get(0)));
        StringBuilder sql = new StringBuilder();
        while (matcher.find()) {
            order.add(Integer.parseInt(matcher.group(1)));
            matcher.appendReplacement(sql, "?");
        }
        matcher.appendTail(sql);
        try (PreparedStatement statement = h2.prepareStatement(sql.toString())) {
            for (int i = 0; i < order.size(); i++) {
                statement.setObject(i + 1, values.get(2 + order.get(i)));
            }
            long count = statement.execute() ? rows(statement.getResultSet(), reply) : statement.getUpdateCount();
            reply.done(0xFF, 0x0010, count);
            reply.write(0x79);
            reply.write(new byte[4], 0, 4);
            reply.done(0xFE, 0x0000, 0);
        } catch (SQLException e) {
            reply.error(e.getErrorCode(), 16, e.getMessage());
            reply.done(0xFE, 0x0002, 0);
        }
    }

    /**
     * Only INTN and NVARCHAR parameters are read. Any other TDS type is refused with
     * IllegalArgumentException, though SQL Server accepts many more.
     */
    private static Object value(ByteBuffer payload) {
        int type = payload.get() & 0xFF;
        if (type == 0x26) {
            payload.get();
            int length = payload.get();
            return length == 0 ? null : length == 8 ? payload.getLong() : length == 4 ? payload.getInt()
                    : length == 2 ? payload.getShort() : payload.get();
        }
        if (type != 0xE7) {
            throw new IllegalArgumentException("unsupported parameter type " + type);
        }
        int maxLength = payload.getShort() & 0xFFFF;
        payload.position(payload.position() + 5);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (maxLength == 0xFFFF) {
            if (payload.getLong() == -1L) {
                return null;
            }
            for (int chunk = payload.getInt(); chunk != 0; chunk = payload.getInt()) {
                byte[] part = new byte[chunk];
                payload.get(part);
                text.write(part, 0, chunk);
            }
        } else {
            int length = payload.getShort() & 0xFFFF;
            if (length == 0xFFFF) {
                return null;
            }
            byte[] part = new byte[length];
            payload.get(part);
            text.write(part, 0, length);
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_16LE);
    }

    /** Writes COLMETADATA and one ROW per row; returns the row count. */
    private static long rows(ResultSet rs, Tokens reply) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        int[] kinds = new int[columns + 1];
        reply.write(0x81);
        reply.shortValue(columns);
        for (int c = 1; c <= columns; c++) {
            reply.write(new byte[] {0, 0, 0, 0, 0x01, 0x00}, 0, 6);
            // Results are narrowed to INTN, BIT, DATETIME or NVARCHAR. DATE columns go out as
            // DATETIME, and every other type is sent as text, where SQL Server would send each
            // column's own type.
            kinds[c] = switch (meta.getColumnType(c)) {
                case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> 0x26;
                case Types.BIGINT -> 0x126;
                case Types.BOOLEAN, Types.BIT -> 0x68;
                case Types.TIMESTAMP, Types.DATE -> 0x6F;
                default -> 0xE7;
            };
            reply.write(kinds[c] & 0xFF);
            if (kinds[c] == 0xE7) {
                reply.shortValue(8000);
                reply.write(COLLATION, 0, COLLATION.length);
            } else {
                reply.write(kinds[c] == 0x26 ? 4 : kinds[c] == 0x68 ? 1 : 8);
            }
            reply.bVarchar(meta.getColumnLabel(c));
        }
        long count = 0;
        while (rs.next()) {
            count++;
            reply.write(0xD1);
            for (int c = 1; c <= columns; c++) {
                Object value = rs.getObject(c);
                if (value == null) {
                    if (kinds[c] == 0xE7) {
                        reply.shortValue(0xFFFF);
                    } else {
                        reply.write(0);
                    }
                    continue;
                }
                ByteBuffer data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                switch (kinds[c]) {
                    case 0x26 -> data.putInt(rs.getInt(c));
                    case 0x126 -> data.putLong(rs.getLong(c));
                    case 0x68 -> data.put((byte) (rs.getBoolean(c) ? 1 : 0));
                    case 0x6F -> {
                        LocalDateTime time = rs.getObject(c, LocalDateTime.class);
                        data.putInt((int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), time.toLocalDate()));
                        data.putInt((int) Math.round(time.toLocalTime().toNanoOfDay() * 300 / 1e9));
                    }
                    default -> {
                        byte[] text = rs.getString(c).getBytes(StandardCharsets.UTF_16LE);
                        reply.shortValue(text.length);
                        reply.write(text, 0, text.length);
                        continue;
                    }
                }
                reply.write(data.position());
                reply.write(data.array(), 0, data.position());
            }
        }
        return count;
    }

    /** A server message under construction, written little-endian. */
    private static class Tokens extends ByteArrayOutputStream {

        void shortValue(int value) {
            write(value);
            write(value >> 8);
        }

        void bVarchar(String text) {
            write(text.length());
            byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
            write(bytes, 0, bytes.length);
        }

        void envChange(int type, String newValue, String oldValue) {
            write(0xE3);
            shortValue(3 + (newValue.length() + oldValue.length()) * 2);
            write(type);
            bVarchar(newValue);
            bVarchar(oldValue);
        }

        void error(int number, int severity, String message) {
            String server = "standin";
            ByteBuffer fixed = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(number);
            write(0xAA);
            shortValue(4 + 1 + 1 + 2 + message.length() * 2 + 1 + server.length() * 2 + 1 + 4);
            write(fixed.array(), 0, 4);
            write(1);
            write(severity);
            shortValue(message.length());
            byte[] text = message.getBytes(StandardCharsets.UTF_16LE);
            write(text, 0, text.length);
            bVarchar(server);
            bVarchar("");
            write(new byte[4], 0, 4);
        }

        void done(int token, int status, long count) {
            ByteBuffer body = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            body.putShort((short) status).putShort((short) 0).putLong(count);
            write(token);
            write(body.array(), 0, 12);
        }
    }
}
