#!/usr/bin/env bash
# Runs the example: builds, starts the cloud stand-in on port 8089 with stubs/cloud.json, runs the
# action once through the host runner with the shipped settings and stubs/host.json, and stops the
# stand-in. The action's own log goes to target/example.log. "stubs/example.sh oauth" runs it with
# OAuth: the shipped settings less their auth_token, as the host home target/oauth.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" stubs.CloudServer 8089 stubs/cloud.json &
cloud=$!
trap "kill $cloud" EXIT
# Waits for the stand-in, and stops if it has died (say, on a port already taken).
until (echo > /dev/tcp/127.0.0.1/8089) 2>/dev/null; do kill -0 $cloud; sleep 0.2; done
home=.
if [ "$1" = oauth ]; then
	home=target/oauth
	mkdir -p $home/server/default/conf
	grep -v '<auth_token>' server/default/conf/SDPOD.xml > $home/server/default/conf/SDPOD.xml
fi
java -Dserver.home=$home -cp "$CP" stubs.Runner 2>target/example.log || { cat target/example.log; exit 1; }
