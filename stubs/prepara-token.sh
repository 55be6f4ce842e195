#!/usr/bin/env bash
# Stand-in for the user's ICP-Brasil token (see the README): prepares the SoftHSM2 token, labelled
# "assinador", and writes to it a key and a made-up person certificate for NOME and CPF, valid
# for DIAS days from now (365 when not given; a negative number gives an expired one).
#   bash stubs/prepara-token.sh NOME CPF PIN [DIAS]        (after mvn package)
# SoftHSM2 finds its tokens through SOFTHSM2_CONF; when it is not set, target/softhsm/softhsm2.conf
# is used. The signing service must run with the same SOFTHSM2_CONF.
set -euo pipefail
raiz=$(cd "$(dirname "$0")/.." && pwd)
export SOFTHSM2_CONF="${SOFTHSM2_CONF:-$raiz/target/softhsm/softhsm2.conf}"
if [ ! -f "$SOFTHSM2_CONF" ]; then
  pasta=$(dirname "$SOFTHSM2_CONF")
  mkdir -p "$pasta/tokens"
  printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$pasta" > "$SOFTHSM2_CONF"
fi
if ! softhsm2-util --show-slots | grep -q 'Label: *assinador *$'; then
  softhsm2-util --init-token --free --label assinador --pin "$3" --so-pin "$3" > /dev/null
fi
java -cp "$raiz/target/test-classes:$raiz/target/lib/*" token.PreparaToken "$@"
