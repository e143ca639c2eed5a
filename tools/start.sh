#!/bin/sh
# The README's start command: the stand-ins start in the test namespaces, MainActivity runs in its host
# (Robolectric, src/test/kotlin/com/dalvovo/innoadb/StartApp.kt) and prints its first screen's texts
# (screenshot: target/start.png), then everything stops.
set -e
cd "$(dirname "$0")/.."
[ -n "${INNO_NETNS_PHONE:-}" ] || exec tools/netns.sh run inno-start "$0"
ip netns exec "$INNO_NETNS_PHONE" python3 stubs/shop/shop_server.py --port 8480 >/dev/null &
ip netns exec "$INNO_NETNS_HU" python3 stubs/headunit/headunit.py --bind :: >/dev/null &
INNO_SHOP_URL=http://127.0.0.1:8480 mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
