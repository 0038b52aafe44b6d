#!/usr/bin/env bash
# Installs Samba's AD DC from Debian if it is missing, provisions the test domain EXAMPLE.COM
# on 127.0.0.1 (service account HOST1$, user alice in group Sales) and starts it.
# Run again, it reuses the provisioned domain and a running server. Nothing listens off loopback.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
dir=${RALROTO_DC_DIR:-/var/tmp/ralroto-dc}
conf=$dir/etc/smb.conf
hostpass=$(sed -n 's/^service.password=//p' "$top/example/test-domain.properties")
alicepass=Alice-Pass-2026

if ! command -v samba >/dev/null || ! command -v ntlm_auth >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends \
        samba-ad-dc samba-ad-provision samba winbind
fi

if [ ! -f "$conf" ]; then
    rm -rf "$dir"
    samba-tool domain provision --realm=EXAMPLE.COM --domain=EXAMPLE --server-role=dc \
        --dns-backend=SAMBA_INTERNAL --adminpass='Admin-Pass-2026' --targetdir="$dir" \
        --host-name=dc1 --host-ip=127.0.0.1 --option="interfaces=lo" \
        --option="bind interfaces only=yes" >"$dir.log" 2>&1 || { cat "$dir.log"; exit 1; }
    sed -i '/dns forwarder/d' "$conf"
    sed -i '/^\[global\]/a\
	server min protocol = NT1\
	ntlm auth = yes\
	server require schannel:HOST1$ = no\
	server schannel require seal:HOST1$ = no' "$conf"
    samba-tool computer create HOST1 -s "$conf"
    samba-tool user setpassword 'HOST1$' --newpassword="$hostpass" -s "$conf"
    samba-tool user create alice "$alicepass" -s "$conf"
    samba-tool group add Sales -s "$conf"
    samba-tool group addmembers Sales alice -s "$conf"
fi

if ! pgrep -x samba >/dev/null; then
    samba -s "$conf"
fi
for i in $(seq 1 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/445 && exec 3<>/dev/tcp/127.0.0.1/389 && exec 3<>/dev/tcp/127.0.0.1/53) 2>/dev/null; then
        sleep 2
        echo "test domain controller up: $conf"
        exit 0
    fi
    sleep 1
done
echo "test domain controller did not start" >&2
exit 1
