#!/usr/bin/env bash
# Runs the service on this machine against the stand-ins in stubs/: a fresh scratch/ folder gets
# copies of the sample data and a config file, then the client service stand-in and the jar start.
# PORT (8089) sets the stand-in's port; API_KEY sets the key written to the config (the stand-in
# takes only local-key).
set -eu
cd "$(dirname "$0")/.."
port=${PORT:-8089}
mvn -B -q package -DskipTests
rm -rf scratch && mkdir scratch
cp stubs/group.json stubs/servers.json stubs/ntp.conf scratch/
touch scratch/peerstats
cat > scratch/config.json <<JSON
{
  "apiKey": "${API_KEY:-local-key}",
  "apiUrl": "http://127.0.0.1:$port",
  "ntpConfigFilePath": "$PWD/scratch/ntp.conf",
  "ntpPeerStatisticsFilePath": "$PWD/scratch/peerstats"
}
JSON
java stubs/ClientService.java "$port" local-key scratch/group.json scratch/servers.json scratch/uploads.json &
trap 'kill $!' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
PATH="$PWD/stubs:$PATH" java -jar target/smon-private-server-app-*.jar \
    --dorrivio.config.linux=scratch/config.json \
    --dorrivio.scripts.restart-ntp-daemon.linux=scratch/restart-ntp-daemon.sh \
    --dorrivio.ntp-servers.servers-update-scheduler-fixed-delay-seconds=10 \
    --dorrivio.peerstats.buffer.max-duration=2s
