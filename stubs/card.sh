#!/usr/bin/env bash
# Stand-in for a smart card in a PC/SC smart card reader (a device), for trying and testing the
# program on this machine, which has no reader and no card.
#
# Makes a fresh SoftHSM2 token ("Test card", user PIN 1234, SO PIN 5678) holding two signing
# keys, each with a self-signed certificate under the same CKA_ID:
#   ID 01, label rsa: RSA 2048,      CN=Card RSA
#   ID 02, label ec:  EC P-256,      CN=Card EC
# links libcryptoki.so (a name the program looks for) to SoftHSM2's PKCS#11 module, "inserts"
# the card into the stand-in reader (stub.PcscProvider) by creating the card file, and starts the
# program with the stand-in reader as the default PC/SC TerminalFactory.
#
# Usage (from anywhere; paths are taken from the repository root):
#   stubs/card.sh [--dir DIR] [ID]      set up the card, then start the program for signa:ID
#                                       (ID defaults to card-demo)
#   stubs/card.sh --setup-only [--dir DIR]
#                                       set up the card only; print its settings as KEY=value
#                                       lines on standard output (messages go to standard error)
# DIR defaults to $CARD_DIR or else target/card. The settings are also written, shell-quoted,
# to DIR/card.env for `source`. PORT (default 8443) is the signing service stand-in's port.
# Needs: softhsm2, opensc (pkcs11-tool), openssl; for the program, `mvn -B verify` first.
#
# While the program runs: `rm CARD_FILE` removes the card, `touch CARD_FILE` inserts it;
# `touch UNPLUGGED_FILE` unplugs the reader, `rm UNPLUGGED_FILE` plugs it in again.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
cd "$ROOT"

MODULE=/usr/lib/softhsm/libsofthsm2.so
LABEL="Test card"
USER_PIN=1234
SO_PIN=5678

SETUP_ONLY=false
DIR="${CARD_DIR:-target/card}"
while [ $# -gt 0 ]; do
  case "$1" in
    --setup-only) SETUP_ONLY=true; shift ;;
    --dir) DIR="$2"; shift 2 ;;
    --dir=*) DIR="${1#--dir=}"; shift ;;
    -h|--help) sed -n '2,/^set -euo/{/^set -euo/d;s/^# \{0,1\}//;p}' "$0"; exit 0 ;;
    --) shift; break ;;
    -*) echo "card.sh: unknown option $1 (try --help)" >&2; exit 2 ;;
    *) break ;;
  esac
done
ID="${1:-card-demo}"

say() { echo "card.sh: $*" >&2; }
die() { say "$*"; exit 1; }

for tool in softhsm2-util pkcs11-tool openssl; do
  command -v "$tool" >/dev/null || die "$tool not found (apt-get install softhsm2 opensc openssl)"
done
[ -f "$MODULE" ] || die "$MODULE not found (apt-get install softhsm2)"

mkdir -p "$DIR"
DIR="$(cd "$DIR" && pwd)"
TOKENS="$DIR/tokens"
LIBDIR="$DIR/lib"
CARD_FILE="$DIR/inserted"
UNPLUGGED_FILE="$DIR/unplugged"

