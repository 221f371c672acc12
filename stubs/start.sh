#!/bin/bash
# Starts the real applet in IcedTea-Web (javaws) on this machine, with the stand-ins of stubs/: the web application's
# server (server/StubServer.java), the SoftHSM2 token in place of the smart card (make-token.sh, PIN 12345678) and the
# page's browser (browser.sh, which logs what it is handed). Everything it makes goes under target/start; the applet's
# own folder is ~/.3diSignatureWeb, as for the command line. Ctrl-C ends it.
# Usage: stubs/start.sh [port]
set -e
cd "$(dirname "$0")/.."
port=${1:-8080}
base=http://127.0.0.1:$port/
run=$PWD/target/start
jar=target/signature-1.0-all.jar
[ -f $jar ] || mvn -q -B package -DskipTests
mkdir -p $run/served/applet $run/locks
bash stubs/make-token.sh $run/token
export SOFTHSM2_CONF=$run/token/softhsm2.conf

# The folder that the server hands out: the settings and the PKCS#11 module for the download service, the page's
# files (jar, JNLP, document) under applet/.
cp conf/*.properties /usr/lib/softhsm/libsofthsm2.so $run/served/
sed -i "s#^SendToServerURL=.*#SendToServerURL=${base}upload#; s#^TimeStampServer=.*#TimeStampServer=${base}tsa#" $run/served/config.properties
cp $jar $run/served/applet/signature.jar
cp stubs/documento.pdf $run/served/applet/
sed "s#@BASE@#$base#g" stubs/example.jnlp > $run/served/applet/example.jnlp

pids=()
trap 'kill ${pids[@]} 2> /dev/null' EXIT
trap exit INT TERM
java -cp $jar stubs/server/StubServer.java $port $run/served > $run/server.log 2>&1 &
pids+=($!)
until (exec 3<> /dev/tcp/127.0.0.1/$port) 2> /dev/null; do sleep 0.2; done
if [ -z "$DISPLAY" ]; then
	Xvfb :77 -screen 0 1280x1024x24 > /dev/null 2>&1 &
	pids+=($!)
	export DISPLAY=:77
fi

# IcedTea-Web's settings, in a folder of their own: no prompts, all permissions for the jar, browser.sh as browser.
export XDG_CONFIG_HOME=$run/config XDG_CACHE_HOME=$run/cache BROWSER_LOG=$run/browser.log
mkdir -p $XDG_CONFIG_HOME/icedtea-web
echo "grant codeBase \"${base}-\" { permission java.security.AllPermission; };" > $XDG_CONFIG_HOME/icedtea-web/java.policy
cat > $XDG_CONFIG_HOME/icedtea-web/deployment.properties << PROPERTIES
deployment.security.level=ALLOW_UNSIGNED
deployment.manifest.attributes.check=NONE
deployment.user.security.policy=file\:$XDG_CONFIG_HOME/icedtea-web/java.policy
deployment.browser.path=$PWD/stubs/browser.sh
deployment.user.locksdir=$run/locks
deployment.user.runningfile=$run/locks/running
PROPERTIES

echo "Applet: ${base}applet/example.jnlp; server log: $run/server.log; uploads: $run/served/uploads; browser log: $BROWSER_LOG"
javaws -J--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED $run/served/applet/example.jnlp > $run/javaws.log 2>&1 &
pids+=($!)
wait ${pids[-1]}
