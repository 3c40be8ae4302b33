/*
 * Integration tests that run the RepositoryQueries SQL constants against a live database reached
 * through Example.connect. Before each test the clickbox schema is dropped, rebuilt from
 * schema.sql and filled with the same fixed rows, so tests may change data without affecting one
 * another. Queries run either with bind parameters or after String.format has filled their
 * placeholders. They go through the insert, update, column and count helpers, which all share the
 * one connection field. Expected values are worked out by hand from the fixture rows.
 */
package com.cz.cgm.clickboxserver.repository.util;

import com.cz.cgm.clickboxserver.Example;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static com.cz.cgm.clickboxserver.repository.util.RepositoryQueries.*;
import static java.lang.String.format;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RepositoryQueriesTest {
    /**
     * Opened in fixture and closed in close for every test; all helpers assume it is open.
     */
    private Connection connection;

    @BeforeEach
    void fixture() throws Exception {
        connection = Example.connect();
        // CASCADE removes every table in the schema, so rows changed by an earlier test never
        // carry over; IF EXISTS lets a first run start from an empty database.
        update("DROP SCHEMA IF EXISTS clickbox CASCADE");
        applySchema();
        // u3 is inactive and has null sapid and null test, which the active-only and null-test
        // queries in institutions() depend on.
        insert("institutions", "vxinstitutionuid, institutionkey, email, cgmnumber, sapid, test, active",
                row("u1", "k1", "a@x", "100", "S1", false, true), row("u2", "k2", "b@x", "200", "S1", false, true),
                row("u3", "k3", "c@x", "300", null, null, false));
        // i1 to i5 go to r@x and i6 to another receiver, which checks the receiver filters; only
        // i3 has a read_date, so r@x starts with four unread messages.
        insert("inbox", "reference, sender, sender_cgmnumber, receiver, date, read_date, read_ais_date",
                row("i1", "s1@x", "100", "r@x", t(1), null, null), row("i2", "s2@x", "200", "r@x", t(2), null, t(3)),
                row("i3", "s1@x", "100", "r@x", t(3), t(3), null), row("i4", "s1@x", "100", "r@x", t(4), null, null),
                row("i5", "s2@x", "200", "r@x", t(5), null, null), row("i6", "s1@x", "100", "o@x", t(6), null, null));
        // o5 comes from another sender, which checks the sender filter; o1 and o4 carry status N.
        insert("outbox", "reference, sender, receiver, receiver_cgmnumber, status, send_date",
                row("o1", "me@x", "a@x", "100", "N", t(1)), row("o2", "me@x", "b@x", "200", "S", t(2)),
                row("o3", "me@x", "a@x", "100", "D", t(3)), row("o4", "me@x", "a@x", "100", "N", t(4)),
                row("o5", "other@x", "a@x", "100", "S", t(5)));
        // o1 has two N rows and a later S row; outbox() expects the last status date of o1 to be
        // day 2, not the day 3 of the S row.
        insert("outboxinfo", "reference, status, status_date",
                row("o1", "N", t(1)), row("o1", "N", t(2)), row("o1", "S", t(3)), row("o5", "N", t(4)));
        insert("queue", "id", row(1), row(2), row(3));
        // a1 and a3 share erepo file id f1, so nulling f1 changes two rows.
        insert("attachments", "reference, attachment_reference, attachment_name, attachment_date, attachment_erepo_file_id, attachment_erepo_file_repo",
                row("i1", "a1", "x.pdf", t(1), "f1", "r1"), row("i1", "a2", "y.pdf", t(3), "f2", "r1"),
                row("o2", "a3", "z.pdf", t(2), "f1", "r2"));
        insert("dasta", "attachment_reference, report_type, patient_first_name, patient_last_name, patient_date_of_birth",
                row("a1", "LAB", "Jan", "Novak", LocalDate.of(1980, 1, 1)), row("a3", "RTG", "Eva", "Dvorak", LocalDate.of(1990, 1, 1)));
        insert("participants", "cgmnumber, email, test, zarizeni, pracoviste",
                row("100", "s1@x", false, "Z1", "P1"), row("200", "s2@x", false, "Z2", "P2"), row("300", "s1@x", true, "Z3", "P3"));
        // Only g2 has a delivered value, so g1 and g3 start as not delivered.
        insert("contracts", "guid, sapid, test, delivered",
                row("g1", "S1", false, null), row("g2", "S1", false, "2024-01-01"), row("g3", "S2", true, null));
        insert("contracts_attachments", "guid, sapid, date", row("ca1", "S1", t(1)), row("ca2", "S1", t(2)), row("ca3", "S2", t(3)));
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    @Test
    void schemaBootstrap() throws Exception {
        update("DROP SCHEMA clickbox CASCADE");
        // Both checks return zero after the drop, which is the condition under which Example.main
        // creates the schema.
        assertEquals(List.of(0L, 0L), List.of(count(SQLCheckIfClickboxSchemaExists), count(SQLCheckIfInstitutionsTableExists)));
        applySchema();
        // A second application must not fail on the objects the first one created.
        applySchema();
        assertEquals(List.of(1L, 1L), List.of(count(SQLCheckIfClickboxSchemaExists), count(SQLCheckIfInstitutionsTableExists)));
    }

    @Test
    void inbox() throws SQLException {
        assertEquals(1, count(SQLInboxCountReference, "i1"));
        assertEquals(4, count(SQLInboxCountUnread, "r@x"));
        // Only rows dated after day 2 come back, newest first: i2 at exactly day 2 is excluded and
        // i6 belongs to another receiver.
        assertEquals(List.of("i5", "i4", "i3"), column("reference", format(SQLInboxGetByTimestamp, "r@x", "2024-01-02", "DESC")));
        assertEquals(List.of("i2"), column("reference", format(SQLInboxGetByReference, "r@x", "i2")));
        // i1 at day 1 is excluded by the strict bound and i6 by its receiver, which leaves i3 and
        // i4 in ascending order.
        assertEquals(List.of("i3", "i4"), column("reference", format(SQLInboxGetBySender, "r@x", "s1@x", "2024-01-01", "ASC")));
        assertEquals(List.of("i5", "i2"), column("reference", format(SQLInboxGetBySenderCgmNumber, "r@x", "200", "2024-01-01", "DESC")));
        // The read-AIS queries split on read_date_ais being set: only i2 has it, and the other
        // four rows of r@x return newest first.
        assertEquals(List.of("i2"), column("reference", format(SQLInboxGetByReadAisTrue, "r@x", "ASC")));
        assertEquals(List.of("i5", "i4", "i3", "i1"), column("reference", format(SQLInboxGetByReadAisFalse, "r@x", "DESC")));
        // The value is i5's day 5 even though i6 is later, because i6 belongs to another receiver;
        // column reads it as text.
        assertEquals(List.of("2024-01-05 00:00:00"), column("date", format(SQLInboxGetLastTimestamp, "r@x")));
        assertEquals(List.of("i1", "i2", "i4"), column("reference", format(SQLInboxGetUnreadMessages, "r@x")));
        // List.of evaluates its arguments left to right, so the calls run in order: the second
        // read-date update on i1 changes 0 rows because the first one already set it, and the
        // delivery-date update touches all five rows of r@x.
        assertEquals(List.of(1, 0, 1, 1, 5), List.of(update(SQLInboxUpdateReadDate, t(7), "i1"), update(SQLInboxUpdateReadDate, t(8), "i1"),
                update(SQLInboxUpdateReadAisDate, t(7), "i1"), update(SQLInboxUpdateReadDates, t(7), t(7), "i4"),
                update(SQLUpdateInboxDeliveryDate, t(7), "r@x")));
        // With i1 and i4 now read, the unread count drops from 4 to 2.
        assertEquals(2, count(SQLInboxCountUnread, "r@x"));
    }

    @Test
    void outbox() throws SQLException {
        assertEquals(1, count(SQLOutboxCountReference, "o2"));
        // The result is sorted because the query's row order is not relied on.
        assertEquals(List.of("o1", "o2", "o3", "o4", "o5"), column("reference", SQLOutboxSelectAll).stream().sorted().toList());
        assertEquals(List.of("o1", "o4"), column("reference", format(SQLOutboxSelectAllNew, "me@x")));
        assertEquals(List.of("o1", "o2", "o3", "o4", "o5"), column("reference", SQLOutboxSelectReferences).stream().sorted().toList());
        assertEquals(List.of("2024-01-03 00:00:00"), column("send_date", format(SQLOutboxGetLastTimestamp, "me@x")));
        assertEquals(List.of("2024-01-01 00:00:00"), column("send_date", format(SQLOutboxGetLastTimestampForNewMessages, "me@x")));
        // o4 is not returned although it is later than o3, and o5 is excluded by its sender.
        assertEquals(List.of("o3", "o2"), column("reference", format(SQLOutboxGetByTimestamp, "me@x", "2024-01-01", "DESC")));
        assertEquals(List.of("o2"), column("reference", format(SQLOutboxGetByReference, "me@x", "o2")));
        assertEquals(List.of("N"), column("status", format(SQLOutboxGetAnyReference, "o1")));
        assertEquals(List.of("o3"), column("reference", format(SQLOutboxGetByReceiver, "me@x", "a@x", "2024-01-01", "ASC")));
        // The bound is a day before o2's send date, so o2 qualifies.
        assertEquals(List.of("o2"), column("reference", format(SQLOutboxGetByReceiverCgmNumber, "me@x", "200", "2023-12-31", "ASC")));
        assertEquals(List.of("o4"), column("reference", format(SQLOutboxGetByStatus, "me@x", "N", "2024-01-01", "ASC")));
        assertEquals(List.of("2024-01-02 00:00:00"), column("status_date", format(SQLOutboxInfoGetLastStatusByReference, "o1")));
        // Status rows of me@x after day 1 come newest first: o1's S at day 3, then o1's N at day
        // 2; o5's row belongs to another sender.
        assertEquals(List.of("S", "N"), column("status", format(SQLOutboxInfoByTimestamp, "me@x", "2024-01-01", "DESC")));
        // Each update targets one reference and must change exactly one row; the send update moves
        // o4 to status S with send date day 6.
        assertEquals(List.of(1, 1, 1, 1, 1), List.of(update(SQLOutboxUpdateStatus, "E", "d1", "o1"),
                update(SQLOutboxUpdateSend, "S", t(6), "d4", "o4"), update(SQLOutboxUpdateMeta, "k", "m", t(7), "o1"),
                update(SQLOutboxUpdateDelivery, "D", t(8), "d2", "o2"), update(SQLOutboxUpdateDeliveryStatusAndDate, "D", t(8), "o3")));
        assertEquals(List.of("2024-01-06 00:00:00"), column("send_date", format(SQLOutboxGetLastTimestamp, "me@x")));
    }

    @Test
    void queue() throws SQLException {
        assertEquals(3, count(SQLQueueCount));
        // Removes id 2; the ids are then read back as text and sorted.
        assertEquals(1, update(SQLQueueDelete, 2));
        assertEquals(List.of("1", "3"), column("id", SQLQueueSelectAll).stream().sorted().toList());
    }

    @Test
    void attachmentsAndDasta() throws SQLException {
        assertEquals(1, count(SQLAttachmentsCountReference, "i1", "a2"));
        assertEquals(List.of("a1", "a2"), column("attachment_reference", format(SQLAttachmentsSelectERepo, "i1")).stream().sorted().toList());
        // a1 at day 1 is excluded by the strict bound, which leaves a2 (day 3) and a3 (day 2).
        assertEquals(List.of("a2", "a3"), column("attachment_reference", format(SQLAttachmentsGetFromDate, "2024-01-01")).stream().sorted().toList());
        assertEquals(List.of("a3"), column("attachment_reference", format(SQLAttachmentsGetByReference, "o2")));
        assertEquals(List.of("LAB"), column("report_type", format(SQLDastaByAttachmentReference, "a1")));
        // The same kind of dasta lookup as the line above, but with the reference bound as a
        // parameter instead of formatted in.
        assertEquals(List.of("RTG"), column("report_type", SQLDastaReportTypeByReference, "a3"));
        assertEquals(2, update(SQLAttachmentsErepoSetNull, "f1"));
        // The repeat changes nothing, because no row still carries f1.
        assertEquals(0, update(SQLAttachmentsErepoSetNull, "f1"));
    }

    @Test
    void institutions() throws SQLException {
        assertEquals(List.of("k2"), column("institutionkey", SQLInstitutionsKey, "u2"));
        assertEquals(List.of("a@x"), column("email", format(SQLInstitutionByUID, "u1")));
        assertEquals(List.of("u2"), column("vxinstitutionuid", format(SQLInstitutionByEmail, "b@x")));
        assertEquals(List.of("u3"), column("vxinstitutionuid", format(SQLInstitutionByCgmNumber, "300")));
        assertEquals(List.of("u1", "u2", "u3"), column("vxinstitutionuid", SQLInstitutionsSelectAll).stream().sorted().toList());
        // u3 is inactive, so only u1 and u2 are returned.
        assertEquals(List.of("u1", "u2"), column("vxinstitutionuid", SQLInstitutionsSelectAllActive).stream().sorted().toList());
        // u1 and u2 share S1, so the distinct list has one entry.
        assertEquals(List.of("S1"), column("sapid", SQLInstitutionsActiveDistinctSapId));
        // Twelve values bind in the order of the statement's placeholders, with the uid last.
        assertEquals(1, update(SQLUpdateInstitution, true, t(1), true, t(2), "link", t(3), true, t(4), true, "meta", "protocol", true, "u3"));
        assertEquals(List.of(1, 1, 1), List.of(update(SQLUpdateInstitutionStatus, false, "u1"),
                update(SQLUpdateInstitutionSapId, "S2", "300"), update(SQLUpdateInstitutionNullTest)));
        // S1 remains through u2 after u1 is deactivated, and S2 comes from the sapid just given to
        // u3 by cgm number 300.
        assertEquals(List.of("S1", "S2"), column("sapid", SQLInstitutionsActiveDistinctSapId));
    }

    @Test
    void contracts() throws SQLException {
        assertEquals(1, count(SQLContractsCountByGuid, "g1"));
        assertEquals(List.of("g1", "g2", "g3"), column("guid", SQLContractsSelectAll).stream().sorted().toList());
        assertEquals(List.of("S1", "S2"), column("sapid", SQLContractsSelectDistinctSapId));
        assertEquals(List.of("g1", "g2"), column("guid", format(SQLContractsSelectBySapId, "S1")).stream().sorted().toList());
        // Contract attachments of S1 come newest first: ca2 at day 2, then ca1 at day 1.
        assertEquals(List.of("ca2", "ca1"), column("guid", format(SQLContractsAttachmentsSelectBySapId, "S1")));
        assertEquals(1, count(SQLContractsAttachmentsCountByGuid, "ca3"));
        assertEquals(List.of("g1", "g3"), column("guid", SQLContractsSelectNotDelivered).stream().sorted().toList());
        assertEquals(1, update(SQLUpdateContractsSnapshot, "snapshot", "2024-02-01", "g1"));
        // Writing the snapshot for g1 removes it from the not-delivered list.
        assertEquals(List.of("g3"), column("guid", SQLContractsSelectNotDelivered));
    }

    @Test
    void participants() throws SQLException {
        // 300 also has s1@x but test = true, so with the flag false only 100 matches.
        assertEquals(List.of("100"), column("cgmnumber", format(SQLParticipantsGetByEmail, "s1@x", false)));
        assertEquals(List.of("s2@x"), column("email", format(SQLParticipantsGetByCgmnumber, "200")));
        assertEquals(1, count(SQLParticipantsCountByCgmnumber, "300"));
        assertEquals(1, update(SQLParticipantsUpdate, "new@x", "Z", "P", "200"));
    }

    @Test
    void statistics() throws SQLException {
        // The inbox count of 6 includes i6, which shows these counts ignore the receiver.
        assertEquals(List.of(3L, 6L, 5L), List.of(count(SQLCountInstitutions), count(SQLCountInbox), count(SQLCountOutbox)));
    }

    @Test
    void standaloneLists() throws SQLException {
        // These fragments are inserted into the standalone queries unchanged, supplying the where
        // clause; the second format argument supplies the limit suffix.
        String lab = "where d.report_type = 'LAB' ", mine = "where o.sender = 'me@x' ";
        // The patient column holds last name then first name, for example "Novak Jan" for a1.
        assertEquals(List.of("Novak Jan"), column("patient", format(SQLStandaloneInbox, lab, " limit 1")));
        assertEquals(2, count(format(SQLStandaloneInboxCount, lab)));
        // The limited list returns the two newest of the four rows the count query reports, o4
        // then o3.
        assertEquals(List.of("o4", "o3"), column("reference", format(SQLStandaloneOutbox, mine, " limit 2")));
        assertEquals(4, count(format(SQLStandaloneOutboxCount, mine)));
        assertEquals(List.of("o4", "o3"), column("reference", format(SQLStandaloneOutboxError, mine, " limit 2")));
        assertEquals(4, count(format(SQLStandaloneOutboxErrorCount, mine)));
    }

    private void applySchema() throws Exception {
        try (Statement statement = connection.createStatement()) {
            Example.createSchema(statement);
        }
    }

    private void insert(String table, String columns, Object[]... rows) throws SQLException {
        for (Object[] row : rows) {
            // replaceAll turns every column name into a placeholder, so "reference, status,
            // status_date" becomes "?, ?, ?"; the placeholder count matches the column list and
            // the row values bind in column order.
            update("INSERT INTO clickbox." + table + " (" + columns + ") VALUES (" + columns.replaceAll("\\w+", "?") + ")", row);
        }
    }

    /**
     * The varargs arrive as an array, which lets fixture rows be written inline as value lists.
     */
    private static Object[] row(Object... values) {
        return values;
    }

    /**
     * Midnight on the given January day of a fixed year, which is why timestamps read back as text
     * end in 00:00:00.
     */
    private static LocalDateTime t(int day) {
        return LocalDateTime.of(2024, 1, day, 0, 0);
    }

    /**
     * Parameters bind by setObject at 1-based positions in the order given; the caller must close
     * the returned statement.
     */
    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * Returns the affected row count, which the tests use to check how many rows each update
     * matched.
     */
    private int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        }
    }

    /**
     * A null label reads the first column by index, which is how count works; every value is read
     * as a string, so ids and timestamps are compared as text.
     */
    private List<String> column(String label, String sql, Object... params) throws SQLException {
        List<String> values = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                values.add(label == null ? rs.getString(1) : rs.getString(label));
            }
        }
        return values;
    }

    /**
     * Parses the first column of the first row as a long; a query that returns no rows fails with
     * IndexOutOfBoundsException from get(0).
     */
    private long count(String sql, Object... params) throws SQLException {
        return Long.parseLong(column(null, sql, params).get(0));
    }
}
