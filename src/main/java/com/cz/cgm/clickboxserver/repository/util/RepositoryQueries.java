/*
 * Holds the SQL text the repository layer runs against the clickbox schema, as string constants
 * with no logic of their own. Two placeholder styles are used: '?' marks are JDBC positional
 * parameters bound in the order they appear, while '%s' marks make a template that must be filled
 * with String.format before execution. Where a template wraps %s in quotes, the argument is the
 * raw value. Many queries end in ORDER BY column %s, so their last argument is the sort direction.
 * DISTINCT ON, LIMIT and the information_schema lookups are PostgreSQL syntax.
 */
package com.cz.cgm.clickboxserver.repository.util;

public class RepositoryQueries {
    /**
     * COUNT(*) is aliased as schema_name, so the single row holds 1 when a schema named clickbox
     * exists and 0 otherwise.
     */
    public static final String SQLCheckIfClickboxSchemaExists = "SELECT COUNT(*) schema_name FROM information_schema.schemata " +
            "WHERE schema_name = 'clickbox'";

    /**
     * Returns one count row: 1 when table institutions exists in schema clickbox, 0 otherwise.
     */
    public static final String SQLCheckIfInstitutionsTableExists = "SELECT COUNT (*) FROM information_schema.tables " +
            "WHERE table_schema = 'clickbox' AND table_name = 'institutions'";

    public static final String SQLInboxCountReference = "SELECT COUNT(*) FROM clickbox.inbox WHERE reference = ?";
    /**
     * Unread here means read_ais_date is null; read_date is not consulted, so a row with only
     * read_date set still counts.
     */
    public static final String SQLInboxCountUnread = "SELECT COUNT(*) FROM clickbox.inbox WHERE receiver = ? AND read_ais_date IS NULL";
    public static final String SQLOutboxCountReference = "SELECT COUNT(*) FROM clickbox.outbox WHERE reference = ?";

    public static final String SQLOutboxSelectAll = "SELECT * FROM clickbox.outbox";
    /**
     * Takes the sender; ORDER BY id ASC returns that sender's 'N' rows in id order.
     */
    public static final String SQLOutboxSelectAllNew = "SELECT * FROM clickbox.outbox WHERE sender = '%s' AND status = 'N' ORDER BY id ASC";
    public static final String SQLOutboxSelectReferences = "SELECT id, reference FROM clickbox.outbox";
    /**
     * Bind order is status, then dasta, then the reference that selects the rows to change.
     */
    public static final String SQLOutboxUpdateStatus = "UPDATE clickbox.outbox SET status = ?, dasta = ? WHERE reference = ?";
    /**
     * Like SQLOutboxUpdateStatus but also stamps send_date; parameters are status, send_date,
     * dasta, reference.
     */
    public static final String SQLOutboxUpdateSend = "UPDATE clickbox.outbox SET status = ?, send_date = ?, dasta = ? WHERE reference = ?";
    public static final String SQLOutboxUpdateMeta = "UPDATE clickbox.outbox SET metakey = ?, metadata = ?, send_date = ? WHERE reference = ?";
    public static final String SQLOutboxUpdateDelivery = "UPDATE clickbox.outbox SET status = ?, delivery_date = ?, dasta = ? WHERE reference = ?";
    public static final String SQLOutboxUpdateDeliveryStatusAndDate = "UPDATE clickbox.outbox SET status = ?, delivery_date = ? WHERE reference = ?";
    /**
     * Newest send_date among the sender's 'S' or 'D' rows; a sender with no such rows yields an
     * empty result rather than a row with a null date.
     */
    public static final String SQLOutboxGetLastTimestamp = "SELECT send_date FROM clickbox.outbox WHERE (sender = '%s' AND (status = 'S' OR status = 'D') AND send_date IS NOT NULL) ORDER BY send_date DESC LIMIT 1";
    /**
     * Ascending with LIMIT 1, so this gives the oldest send_date among the sender's 'N' rows, the
     * opposite end from the query above.
     */
    public static final String SQLOutboxGetLastTimestampForNewMessages = "SELECT send_date FROM clickbox.outbox WHERE sender = '%s' AND status = 'N' ORDER BY send_date ASC LIMIT 1";

