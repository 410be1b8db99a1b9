#!/bin/bash
# Starts the stand-in server (Server.java, standing in for the app's API and hosts) for `mvn test`:
#   bash stubs/server/start.sh [BUILD_DIR]   in the background, stopping once the caller (Maven) ends;
#                                            returns when ports 80 and 443 answer. A server already
#                                            answering there is left running and used.
#   bash stubs/server/start.sh --foreground  in the foreground, with no parent watch.
# Either way BUILD_DIR/server/truststore.p12 (default BUILD_DIR: target) gets the trust store of the
# server that answers, for the tests' JVM.
root=$(cd "$(dirname "$0")/../.." && pwd)
if [ "$1" = "--foreground" ]; then
    exec java "$root/stubs/server/Server.java" --root "$root" --parent 0
fi
up() { (exec 3<>/dev/tcp/127.0.0.1/80 && exec 4<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if ! up; then
    mkdir -p "$root/target/server"
    nohup java "$root/stubs/server/Server.java" --root "$root" --parent $PPID \
        </dev/null >"$root/target/server/server.log" 2>&1 &
    for i in $(seq 120); do up && break; sleep 0.5; done
    up || { echo "stand-in server did not start, see $root/target/server/server.log"; exit 1; }
fi
out=${1:-$root/target}/server
mkdir -p "$out"
# from the server that answers (it may run from another checkout), else this checkout's own
if (exec 3<>/dev/tcp/127.0.0.1/80 && printf 'GET /test/truststore HTTP/1.0\r\nHost: localhost\r\n\r\n' >&3 &&
    sed '1,/^\r$/d' <&3 | base64 -d >"$out/truststore.p12.new") 2>/dev/null; then
    mv "$out/truststore.p12.new" "$out/truststore.p12"
else
    rm -f "$out/truststore.p12.new"
    [ "$out" = "$root/target/server" ] || cp "$root/target/server/truststore.p12" "$out/"
fi
