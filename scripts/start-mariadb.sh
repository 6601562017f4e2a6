#!/usr/bin/env bash
# Starts MariaDB on 127.0.0.1:3306 for the licence server, as the settings file names it:
# installs Debian's mariadb-server when missing, starts it without systemd when nothing answers,
# creates database and user, loads the schema and the notification templates once, and the
# supports of the lists that the two support mains name (db/support-lists.sql) when missing.
set -euo pipefail
cd "$(dirname "$0")/.."
DATADIR=${ULC_MARIADB_DIR:-/var/tmp/ulclicense-mariadb}
SOCKET=$DATADIR/mysqld.sock
SETTINGS=002_base/src/main/resources/ulc-license-base-config.properties
setting() { grep "^$1=" "$SETTINGS" | cut -d= -f2-; }
DB_USER=$(setting db-user)
DB_PASSWORD=$(setting db-password)
DB_NAME=$(setting db-url | sed 's|.*/\([^/?]*\).*|\1|')

if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin --protocol=tcp -h 127.0.0.1 -P 3306 -u root ping >/dev/null 2>&1 \
    && ! mariadb-admin --socket="$SOCKET" -u root ping >/dev/null 2>&1; then
    if [ ! -d "$DATADIR/mysql" ]; then
        mkdir -p "$DATADIR"
        mariadb-install-db --user=root --datadir="$DATADIR" >/dev/null
    fi
    nohup mariadbd --user=root --datadir="$DATADIR" --socket="$SOCKET" --port=3306 \
        --bind-address=127.0.0.1 >"$DATADIR/mariadbd.log" 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --socket="$SOCKET" -u root ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
client() { if [ -S "$SOCKET" ]; then mariadb --socket="$SOCKET" -u root "$@"; else mariadb -u root "$@"; fi; }
client <<SQL
CREATE DATABASE IF NOT EXISTS $DB_NAME CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL ON $DB_NAME.* TO '$DB_USER'@'127.0.0.1';
GRANT ALL ON $DB_NAME.* TO '$DB_USER'@'localhost';
SQL
if [ -z "$(client -N -e "SHOW TABLES LIKE 'product'" "$DB_NAME")" ]; then
    client "$DB_NAME" < 002_base/src/main/resources/db/schema.sql
    client "$DB_NAME" < 002_base/src/main/resources/db/notification-templates.sql
fi
client "$DB_NAME" < 002_base/src/main/resources/db/support-lists.sql
echo "MariaDB answers on 127.0.0.1:3306, database $DB_NAME"
