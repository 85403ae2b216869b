#!/usr/bin/env bash
# Installs the pgmq stand-in into the local PostgreSQL and creates it in database test.
set -euo pipefail
here=$(dirname "$(readlink -f "$0")")
share=$(pg_config --sharedir 2>/dev/null || echo "/usr/share/postgresql/$(ls /etc/postgresql | sort -n | tail -n 1)")
install -m 644 "$here/pgmq.control" "$here/pgmq--1.0.sql" "$share/extension/"
psql -v ON_ERROR_STOP=1 -q -U postgres -d test -c 'CREATE EXTENSION IF NOT EXISTS pgmq'
