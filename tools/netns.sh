#!/usr/bin/env bash
# Network-namespace harness for the head-unit tests (needs root).
#
# NAME-phone has lo + wlan0 (192.168.43.2/24 and its fe80:: address), NAME-hu has lo + eth0
# (192.168.43.1/24); wlan0 and eth0 are the two ends of one veth pair. Nothing here touches the
# machine's own network: the app's head-unit finder probes neighbours and scans the local /24,
# so it may only run inside NAME-phone.
#
#   tools/netns.sh up NAME          create both namespaces (waits until fe80:: is usable)
#   tools/netns.sh down NAME        delete both namespaces and end what still runs in them
#   tools/netns.sh run NAME CMD...  up, run CMD here (not in a namespace) with INNO_NETNS_PHONE and
#                                   INNO_NETNS_HU exported, then down (also on failure or Ctrl-C);
#                                   exits with CMD's status
#   tools/netns.sh java ARGS...     java inside $INNO_NETNS_PHONE (for surefire's <jvm>)
set -euo pipefail

usage() {
    sed -n '9,14p' "$0" >&2
    exit 2
}

ns_down() {
    local ns
    for ns in "$1-phone" "$1-hu"; do
        if ip netns list | grep -qx "$ns\( .*\)\?"; then
            # Processes left in a namespace this harness made (e.g. the head-unit stand-in).
            ip netns pids "$ns" | xargs -r kill 2>/dev/null || true
            ip netns del "$ns"
        fi
    done
}

link_local_ready() {  # NS DEV: an fe80:: address that is no longer tentative
    local out
    out=$(ip -n "$1" -6 addr show dev "$2" scope link)
    grep -q 'inet6 fe80:' <<<"$out" && ! grep -q tentative <<<"$out"
}

ns_up() {
    local phone="$1-phone" hu="$1-hu" ns i
    ns_down "$1"
    ip netns add "$phone"
    ip netns add "$hu"
    ip link add wlan0 netns "$phone" type veth peer name eth0 netns "$hu"
    # No duplicate address detection: the fe80:: addresses are usable as soon as the link is up.
    ip netns exec "$phone" sysctl -qw net.ipv6.conf.all.accept_dad=0 net.ipv6.conf.wlan0.accept_dad=0
    ip netns exec "$hu" sysctl -qw net.ipv6.conf.all.accept_dad=0 net.ipv6.conf.eth0.accept_dad=0
    ip -n "$phone" addr add 192.168.43.2/24 dev wlan0
    ip -n "$hu" addr add 192.168.43.1/24 dev eth0
    for ns in "$phone" "$hu"; do
        ip -n "$ns" link set lo up
    done
    ip -n "$phone" link set wlan0 up
    ip -n "$hu" link set eth0 up
    for i in $(seq 100); do
        if link_local_ready "$phone" wlan0 && link_local_ready "$hu" eth0; then
            return 0
        fi
        sleep 0.1
    done
    echo "netns.sh: fe80:: addresses in $phone/$hu did not become ready" >&2
    return 1
}

[ $# -ge 1 ] || usage
action=$1
shift
case "$action" in
    up|down)
        [ $# -eq 1 ] || usage
        "ns_$action" "$1"
        ;;
    run)
        [ $# -ge 2 ] || usage
        name=$1
        shift
        trap 'ns_down "$name"' EXIT
        trap 'exit 130' INT
        trap 'exit 143' TERM
        ns_up "$name"
        export INNO_NETNS_PHONE="$name-phone" INNO_NETNS_HU="$name-hu"
        status=0
        "$@" || status=$?
        exit "$status"
        ;;
    java)
        : "${INNO_NETNS_PHONE:?is not set (start the build with: tools/netns.sh run NAME CMD...)}"
        if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ]; then
            java="$JAVA_HOME/bin/java"
        else
            java=$(command -v java) || { echo "netns.sh: java not found" >&2; exit 127; }
        fi
        exec ip netns exec "$INNO_NETNS_PHONE" "$java" "$@"
        ;;
    *)
        usage
        ;;
esac
