#!/bin/bash
# Developer check: compiles main sources + stubs with javac into a private folder (no Maven, so
# several can run at once) and prints the errors, optionally only those under a path filter.
# Usage: build/javac-check.sh [grep-filter]
cd "$(dirname "$0")/.."
OUT=$(mktemp -d)
[ -f /tmp/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=/tmp/cp.txt -Dmdep.includeScope=test >/dev/null
find src/main/java stubs/bitgatt stubs/velrario target/generated-sources/r -name '*.java' 2>/dev/null \
  | grep -v SettingsActivity1.java > "$OUT/files"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -proc:none -source 8 -target 8 -d "$OUT/c" \
  -cp "target/classes:$(cat /tmp/cp.txt)" @"$OUT/files" > "$OUT/log" 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' "$OUT/log" | grep -E "${1:-.}" | sort | uniq > "$OUT/errs"
cat "$OUT/errs"
echo "TOTAL errors (all): $(grep -cE '\.java:[0-9]+: error' "$OUT/log")  shown: $(wc -l < "$OUT/errs")  full log: $OUT/log"
