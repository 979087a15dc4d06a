#!/bin/sh
# Stand-in for the Kingbase server: PostgreSQL from Debian's packages, with kingbase.sql adding the
# Kingbase names that KingbasePlatform's SQL uses. Installs PostgreSQL when missing, starts it, creates
# the role and database kingbase (password kingbase) and loads kingbase.sql. It can run again.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main " || pg_createcluster "$version" main
pg_lsclusters -h | grep -q "^$version main .* online" || pg_ctlcluster "$version" main start
admin() {
    (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtAc "$1")
}
[ "$(admin "SELECT 1 FROM pg_roles WHERE rolname = 'kingbase'")" = 1 ] ||
    admin "CREATE ROLE kingbase LOGIN PASSWORD 'kingbase'"
[ "$(admin "SELECT 1 FROM pg_database WHERE datname = 'kingbase'")" = 1 ] ||
    admin "CREATE DATABASE kingbase OWNER kingbase"
PGPASSWORD=kingbase psql -h localhost -U kingbase -d kingbase -v ON_ERROR_STOP=1 -q -f "$here/kingbase.sql"