    public static final String SQLQueueCount = "SELECT COUNT(*) FROM clickbox.queue";
    public static final String SQLQueueSelectAll = "SELECT * FROM clickbox.queue";
    public static final String SQLQueueDelete = "DELETE FROM clickbox.queue WHERE id = ?";

    /**
     * Two parameters, the message reference and then the attachment reference; a count of 0 means
     * that pair is not stored yet.
     */
    public static final String SQLAttachmentsCountReference = "SELECT COUNT(*) FROM clickbox.attachments WHERE reference = ? AND attachment_reference = ?";
    /**
     * The read_date IS NULL guard keeps the first read time: repeating the call for the same
     * reference updates zero rows. SQLInboxUpdateReadAisDate below has no guard and overwrites.
     */
    public static final String SQLInboxUpdateReadDate = "UPDATE clickbox.inbox SET read_date = ? WHERE reference = ? AND read_date IS NULL";
    public static final String SQLInboxUpdateReadAisDate = "UPDATE clickbox.inbox SET read_ais_date = ? WHERE reference = ?";
    /**
     * Sets both read dates unconditionally on every inbox row with the reference.
     */
    public static final String SQLInboxUpdateReadDates = "UPDATE clickbox.inbox SET read_date = ?, read_ais_date = ? WHERE reference = ?";
    public static final String SQLAttachmentsSelectERepo = "SELECT id, attachment_reference, attachment_name, attachment_erepo_file_id, attachment_erepo_file_repo FROM clickbox.attachments WHERE reference = '%s'";
    public static final String SQLDastaByAttachmentReference = "SELECT * FROM clickbox.dasta WHERE attachment_reference = '%s'";

    /**
     * Uses a bound parameter, unlike SQLInstitutionByUID below, which formats the uid into the
     * text; both return at most one row.
     */
    public static final String SQLInstitutionsKey = "SELECT institutionkey FROM clickbox.institutions WHERE vxinstitutionuid = ? LIMIT 1";
    public static final String SQLInstitutionByUID = "SELECT * FROM clickbox.institutions WHERE vxinstitutionuid = '%s' LIMIT 1";
    public static final String SQLInstitutionByEmail = "SELECT * FROM clickbox.institutions WHERE email = '%s' LIMIT 1";
    public static final String SQLInstitutionByCgmNumber = "SELECT * FROM clickbox.institutions WHERE cgmnumber = '%s' LIMIT 1";
    public static final String SQLInstitutionsSelectAll = "SELECT * FROM clickbox.institutions";
    public static final String SQLInstitutionsSelectAllActive = "SELECT * FROM clickbox.institutions WHERE active = true";
    /**
     * Keeps one row per (sapid, test) pair among active institutions that have a sapid; with no
     * ORDER BY, which row of a group comes back is not fixed by this text.
     */
    public static final String SQLInstitutionsActiveDistinctSapId = "SELECT DISTINCT ON (sapid, test) * from clickbox.institutions WHERE (sapid IS NOT NULL AND active = true)";

