#!/usr/bin/env bash
# Part of the project's backend stand-in: starts or stops stubs/server/Server.java in the background.
#   run.sh start [dir]   makes the certificate (tls.sh) in dir if missing, starts the server (log dir/server.log,
#                        pid dir/server.pid) and waits until it answers on loopback
#   run.sh stop [dir]    stops the server started with the same dir
# dir defaults to <repo>/target/server.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=$(mkdir -p "${2:-$HERE/../../target/server}" && cd "${2:-$HERE/../../target/server}" && pwd)
PID="$DIR/server.pid"
alive() { [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; }
case "${1:-}" in
start)
  if alive; then echo "server already running (pid $(cat "$PID"))"; exit 0; fi
  bash "$HERE/tls.sh" "$DIR" > "$DIR/tls.log" 2>&1 || { cat "$DIR/tls.log"; exit 1; }
  nohup java -Dfile.encoding=UTF-8 "$HERE/Server.java" "$HERE/data.json" "$DIR/server.p12" changeit > "$DIR/server.log" 2>&1 &
  echo $! > "$PID"
  for _ in $(seq 1 600); do
    if grep -q '^ready$' "$DIR/server.log" 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
      echo "server started (pid $(cat "$PID"), log $DIR/server.log, truststore $DIR/truststore.p12)"; exit 0
    fi
    alive || { echo "server failed to start:"; tail -n 20 "$DIR/server.log"; rm -f "$PID"; exit 1; }
    sleep 0.1
  done
  echo "server did not answer within 60 s"; tail -n 20 "$DIR/server.log"; exit 1 ;;
stop)
  if alive; then kill "$(cat "$PID")"; for _ in $(seq 1 50); do alive || break; sleep 0.1; done; echo "server stopped"; fi
  rm -f "$PID" ;;
*) echo "usage: $0 start|stop [dir]"; exit 2 ;;
esac
