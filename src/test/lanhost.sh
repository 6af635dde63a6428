#!/bin/sh
# The Windows/Samba host that JcifsUtil resolves in the tests: Samba's nmbd as NetBIOS name FILESRV
# at 192.168.77.1, in the network namespace "lanhost", joined to this machine (192.168.77.2) by a
# veth pair, so no NetBIOS traffic leaves the machine. Run as root; "stop" ends it.
set -e
NS=lanhost
DIR=/tmp/basex-lanhost

if [ "$1" = stop ]; then
	[ -f "$DIR/nmbd.pid" ] && kill "$(cat "$DIR/nmbd.pid")" 2>/dev/null || true
	ip netns del $NS 2>/dev/null || true
	exit 0
fi

if ! command -v nmbd >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y samba
fi

if ! ip netns list | grep -qw $NS; then
	ip netns add $NS
	ip link add veth-lan0 type veth peer name veth-lan1
	ip link set veth-lan1 netns $NS
	ip netns exec $NS ip link set lo up
	ip netns exec $NS ip addr add 192.168.77.1/24 brd 192.168.77.255 dev veth-lan1
	ip netns exec $NS ip link set veth-lan1 up
	ip addr add 192.168.77.2/24 brd 192.168.77.255 dev veth-lan0
	ip link set veth-lan0 up
fi

if ! { [ -f "$DIR/nmbd.pid" ] && kill -0 "$(cat "$DIR/nmbd.pid")" 2>/dev/null; }; then
	mkdir -p "$DIR/private"
	cat > "$DIR/smb.conf" <<EOF
[global]
	netbios name = FILESRV
	workgroup = LANTEST
	interfaces = veth-lan1
	bind interfaces only = yes
	lock directory = $DIR
	state directory = $DIR
	cache directory = $DIR
	pid directory = $DIR
	private dir = $DIR/private
	log file = $DIR/nmbd.log
EOF
	ip netns exec $NS nmbd -D -s "$DIR/smb.conf"
fi

i=0
until nmblookup -B 192.168.77.255 FILESRV 2>/dev/null | grep -q '^192\.168\.77\.1 '; do
	i=$((i + 1))
	if [ $i -ge 30 ]; then
		echo "lanhost: FILESRV does not answer; see $DIR/nmbd.log" >&2
		exit 1
	fi
	sleep 1
done
echo "lanhost: FILESRV is up at 192.168.77.1"
