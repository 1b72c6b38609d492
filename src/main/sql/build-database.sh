#!/bin/sh
# Rebuilds the prebuilt database asset from database.sql (needs the sqlite3 command).
set -e
cd "$(dirname "$0")"
out=../assets/Android-QuizFlags-Database.sqlite
rm -f "$out" "$out-journal"
sqlite3 "$out" < database.sql
sqlite3 "$out" "PRAGMA integrity_check;" | grep -qx ok