# (a) A fresh token in its own token directory; SoftHSM2 finds it through SOFTHSM2_CONF, which
# the PKCS#11 module reads from the environment in C_Initialize.
rm -rf "$TOKENS" "$LIBDIR"
rm -f "$CARD_FILE" "$UNPLUGGED_FILE" "$DIR"/*.pem "$DIR"/*.der "$DIR"/*.cnf "$DIR/card.env"
mkdir -p "$TOKENS" "$LIBDIR"
cat > "$DIR/softhsm2.conf" <<EOF
directories.tokendir = $TOKENS
objectstore.backend = file
log.level = ERROR
slots.removable = false
EOF
export SOFTHSM2_CONF="$DIR/softhsm2.conf"

softhsm2-util --init-token --free --label "$LABEL" --pin "$USER_PIN" --so-pin "$SO_PIN" >&2

# End-entity signing certificates: CA:FALSE matters, the program skips CA certificates.
cat > "$DIR/cert.cnf" <<'EOF'
[req]
distinguished_name = dn
prompt = no
x509_extensions = signing
[dn]
[signing]
basicConstraints = critical, CA:FALSE
keyUsage = critical, digitalSignature, nonRepudiation
subjectKeyIdentifier = hash
EOF

make_key() { # ID LABEL CN GENPKEY-ARGS...
  local id="$1" label="$2" cn="$3"; shift 3
  openssl genpkey "$@" -out "$DIR/$label.key.pem" 2>/dev/null
  openssl req -new -x509 -config "$DIR/cert.cnf" -key "$DIR/$label.key.pem" -subj "/CN=$cn" \
    -days 3650 -sha256 -set_serial "0x$(openssl rand -hex 8)" -out "$DIR/$label.crt.pem"
  openssl x509 -in "$DIR/$label.crt.pem" -outform DER -out "$DIR/$label.crt.der"
  # softhsm2-util imports the private key (and its public key) from PKCS#8 PEM.
  softhsm2-util --import "$DIR/$label.key.pem" --id "$id" --label "$label" \
    --token "$LABEL" --pin "$USER_PIN" >&2
  pkcs11-tool --module "$MODULE" --token-label "$LABEL" --login --pin "$USER_PIN" \
    --write-object "$DIR/$label.crt.der" --type cert --id "$id" --label "$label" >/dev/null
  say "key and certificate $label (CN=$cn) under ID $id"
}
make_key 01 rsa "Card RSA" -algorithm RSA -pkeyopt rsa_keygen_bits:2048
make_key 02 ec "Card EC" -algorithm EC -pkeyopt ec_paramgen_curve:P-256

# (b) The program looks for libcryptoki.so in the directories of java.library.path.
ln -sf "$MODULE" "$LIBDIR/libcryptoki.so"

# (c) The slot description of the token's slot ("SoftHSM slot ID 0x..."). The stand-in reader is
# named after it, since the program matches a slot when the reader name starts with it.
READER="$(softhsm2-util --show-slots | awk -v label="$LABEL" '
  function trim(s) { sub(/^[ \t]+/, "", s); sub(/[ \t]+$/, "", s); return s }
  /^Slot /                 { desc = "" }
  /^[ \t]+Description:/    { d = $0; sub(/^[ \t]+Description:/, "", d); desc = trim(d) }
  /^[ \t]+Label:/          { l = $0; sub(/^[ \t]+Label:/, "", l); if (trim(l) == label && found == "") found = desc }
  END                      { print found }')"
[ -n "$READER" ] || die "no slot with token \"$LABEL\" found"

# (d) Insert the card.
touch "$CARD_FILE"

settings() {
  printf '%s=%s\n' \
    SOFTHSM2_CONF "$SOFTHSM2_CONF" \
    PKCS11_MODULE "$MODULE" \
    PKCS11_LIBRARY_DIR "$LIBDIR" \
    TOKEN_LABEL "$LABEL" \
    USER_PIN "$USER_PIN" \
    SO_PIN "$SO_PIN" \
    STUB_PCSC_READER "$READER" \
    STUB_PCSC_CARD "$CARD_FILE" \
    STUB_PCSC_UNPLUGGED "$UNPLUGGED_FILE" \
    RSA_KEY_ID 01 \
    RSA_CERT "$DIR/rsa.crt.pem" \
    EC_KEY_ID 02 \
    EC_CERT "$DIR/ec.crt.pem"
}
settings | while IFS='=' read -r k v; do printf '%s=%q\n' "$k" "$v"; done > "$DIR/card.env"

JAVA_ARGS=(
  --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED
  --add-exports java.desktop/sun.awt.X11=ALL-UNNAMED
  -Djava.security.properties=stubs/pcsc.security
  "-Djava.library.path=$LIBDIR"
  "-Dstub.pcsc.reader=$READER"
  "-Dstub.pcsc.card=$CARD_FILE"
  "-Dstub.pcsc.unplugged=$UNPLUGGED_FILE"
  "-Dsigna.service=127.0.0.1:${PORT:-8443}"
  -Dsigna.trust=target/signing-service.crt
  -cp target/security.jar:target/test-classes
  lt.meltelix.signa.browser.SscdSignerApp "signa:$ID"
)

if $SETUP_ONLY; then
  say "token \"$LABEL\" ready in slot \"$READER\"; settings also in $DIR/card.env"
  settings
  exit 0
fi

[ -f target/security.jar ] && [ -f target/test-classes/stub/PcscProvider.class ] \
  || die "target/security.jar or target/test-classes missing: run mvn -B verify first"

say "card \"$LABEL\" (PIN $USER_PIN) in reader \"$READER\""
say "card file: $CARD_FILE"
say "  remove the card: rm $CARD_FILE"
say "  insert the card: touch $CARD_FILE"
say "  unplug the reader: touch $UNPLUGGED_FILE (rm to plug it in)"
say "SOFTHSM2_CONF=$SOFTHSM2_CONF"
say "starting: java$(printf ' %q' "${JAVA_ARGS[@]}")"
exec java "${JAVA_ARGS[@]}"