    /**
     * Arguments are receiver, exclusive lower date bound and direction;
     * format(SQLInboxGetByTimestamp, r, t, "DESC") ends with date > 't') ORDER BY date DESC.
     */
    public static final String SQLInboxGetByTimestamp = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND date > '%s') ORDER BY date %s";
    public static final String SQLInboxGetByReference = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND reference = '%s') LIMIT 1";
    /**
     * Arguments are receiver, sender, exclusive date bound and direction.
     */
    public static final String SQLInboxGetBySender = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND sender = '%s' AND date > '%s') ORDER BY date %s";
    public static final String SQLInboxGetBySenderCgmNumber = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND sender_cgmnumber = '%s' AND date > '%s') ORDER BY date %s";
    public static final String SQLInboxGetByReadAisTrue = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND read_ais_date IS NOT NULL) ORDER BY date %s";
    public static final String SQLInboxGetByReadAisFalse = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND read_ais_date IS NULL) ORDER BY date %s";
    public static final String SQLInboxGetLastTimestamp = "SELECT date FROM clickbox.inbox WHERE (receiver = '%s' AND date IS NOT NULL) ORDER BY date DESC LIMIT 1";
    /**
     * No direction is given, so ORDER BY date is ascending and at most the three oldest references
     * with a null read_date are returned.
     */
    public static final String SQLInboxGetUnreadMessages = "SELECT reference FROM clickbox.inbox WHERE (receiver = '%s' AND read_date IS NULL) ORDER BY date LIMIT 3";

    /**
     * Thirteen positional parameters: the twelve SET values in the order listed, then
     * vxinstitutionuid last. Every listed column is overwritten, so values for fields meant to
     * stay unchanged must be passed in again.
     */
    public static final String SQLUpdateInstitution = "UPDATE clickbox.institutions SET life_registered = ?, life_registration_date = ?, life_activated = ?, life_activation_date = ?, " +
            "clickbox_activation_link = ?, clickbox_activation_link_date = ?, clickbox_activated = ?, clickbox_activation_date = ?, superpin_created = ?, registration_metadata = ?, registration_protocol = ?, active = ? " +
            "WHERE vxinstitutionuid = ?";

    public static final String SQLUpdateInstitutionStatus = "UPDATE clickbox.institutions SET active = ? WHERE vxinstitutionuid = ?";
    public static final String SQLUpdateInstitutionSapId = "UPDATE clickbox.institutions SET sapid = ? WHERE cgmnumber = ?";
    /**
     * Turns every null test flag into true, after which the (sapid, test) groupings in the
     * DISTINCT ON queries no longer see a separate null group.
     */
    public static final String SQLUpdateInstitutionNullTest = "UPDATE clickbox.institutions SET test = true WHERE test IS NULL";

    /**
     * Stamps all of the receiver's rows that lack delivery_ais_date with one date in a single
     * statement; rows already stamped keep their earlier date.
     */
    public static final String SQLUpdateInboxDeliveryDate = "UPDATE clickbox.inbox SET delivery_ais_date = ? WHERE receiver = ? AND delivery_ais_date IS NULL";

    /**
     * Only statuses 'S' and 'D' are included; arguments are sender, exclusive send_date bound and
     * direction.
     */
    public static final String SQLOutboxGetByTimestamp = "SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = '%s' AND send_date > '%s') ORDER BY send_date %s";
    public static final String SQLOutboxGetByReference = "SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = '%s' AND reference = '%s') LIMIT 1";
    /**
     * Has no sender or status filter, unlike SQLOutboxGetByReference, so any outbox row with the
     * reference can match.
     */
    public static final String SQLOutboxGetAnyReference = "SELECT * FROM clickbox.outbox WHERE reference = '%s' LIMIT 1";
    public static final String SQLOutboxGetByReceiver = "SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = '%s' AND receiver = '%s' AND send_date > '%s') ORDER BY send_date %s";
    public static final String SQLOutboxGetByReceiverCgmNumber = "SELECT * FROM clickbox.outbox WHERE ((status = 'S' OR status = 'D') AND sender = '%s' AND receiver_cgmnumber = '%s' AND send_date > '%s') ORDER BY send_date %s";
    /**
     * Status is a formatted argument here, so rows of any status, 'N' included, can be fetched;
     * argument order is sender, status, send_date bound, direction.
     */
    public static final String SQLOutboxGetByStatus = "SELECT * FROM clickbox.outbox WHERE (sender = '%s' AND status = '%s' AND send_date > '%s') ORDER BY send_date %s";

    /**
     * Latest status_date logged with status 'N' for the reference; yields no row when none was
     * logged.
     */
    public static final String SQLOutboxInfoGetLastStatusByReference = "SELECT status_date FROM clickbox.outboxinfo WHERE (reference = '%s' AND status = 'N') ORDER BY status_date DESC LIMIT 1";

    /**
     * Joins status history to outbox by reference so it can filter on the outbox sender; arguments
     * are sender, exclusive status_date bound and direction.
     */
    public static final String SQLOutboxInfoByTimestamp = "SELECT oi.id,oi.status,oi.status_date,o.reference FROM clickbox.outboxinfo as oi LEFT JOIN clickbox.outbox as o " +
            "ON (oi.reference = o.reference) WHERE o.sender = '%s' AND oi.status_date > '%s' ORDER BY oi.status_date %s";

    public static final String SQLContractsCountByGuid = "SELECT COUNT(*) FROM clickbox.contracts WHERE guid = ?";
    public static final String SQLContractsSelectAll = "SELECT * FROM clickbox.contracts";
    public static final String SQLContractsSelectDistinctSapId = "SELECT DISTINCT ON (sapid, test) * from clickbox.contracts";
    public static final String SQLContractsSelectBySapId = "SELECT * FROM clickbox.contracts WHERE sapid = '%s'";
    /**
     * Selects contracts whose delivered is still null; binding a non-null delivered through
     * SQLUpdateContractsSnapshot takes a contract out of this set.
     */
    public static final String SQLContractsSelectNotDelivered = "SELECT * FROM clickbox.contracts WHERE delivered IS NULL";
    /**
     * Lists one sapid's contract attachments, newest date first.
     */
    public static final String SQLContractsAttachmentsSelectBySapId = "SELECT sapid,guid,ico,erepo_file_id,erepo_file_repo,date FROM clickbox.contracts_attachments WHERE sapid = '%s' ORDER BY date DESC";
    public static final String SQLContractsAttachmentsCountByGuid = "SELECT COUNT(*) FROM clickbox.contracts_attachments WHERE guid = ?";
    public static final String SQLUpdateContractsSnapshot = "UPDATE clickbox.contracts SET snapshot = ?, delivered = ? WHERE guid = ?";

    /**
     * The second %s is not quoted, so its argument must be a SQL boolean literal such as true or
     * false.
     */
    public static final String SQLParticipantsGetByEmail = "SELECT * FROM clickbox.participants WHERE email = '%s' AND test = %s";
    public static final String SQLParticipantsGetByCgmnumber = "SELECT * FROM clickbox.participants WHERE cgmnumber = '%s'";
    public static final String SQLParticipantsCountByCgmnumber = "SELECT COUNT(*) FROM clickbox.participants WHERE cgmnumber = ?";
    /**
     * Parameters are email, zarizeni and pracoviste, then the cgmnumber that selects the row.
     */
    public static final String SQLParticipantsUpdate = "UPDATE clickbox.participants SET email = ?, zarizeni = ?, pracoviste = ? WHERE cgmnumber = ?";

    public static final String SQLDastaReportTypeByReference = "SELECT report_type FROM clickbox.dasta WHERE attachment_reference = ?";
    /**
     * Clears the eRepo id and repo on every attachment that points at the given file id, not on
     * one row only.
     */
    public static final String SQLAttachmentsErepoSetNull = "UPDATE clickbox.attachments SET attachment_erepo_file_id = null, attachment_erepo_file_repo = null WHERE attachment_erepo_file_id = ?";
    public static final String SQLAttachmentsGetFromDate = "SELECT * FROM clickbox.attachments WHERE attachment_date > '%s'";
    public static final String SQLAttachmentsGetByReference = "SELECT * FROM clickbox.attachments WHERE reference = '%s'";

    public static final String SQLCountInstitutions = "SELECT COUNT(*) FROM clickbox.institutions";
    public static final String SQLCountInbox = "SELECT COUNT(*) FROM clickbox.inbox";
    public static final String SQLCountOutbox = "SELECT COUNT(*) FROM clickbox.outbox";

    /**
     * The first %s sits directly before "order", so it must be empty or end with a space, e.g.
     * "where i.receiver = 'x' ". The second follows "desc" and must be empty or start with a
     * space, e.g. " limit 20". With both empty the text ends "r.email order by i.date desc". The
     * left joins yield one row per attachment, so a message with two attachments appears twice.
     */
    public static final String SQLStandaloneInbox = "select i.sender, i.receiver, i.reference, i.date, i.dasta, s.cgmnumber as sender_num, s.pracoviste as sender_txt, r.cgmnumber as receiver_num, r.pracoviste as receiver_txt, " +
            "a.attachment_name, a.attachment_date, d.sender_icp, d.receiver_icp, d.report_type, concat(d.patient_last_name, ' ', d.patient_first_name) as patient, d.patient_ssn, d.patient_date_of_birth, d.patient_sex " +
            "from clickbox.inbox i left join clickbox.attachments a on i.reference = a.reference left join clickbox.dasta d on d.attachment_reference = a.attachment_reference left join clickbox.participants s on " +
            "i.sender = s.email left join clickbox.participants r on i.receiver = r.email %sorder by i.date desc%s";

    /**
     * Follows the same placeholder rules as SQLStandaloneInbox, ordered by send_date. Participants
     * are joined by email on both sides to add their cgmnumber and pracoviste.
     */
    public static final String SQLStandaloneOutbox = "select o.sender, o.receiver, o.reference, o.send_date, o.delivery_date, o.dasta, o.metadata, o.metakey, o.status, s.cgmnumber as sender_num, " +
            "s.pracoviste as sender_txt, r.cgmnumber as receiver_num, r.pracoviste as receiver_txt, a.attachment_name, a.attachment_date, d.sender_icp, d.receiver_icp, d.report_type, concat(d.patient_last_name, ' ', d.patient_first_name) as patient, " +
            "d.patient_date_of_birth, d.patient_sex, d.patient_ssn from clickbox.outbox o left join clickbox.attachments a on o.reference = a.reference left join clickbox.dasta d on d.attachment_reference = a.attachment_reference " +
            "left join clickbox.participants s on o.sender = s.email left join clickbox.participants r on o.receiver = r.email %sorder by o.send_date desc%s";

    /**
     * Has the same two %s slots, over the outbox alone and ordered by id descending.
     */
    public static final String SQLStandaloneOutboxError = "select o.reference, o.send_date, o.metadata, o.metakey from clickbox.outbox o %sorder by o.id desc%s";

    /**
     * Uses the same joins as SQLStandaloneInbox with only the filter slot. Given the same filter,
     * it counts the rows the listing would return without a limit, including repeats per
     * attachment.
     */
    public static final String SQLStandaloneInboxCount = "select count(*) from clickbox.inbox i left join clickbox.attachments a on i.reference = a.reference left join " +
            "clickbox.dasta d on d.attachment_reference = a.attachment_reference left join clickbox.participants s on i.sender = s.email left join clickbox.participants r on i.receiver = r.email %s";

    /**
     * Counts the rows of SQLStandaloneOutbox for a given filter, using the same joins, so paging
     * totals line up with the listing.
     */
    public static final String SQLStandaloneOutboxCount = "select count(*) from clickbox.outbox o left join clickbox.attachments a on o.reference = a.reference left join " +
            "clickbox.dasta d on d.attachment_reference = a.attachment_reference left join clickbox.participants s on o.sender = s.email left join clickbox.participants r on o.receiver = r.email %s";

    /**
     * Counts the rows of SQLStandaloneOutboxError; it has no joins, so each outbox row counts
     * once.
     */
    public static final String SQLStandaloneOutboxErrorCount = "select count(*) from clickbox.outbox o %s";

}
