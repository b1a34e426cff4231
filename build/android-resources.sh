#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# AAR classes onto the class paths, resources linked by Debian's aapt2 into target/android/app.ap_,
# R classes for the app and each library package, and Robolectric's test_config.properties.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=${2:-target}
A=$T/android
mkdir -p $A/aar $A/flat $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar dir-for-classes
    local aar=$1 out=$2 name
    name=$(basename "$aar" .aar)
    if [ ! -f "$A/aar/$name/.done" ]; then
        rm -rf "$A/aar/$name"; mkdir -p "$A/aar/$name"
        unzip -q -o "$aar" -d "$A/aar/$name"
        touch "$A/aar/$name/.done"
    fi
    for jar in "$A/aar/$name/classes.jar" "$A/aar/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || unzip -qq -o "$jar" -d "$out"; fi
        # kotlinc finds a library's top-level functions (core-ktx) through META-INF/*.kotlin_module
        if [ -f "$jar" ]; then unzip -qq -o "$jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true; fi
    done
    if [ -d "$A/aar/$name/res" ] && [ ! -f "$A/flat/$name.flata" ]; then
        local tmp=$A/tmp-res
        rm -rf "$tmp"; mkdir -p "$tmp"
        for d in "$A/aar/$name"/res/*/; do
            [ -d "$d" ] || continue
            # resources qualified -v30 and up need a newer framework than Debian's API 29
            if [[ $(basename "$d") =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
            cp -r "$d" "$tmp/"
        done
        [ -n "$(ls "$tmp")" ] && aapt2 compile --dir "$tmp" -o "$A/flat/$name.flata"
    fi
    return 0
}

LIBS=()
for aar in $T/aars/*.aar; do
    [ -e "$aar" ] || continue
    unpack "$aar" $T/classes
    LIBS+=("$(basename "$aar" .aar)")
done
for aar in $T/aars-test/*.aar; do
    [ -e "$aar" ] || continue
    [ -e "$T/aars/$(basename "$aar")" ] && continue
    unpack "$aar" $T/test-classes
done

PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -f $A/app.flata
aapt2 compile --dir src/main/res -o $A/app.flata
FLATS=()
for l in "${LIBS[@]}"; do [ -f "$A/flat/$l.flata" ] && FLATS+=("$A/flat/$l.flata"); done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml -o $A/app.ap_ --auto-add-overlay \
    --min-sdk-version 21 --target-sdk-version 34 \
    --extra-packages com.pridatec.android.sdk \
    --java $T/generated-sources/r --output-text-symbols $A/R.txt "${FLATS[@]}" -R $A/app.flata

# R of each library package: the library's own symbols, valued from the app's linked R.txt
declare -A SEEN
for l in "${LIBS[@]}"; do
    dir=$A/aar/$l
    [ -f "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] || continue
    SEEN[$p]+="$dir/R.txt "
done
for p in "${!SEEN[@]}"; do
    out=$T/generated-sources/r/${p//.//}/R.java
    mkdir -p "$(dirname "$out")"
    awk -v pkg="$p" '
        FNR == NR { key = $2 " " $3; line[key] = $0; next }
        { key = $2 " " $3; if ((key in line) && !(key in done)) { done[key] = 1; bytype[$2] = bytype[$2] line[key] "\n" } }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (t in bytype) {
                print "    public static final class " t " {"
                n = split(bytype[t], ls, "\n")
                for (i = 1; i <= n; i++) {
                    if (ls[i] == "") continue
                    split(ls[i], f, " ")
                    v = substr(ls[i], index(ls[i], f[3]) + length(f[3]) + 1)
                    print "        public static final " f[1] " " f[3] " = " v ";"
                }
                print "    }"
            }
            print "}"
        }' $A/R.txt ${SEEN[$p]} > "$out"
done

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $A && pwd)/app.ap_
android_custom_package=$PKG
EOF
