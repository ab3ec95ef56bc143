#!/usr/bin/env bash
# Android resource step of the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar and target/aar-test, puts their
# classes on the compile and test class paths, merges the manifests, compiles the resources with
# Debian's aapt into R.java and target/resources.ap_, and tells Robolectric where they are.
# Arguments: <manifest-merger class path> <app package> <framework-res.apk>
set -euo pipefail
merger_cp=$1; pkg=$2; framework=$3
cd "$(dirname "$0")/.."
t=$PWD/target

if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    echo "aapt and $framework are needed: apt-get install -y aapt android-framework-res" >&2
    exit 1
fi

# Unzip each AAR in its own folder and fix what aapt 1 can't read in newer library resources.
unpack() {  # <aar folder> <classes folder>
    for dir in "$1"/*/; do
        [ -f "$dir/.unpacked" ] && continue
        unzip -qo "$dir"/*.aar -d "$dir"
        if [ -d "$dir/res" ]; then
            rm -rf "$dir"/res/*-v3[1-6] "$dir"/res/*-v3[1-6]-*
            find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
                s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
                s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
                s/<dimen name="([^"]*)">(-?[\d.]+%)<\/dimen>/<item type="fraction" name="$1">$2<\/item>/g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        touch "$dir/.unpacked"
    done
}
mkdir -p "$t/classes" "$t/test-classes"
unpack "$t/aar" "$t/classes"
[ -d "$t/aar-test" ] && unpack "$t/aar-test" "$t/test-classes"

libs=$(ls -d "$t"/aar/*/ | sort)
manifests=$(for d in $libs; do [ -f "$d/AndroidManifest.xml" ] && printf '%s:' "$d/AndroidManifest.xml"; done)
java -cp "$merger_cp" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
    --libs "${manifests%:}" --property "PACKAGE=$pkg" --out "$t/AndroidManifest.xml"

res_args=(-S src/main/res)
for d in $libs; do [ -d "$d/res" ] && res_args+=(-S "$d/res"); done
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 29 \
    -M "$t/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

# Library R classes extend the app's, so com.google.android.material.R.id.snackbar_text and the like
# resolve to the ids aapt gave the merged resources.
app_r="$t/generated-sources/r/${pkg//.//}/R.java"
perl -pi -e 's/public static final class (\w+) \{/public static class $1 {/' "$app_r"
for d in $libs; do
    [ -s "$d/R.txt" ] || continue
    lib=$(perl -ne 'if (/<manifest[^>]*?package="([^"]+)"/s) { print $1; exit }' <(tr '\n' ' ' < "$d/AndroidManifest.xml"))
    [ -z "$lib" ] || [ "$lib" = "$pkg" ] && continue
    out="$t/generated-sources/r/${lib//.//}/R.java"
    [ -f "$out" ] && continue
    mkdir -p "$(dirname "$out")"
    {
        echo "package $lib;"
        echo "public final class R {"
        for type in $(awk '{print $2}' "$d/R.txt" | sort -u); do
            grep -q "public static class $type {" "$app_r" && echo "    public static final class $type extends $pkg.R.$type {}"
        done
        echo "}"
    } > "$out"
done

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$t/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
EOF
