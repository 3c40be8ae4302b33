CREATE SCHEMA IF NOT EXISTS clickbox;

CREATE TABLE IF NOT EXISTS clickbox.institutions (
    vxinstitutionuid text, institutionkey text, email text, cgmnumber text, sapid text, test boolean, active boolean,
    life_registered boolean, life_registration_date timestamp, life_activated boolean, life_activation_date timestamp,
    clickbox_activation_link text, clickbox_activation_link_date timestamp, clickbox_activated boolean,
    clickbox_activation_date timestamp, superpin_created boolean, registration_metadata text, registration_protocol text
);

CREATE TABLE IF NOT EXISTS clickbox.inbox (
    sender text, sender_cgmnumber text, receiver text, reference text, date timestamp, read_date timestamp,
    read_ais_date timestamp, delivery_ais_date timestamp, dasta text
);

CREATE TABLE IF NOT EXISTS clickbox.outbox (
    id serial PRIMARY KEY, sender text, receiver text, receiver_cgmnumber text, reference text, status text,
    send_date timestamp, delivery_date timestamp, dasta text, metakey text, metadata text
);

CREATE TABLE IF NOT EXISTS clickbox.outboxinfo (
    id serial PRIMARY KEY, reference text, status text, status_date timestamp
);

CREATE TABLE IF NOT EXISTS clickbox.queue (
    id serial PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS clickbox.attachments (
    id serial PRIMARY KEY, reference text, attachment_reference text, attachment_name text, attachment_date timestamp,
    attachment_erepo_file_id text, attachment_erepo_file_repo text
);

CREATE TABLE IF NOT EXISTS clickbox.dasta (
    attachment_reference text, report_type text, sender_icp text, receiver_icp text, patient_first_name text,
    patient_last_name text, patient_ssn text, patient_date_of_birth date, patient_sex text
);

CREATE TABLE IF NOT EXISTS clickbox.participants (
    cgmnumber text, email text, test boolean, zarizeni text, pracoviste text
);

CREATE TABLE IF NOT EXISTS clickbox.contracts (
    guid text, sapid text, test boolean, snapshot text, delivered text
);

CREATE TABLE IF NOT EXISTS clickbox.contracts_attachments (
    guid text, sapid text, ico text, erepo_file_id text, erepo_file_repo text, date timestamp
);
