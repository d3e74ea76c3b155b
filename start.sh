#!/usr/bin/env bash
# Starts one server of the sample network in the foreground with its console: bash start.sh lobby|game
# Needs `mvn package` first and Redis on 127.0.0.1:6379. Its folder is run/<name>, or $WCST_RUN/<name>.
set -e
cd "$(dirname "$0")"
root=$PWD
case $1 in
    lobby) port=19132 ;;
    game) port=19133 ;;
    *) echo "usage: $0 lobby|game" >&2; exit 2 ;;
esac
dir=${WCST_RUN:-$root/run}/$1
mkdir -p "$dir/plugins"
cp target/WC-ServerTeleport.jar "$dir/plugins/"
cd "$dir"
[ -f nukkit.yml ] || printf 'settings:\n  language: eng\n' > nukkit.yml
[ -f server.properties ] || printf 'server-ip=127.0.0.1\nserver-port=%s\nxbox-auth=off\ngamemode=1\n' $port > server.properties
# settings of the WcpeLib stand-in: this server, Redis and the network
cat > wcpelib.yml <<YML
server-name: $1
redis: {host: 127.0.0.1, port: 6379}
servers:
  lobby: {host: 127.0.0.1, port: 19132}
  game: {host: 127.0.0.1, port: 19133}
YML
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$root/target/nukkit/*" cn.nukkit.Nukkit
