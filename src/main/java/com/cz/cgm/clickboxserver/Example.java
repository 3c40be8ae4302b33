/*
 * Runs a command-line check against the clickbox database. It opens a JDBC connection and creates
 * the schema from a classpath script when either existence check counts zero. It then prints row
 * counts, the unread count and the message references for the receiver given as the first
 * argument, and finally the tariff that ContractTarif derives from the second argument. connect
 * and createSchema are public and are reused by the repository tests, so any change to them
 * affects those tests too.
 */
package com.cz.cgm.clickboxserver;

import com.cz.cgm.clickboxserver.ncc.dto.ContractTarif;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static com.cz.cgm.clickboxserver.repository.util.RepositoryQueries.*;

public class Example {
    public static void main(String[] args) throws SQLException, IOException {
        // Both arguments are required (args[0] is the receiver, args[1] the contract id), and the
        // check runs before any connection is opened.
        if (args.length < 2) {
            System.out.println("usage: Example RECEIVER CONTRACT_ID");
            System.exit(1);
        }
        String receiver = args[0];
        // Connection and statement are closed in reverse order when the block ends, including on
        // exception; the single Statement is reused because count closes each ResultSet before the
        // next query.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // The check short-circuits, so the table check only runs when the schema exists; a
            // zero from either one triggers schema creation.
            if (count(statement, SQLCheckIfClickboxSchemaExists) == 0 || count(statement, SQLCheckIfInstitutionsTableExists) == 0) {
                createSchema(statement);
                System.out.println("created the clickbox schema");
            }
            System.out.println("institutions: " + count(statement, SQLCountInstitutions));
            System.out.println("inbox: " + count(statement, SQLCountInbox));
            System.out.println("outbox: " + count(statement, SQLCountOutbox));
            // The receiver is bound as parameter 1 here, whereas SQLInboxGetByTimestamp below gets
            // its values through String.format.
            try (PreparedStatement unread = connection.prepareStatement(SQLInboxCountUnread)) {
                unread.setString(1, receiver);
                try (ResultSet rs = unread.executeQuery()) {
                    // The result of next() is not checked; getLong(1) reads the first column of
                    // the first row.
                    rs.next();
                    System.out.println("unread for " + receiver + ": " + rs.getLong(1));
                }
            }
            // The three format slots are filled in order with the receiver, a lower timestamp
            // bound at the epoch start so every message of that receiver qualifies, and the sort
            // direction.
            try (ResultSet rs = statement.executeQuery(String.format(SQLInboxGetByTimestamp, receiver, "1970-01-01", "DESC"))) {
                while (rs.next()) {
                    System.out.println("message " + rs.getString("reference"));
                }
            }
            // A non-numeric contract id makes getTarif throw NumberFormatException, which leaves
            // main after the connection has been closed.
            System.out.println("tariff of contract " + args[1] + ": " + ContractTarif.getTarif(args[1]));
        }
    }

    /**
     * The URL and the user each fall back to a local PostgreSQL default when their environment
     * variable is unset.
     */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(
                System.getenv().getOrDefault("CLICKBOX_DB_URL", "jdbc:postgresql://localhost:5432/test"),
                System.getenv().getOrDefault("CLICKBOX_DB_USER", "postgres"), System.getenv().getOrDefault("CLICKBOX_DB_PASSWORD", ""));
    }

    /**
     * Reads /schema.sql from the classpath in full as UTF-8 and executes it as one statement; the
     * tests run it twice in a row, so the script has to tolerate existing objects.
     */
    public static void createSchema(Statement statement) throws SQLException, IOException {
        try (InputStream schema = Example.class.getResourceAsStream("/schema.sql")) {
            statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the first column of the first row as a long; the ResultSet is closed before
     * returning so the shared Statement can run the next query.
     */
    private static long count(Statement statement, String sql) throws SQLException {
        try (ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
