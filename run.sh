#!/usr/bin/env bash
# Starts the stand-in proxy server (stubs/standin) on 127.0.0.1:8280, then the browser in MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -B -q compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
jars() { tr ':' '\n' < target/cp.txt | grep -E "$1" | paste -sd: -; }
java -cp "target/classes:$(jars jsoup)" standin.ProxyServer 8280 stubs/pages &
server=$!
trap 'kill $server' EXIT
# target/classes first: its org.microemu.cldc.sms.Connection (the SMS stand-in) replaces the jsr-120 jar's empty one,
# and its javax.microedition.media.Manager (the media stand-in) MicroEmulator's
java -cp "target/classes:$(jars 'microemulator-|microemu-jsr')" org.microemu.app.Main --impl org.microemu.cldc.file.FolderSpaceFileSystem THJava
