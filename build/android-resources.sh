#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path, merges their assets, builds the app's
# asset databases from src/main/sql, and runs Debian's aapt once: R for the app and every library, and the resource package
# that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
mkdir -p "$target/classes" "$target/assets" "$target/generated-sources/r"
res=(-S "$root/src/main/res" -S "$root/build/res")
packages=(ru.yandex.money.android.sdk)  # R of the payment-SDK fragment, from the app's resources
for file in "$aar"/*.aar; do
  name=$(basename "$file" .aar)
  dir=$aar/$name/
  [ "$file" -nt "$dir" ] && { rm -rf "$dir"; unzip -qo "$file" -d "$dir"; }
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes"; done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
  # support-compat is there for its classes only: its resources repeat androidx core's
  [ "$name" = support-compat ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# the asset databases are built from the SQL kept in src/main/sql
for sql in "$root"/src/main/sql/*.sql; do
  db=$target/assets/$(basename "$sql" .sql).sqlite3
  rm -f "$db"
  sqlite3 -bail "$db" < "$sql"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -A "$target/assets" -F "$target/resources.ap_"
