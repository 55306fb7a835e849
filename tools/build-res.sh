#!/usr/bin/env bash
# Links the app's resources with every AAR's into the package Robolectric loads, with Debian's aapt 1 against
# the API-29 framework-res.apk. Run by Maven (antrun) at generate-sources, after the AARs were copied into
# target/aars/{main,test}. It also puts the AARs' classes on the class path (target/classes and target/test-classes),
# writes the R sources of every AAR package (the two committed R.java files excepted) and Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
# Nothing to do while the package is newer than every input.
if [ -e "$target/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml "$0" "$target/aars" \
        -newer "$target/resources.ap_" -print -quit)" ]; then
    exit 0
fi
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/aar" "$work/symbols" "$work/gen" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        # Test-only AARs (Robolectric's androidx.test) add classes only.
        if [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ]; then continue; fi
        dir=$work/aar/$name
        unzip -qo "$aar" -d "$dir"
        classes=$target/classes
        [ "$scope" = test ] && classes=$target/test-classes
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 1 does not know the short form <id name="x"/> inside <resources>.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")

link() { # $1: res dir of the app, $2: output .ap_
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
        -S "$1" "${res_args[@]}" -F "$2" -J "$work/gen" --output-text-symbols "$work/symbols" \
        --extra-packages "$extra"
}

# First pass without the pins, to learn every resource type; aapt 1 gives unpinned types the lowest free slot,
# and slot 1 must be attr, so the second pass pins every type: the committed ids, then free slots from 0x05.
cp -r src/main/res "$work/res"
rm "$work/res/values/public.xml"
link "$work/res" "$work/pass1.ap_"
python3 - "$work/symbols/R.txt" src/main/res/values/public.xml "$work/res/values/public.xml" <<'EOF'
import re, sys
symbols, pins, out = sys.argv[1:]
text = open(pins).read()
taken = {t: int(i, 16) >> 16 & 0xff for t, i in re.findall(r'type="(\w+)" name="[^"]+" id="(0x[0-9a-f]+)"', text)}
first = {}
for line in open(symbols):
    kind, t, name = line.split()[:3]
    if t != 'styleable':
        first.setdefault(t, name)
free = (s for s in range(5, 0x80) if s not in taken.values())
lines = [f'    <public type="{t}" name="{n}" id="0x7f{next(free):02x}0000"/>' for t, n in sorted(first.items()) if t not in taken]
open(out, 'w').write(text.replace('</resources>', '\n'.join(lines) + '\n</resources>'))
EOF
link "$work/res" "$target/resources.ap_"

# The committed R.java files of the app and of recyclerview are compiled, not aapt's copies.
(cd "$work/gen" && find . -name R.java ! -path './com/draviren/camchecker/*' ! -path './androidx/recyclerview/*' \
    -exec cp --parents {} "$target/generated-sources/r/" \;)

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.draviren.camchecker
EOF
