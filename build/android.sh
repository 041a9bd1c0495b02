#!/usr/bin/env bash
# The Android part of the build that Maven has no plugin for here: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes; the test-only ones in target/android-test), and runs Debian's aapt on the app's
# resources and every AAR's to make R.java and the binary resource table that Robolectric loads.
set -euo pipefail
target=${1:-target}
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android.sh: $framework is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/aar" "$target/classes" "$target/android-test/com/android/tools" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  classes="$target/classes"
  case "$name" in monitor-*) classes="$target/android-test" ;; esac
  if [ ! -f "$dir/.unpacked-3" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'  2>/dev/null || true
    done
    if [ -d "$dir/res" ]; then
      # Forms that Android 10's aapt rejects: <id name=".."/> in values, android: attrs
      # redeclared with a format, and attributes newer than the framework it links against
      # (android:lStar, API 31: its uses go, and its styleable entry becomes a private attr of the
      # same R field name, which no resource sets, as on an older Android).
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      # An id used before the layout declares it: declare it where it is used.
      find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#="@id/#="@+id/#g' {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g; s#<item name="android:lStar">[^<]*</item>##g; s#<attr name="android:lStar"[^>]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
    touch "$dir/.unpacked-3"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  $( [ -d "$top/src/main/assets" ] && echo -A "$top/src/main/assets" ) \
  -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --extra-packages "$extra" --non-constant-id

cat > "$target/android-test/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=ru.jalvebex
EOF
