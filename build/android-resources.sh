#!/usr/bin/env bash
# Runs in Maven's initialize phase with the build folder ($1): unpacks the AARs that
# copy-dependencies left in its aars/ (and test-aars/), puts their classes on the class path,
# packages every resource with Debian's aapt, writes R for the app and for each library package
# (ids from the app's R.txt) and tells Robolectric where the packaged resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$1
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/r" "$t/assets"

unpack() { # $1 aar, $2 folder its classes go into
    local dir=$t/aar/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do unpack "$aar" "$t/test-classes"; done

res=()
for dir in "$t"/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" --output-text-symbols "$t/r"

# Library code reads its own package's R: one R a library, holding the names of its R.txt.
declare -A done
for dir in "$t"/aar/*/; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    out=$t/generated-sources/r/${pkg//.//}/R.java
    [ "$pkg" = com.mibenex.autoblur ] || [ -n "${done[$pkg]:-}" ] && continue
    done[$pkg]=1
    mkdir -p "$(dirname "$out")"
    awk -v pkg="$pkg" '
        FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); app[$1 " " $2 " " $3] = v; next }
        {
            key = $1 " " $2 " " $3
            val = (key in app) ? app[key] : ($1 == "int" ? "0" : "{ }")
            if (!($2 in body)) types[++n] = $2
            body[$2] = body[$2] "        public static " $1 " " $3 " = " val ";\n"
        }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (i = 1; i <= n; i++) printf "    public static final class %s {\n%s    }\n", types[i], body[types[i]]
            print "}"
        }' "$t/r/R.txt" "$dir/R.txt" > "$out"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.mibenex.autoblur
PROPS
