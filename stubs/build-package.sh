#!/usr/bin/env bash
# Stand-in packaging: builds the client package VERSION.zip that the Controller stand-in serves,
# from the start script, the built launcher (run `mvn package` first) and the client stand-in.
# Usage: stubs/build-package.sh VERSION OUTPUT_DIR
set -euo pipefail
version=$1
mkdir -p "$2"
out=$(cd "$2" && pwd)
project=$(cd "$(dirname "$0")/.." && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$work/classes" "$work/pkg/bin" "$work/pkg/Core/lib/exe" "$work/pkg/Core/config"
javac -d "$work/classes" "$project/stubs/client/ClientStandIn.java"
printf 'Main-Class: standin.ClientStandIn\nImplementation-Version: %s\n' "$version" > "$work/manifest"
jar --create --file "$work/pkg/Core/lib/exe/scancentral-cli-exe.jar" --manifest "$work/manifest" -C "$work/classes" .
cp "$project/src/main/bin/scancentral" "$work/pkg/bin/"
cp "$project/target/scancentral-launcher.jar" "$work/pkg/Core/lib/"
echo "disable_auto_update=false" > "$work/pkg/Core/config/client.properties"
echo "disable_auto_update=false" > "$work/pkg/Core/config/worker.properties"
rm -f "$out/$version.zip"
jar --create --file "$out/$version.zip" --no-manifest -C "$work/pkg" .
