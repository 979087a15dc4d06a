-- Stand-in for the Kingbase server: adds to PostgreSQL the Kingbase names that KingbasePlatform's
-- SQL uses and PostgreSQL lacks. Loaded by kingbase.sh; it can be loaded again.

-- INSTR(string, search [, start]): 1-based position of search, 0 when absent.
CREATE OR REPLACE FUNCTION INSTR(string TEXT, search TEXT) RETURNS INTEGER
    LANGUAGE SQL IMMUTABLE AS $$ SELECT strpos(string, search) $$;

CREATE OR REPLACE FUNCTION INSTR(string TEXT, search TEXT, start INTEGER) RETURNS INTEGER
    LANGUAGE SQL IMMUTABLE AS $$
        SELECT CASE strpos(substr(string, start), search)
                   WHEN 0 THEN 0
                   ELSE strpos(substr(string, start), search) + start - 1
               END $$;

-- TO_DATE(date): the date itself.
CREATE OR REPLACE FUNCTION TO_DATE(value DATE) RETURNS DATE
    LANGUAGE SQL IMMUTABLE AS $$ SELECT value $$;

-- TRUNC(timestamp, format): the timestamp cut to its year ('YYYY'), month ('MM') or day ('DD').
CREATE OR REPLACE FUNCTION TRUNC(value TIMESTAMP, format TEXT) RETURNS TIMESTAMP
    LANGUAGE SQL IMMUTABLE AS $$
        SELECT date_trunc(CASE upper(format) WHEN 'YYYY' THEN 'year' WHEN 'MM' THEN 'month'
                                             WHEN 'DD' THEN 'day' END, value) $$;

-- SYS_TABLES: the catalog's tables, with PostgreSQL's own schemas under Kingbase's names.
CREATE OR REPLACE VIEW SYS_TABLES AS
    SELECT CASE schemaname WHEN 'pg_catalog' THEN 'SYS_CATALOG'
                           WHEN 'information_schema' THEN 'INFORMATION_SCHEMA'
                           ELSE schemaname END AS SCHEMANAME,
           tablename AS TABLENAME,
           tableowner AS TABLEOWNER
    FROM pg_tables;
