-- Stand-in for the pgmq extension, written from this project's callers: each queue is a table
-- pgmq.q_<queue> whose rows are its messages; a message is hidden from reads until its vt passes.
\echo Use "CREATE EXTENSION pgmq" to load this file. \quit

-- The schema belongs to the extension, so dropping the extension drops the queue tables too.
CREATE SCHEMA pgmq;

CREATE TABLE pgmq.meta (
	queue_name text PRIMARY KEY,
	created_at timestamptz NOT NULL DEFAULT now()
);

CREATE FUNCTION pgmq.create(queue_name text) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	EXECUTE format('CREATE TABLE IF NOT EXISTS pgmq.%I (
		msg_id bigserial PRIMARY KEY,
		vt timestamptz NOT NULL DEFAULT now(),
		message jsonb)', 'q_' || queue_name);
	INSERT INTO pgmq.meta VALUES ($1) ON CONFLICT DO NOTHING;
END $$;

-- Sends a NOTIFY on channel pgmq.<table>.INSERT, so queue jobs notifies on pgmq.q_jobs.INSERT.
CREATE FUNCTION pgmq.notify_insert() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
	PERFORM pg_notify('pgmq.' || TG_TABLE_NAME || '.' || TG_OP, '');
	RETURN NULL;
END $$;

CREATE FUNCTION pgmq.enable_notify_insert(queue_name text) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	EXECUTE format('CREATE OR REPLACE TRIGGER notify_insert AFTER INSERT ON pgmq.%I
		FOR EACH ROW EXECUTE FUNCTION pgmq.notify_insert()', 'q_' || queue_name);
END $$;

CREATE FUNCTION pgmq.send(queue_name text, msg jsonb) RETURNS bigint LANGUAGE plpgsql AS $$
DECLARE
	id bigint;
BEGIN
	EXECUTE format('INSERT INTO pgmq.%I (message) VALUES ($1) RETURNING msg_id', 'q_' || queue_name)
		INTO id USING msg;
	RETURN id;
END $$;

-- Takes up to qty visible messages, oldest first, and hides them for vt seconds. SKIP LOCKED keeps
-- two readers at once from taking the same message.
CREATE FUNCTION pgmq.read(queue_name text, vt integer, qty integer)
RETURNS TABLE (msg_id bigint, message jsonb) LANGUAGE plpgsql AS $$
BEGIN
	RETURN QUERY EXECUTE format('WITH taken AS (
			SELECT msg_id FROM pgmq.%1$I WHERE vt <= clock_timestamp()
			ORDER BY msg_id LIMIT $2 FOR UPDATE SKIP LOCKED),
		hidden AS (
			UPDATE pgmq.%1$I q SET vt = clock_timestamp() + make_interval(secs => $1)
			FROM taken WHERE q.msg_id = taken.msg_id RETURNING q.msg_id, q.message)
		SELECT msg_id, message FROM hidden ORDER BY msg_id', 'q_' || queue_name)
		USING vt, qty;
END $$;

CREATE FUNCTION pgmq.delete(queue_name text, msg_id bigint) RETURNS boolean LANGUAGE plpgsql AS $$
DECLARE
	deleted boolean;
BEGIN
	EXECUTE format('DELETE FROM pgmq.%I WHERE msg_id = $1 RETURNING true', 'q_' || queue_name)
		INTO deleted USING msg_id;
	RETURN coalesce(deleted, false);
END $$;

CREATE FUNCTION pgmq.set_vt(queue_name text, msg_id bigint, vt integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	EXECUTE format('UPDATE pgmq.%I SET vt = clock_timestamp() + make_interval(secs => $2)
		WHERE msg_id = $1', 'q_' || queue_name) USING msg_id, vt;
END $$;
