#!/usr/bin/env bash
# Control script of the local stand-in backend for the PowFolio app: a throwaway PostgreSQL cluster
# (127.0.0.1:5433) and Parse Server (127.0.0.1:1337/parse). Stops only what it started.
# Usage: ctl.sh start | seed | reset | stop | status
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
DATA="$HERE/.data"; PGDATA="$DATA/pg"; PIDFILE="$DATA/server.pid"; LOG="$DATA/server.log"
export POWFOLIO_DATA_DIR="$DATA" POWFOLIO_PID_FILE="$PIDFILE" POWFOLIO_DB_PASSWORD=powfolio-local-db
export PGPASSWORD="$POWFOLIO_DB_PASSWORD" PGHOST=127.0.0.1 PGPORT=5433 PGUSER=postgres
HEALTH=http://127.0.0.1:1337/parse/health

pgbin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
sql() { "$(pgbin)/psql" -qtAX -v ON_ERROR_STOP=1 -d "${DB:-postgres}" -c "$1"; }
pg_running() { [ -f "$PGDATA/PG_VERSION" ] && as_pg "$(pgbin)/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; }
server_pid() { [ -f "$PIDFILE" ] && grep -qs index.js "/proc/$(cat "$PIDFILE")/cmdline" && cat "$PIDFILE"; }
healthy() { node -e "fetch('$HEALTH').then(r=>process.exit(r.ok?0:1),()=>process.exit(1))"; }

start_pg() {
  if [ -z "$(pgbin)" ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
  fi
  local bin; bin="$(pgbin)"
  mkdir -p "$DATA"
  if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"; chmod 700 "$PGDATA"
    printf '%s\n' "$PGPASSWORD" > "$DATA/pw"
    [ "$(id -u)" = 0 ] && chown postgres "$PGDATA" "$DATA/pw"
    as_pg "$bin/initdb" -D "$PGDATA" -U postgres -E UTF8 --no-locale --auth=scram-sha-256 --pwfile="$DATA/pw" >/dev/null
    rm -f "$DATA/pw"
    printf "listen_addresses = '127.0.0.1'\nport = 5433\nunix_socket_directories = ''\n" | as_pg tee -a "$PGDATA/postgresql.conf" >/dev/null
  fi
  pg_running || as_pg "$bin/pg_ctl" -D "$PGDATA" -l "$PGDATA/postgres.log" -w start >/dev/null
  [ "$(sql "SELECT 1 FROM pg_database WHERE datname='powfolio'")" = 1 ] || { sql "CREATE DATABASE powfolio"; NEW_DB=1; }
}

start() {
  if [ ! -d "$HERE/node_modules" ]; then (cd "$HERE" && npm ci --no-audit --no-fund); fi
  start_pg
  if [ -z "$(server_pid)" ]; then
    rm -f "$PIDFILE"; (cd "$HERE" && exec setsid node index.js </dev/null >>"$LOG" 2>&1 &)  # node writes the pid file
  fi
  for _ in $(seq 1 60); do healthy && break; sleep 1; done
  healthy || { echo "backend did not come up; see $LOG" >&2; tail -n 30 "$LOG" >&2; return 1; }
  echo "backend up: $HEALTH (pid $(server_pid))"
  if [ -n "${NEW_DB:-}" ]; then seed; fi  # a database made just now is seeded once
}

seed() {
  healthy || { echo "backend not running: ctl.sh start first" >&2; return 1; }
  (cd "$HERE" && node seed/load.js)
  DB=powfolio sql "ANALYZE"
}

stop_server() {
  local pid; pid="$(server_pid || true)"
  if [ -n "$pid" ]; then
    kill "$pid"; for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  fi
  rm -f "$PIDFILE"
}

stop() {
  stop_server
  if pg_running; then as_pg "$(pgbin)/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null; fi
  echo "backend stopped"
}

reset() {
  stop_server
  start_pg
  sql "DROP DATABASE IF EXISTS powfolio WITH (FORCE)"
  rm -rf "$DATA/files" "$DATA/pages" "$LOG"
  start
}

status() {
  if pg_running; then echo "postgres: running ($PGDATA)"; else echo "postgres: stopped"; fi
  if [ -n "$(server_pid || true)" ]; then echo "server: pid $(cat "$PIDFILE")"; else echo "server: stopped"; fi
  if healthy; then echo "health: ok"; else echo "health: down"; fi
}

case "${1:-}" in
  start|seed|reset|stop|status) "$1" ;;
  *) echo "usage: $0 start|seed|reset|stop|status" >&2; exit 2 ;;
esac
