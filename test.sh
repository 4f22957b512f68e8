#!/usr/bin/env bash
# Builds every module and runs every test. First makes sure the services the tests use answer on
# this machine, installing and starting them when they do not:
#   MariaDB on 127.0.0.1:3306 (root, empty password), ClickHouse HTTP on 127.0.0.1:8123.
set -euo pipefail
cd "$(dirname "$0")"

updated=
apt_install() {
  if [ -z "$updated" ]; then apt-get update -qq; updated=1; fi
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@" >/dev/null
}

if ! mysqladmin -uroot -h127.0.0.1 ping >/dev/null 2>&1; then
  command -v mariadbd >/dev/null || [ -x /usr/sbin/mariadbd ] || apt_install mariadb-server
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for i in $(seq 60); do mysqladmin -uroot -h127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
fi

if ! curl -sf http://127.0.0.1:8123/ping >/dev/null; then
  [ -x /usr/sbin/clickhouse-server ] || apt_install clickhouse-server
  pkill -9 -f /usr/sbin/clickhouse-server || true   # one that does not answer is restarted
  start-stop-daemon --start --oknodo --background --chuid clickhouse \
    --exec /usr/sbin/clickhouse-server -- --config=/etc/clickhouse-server/config.xml
  for i in $(seq 60); do curl -sf http://127.0.0.1:8123/ping >/dev/null && break; sleep 1; done
fi

mvn -B verify
