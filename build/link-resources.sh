#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's folder, after the AARs are copied into
# target/aar. Unpacks them, links the app's, Capacitor's and every AAR's resources and assets
# with Debian's aapt into target/resources.ap_, writes R.java for Capacitor and each AAR into
# target/generated-sources/r, and puts the AARs' classes in target/classes, where javac and the
# tests find them.
# Usage: build/link-resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cap=$1
fw=/usr/share/android-framework-res/framework-res.apk
out=target
gen=$out/generated-sources/r
work=$out/aapt
rm -rf "$gen" "$work"
mkdir -p "$gen" "$work/lstar/res/values" "$out/classes"

# framework-res.apk is API 29, and androidx.core uses android:lStar (API 31): a one-attribute
# "android" package supplies it.
echo '<manifest package="android"/>' > "$work/lstar/AndroidManifest.xml"
cat > "$work/lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$fw" \
    -F "$work/lstar.apk"

# aapt 1 does not know android:foregroundServiceType (API 30); Robolectric reads the real manifest.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml \
    > "$work/AndroidManifest.xml"

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar"
    unzip -q "$file" -d "$aar"
    if [ -d "$aar/res" ]; then
        # aapt 1 rejects the <id name=".."/> shorthand.
        find "$aar/res" -path '*/values*/*.xml' -exec \
            sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$aar/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay -M "$work/AndroidManifest.xml" -I "$fw" -I "$work/lstar.apk" \
    "${res[@]}" -A src/main/assets -A "$cap/assets" --extra-packages "$packages" \
    -J "$gen" -F "$out/resources.ap_"
# The app's own R.java is the hand-written one in src/main/java.
rm "$gen/com/welvibex/app/R.java"

for jar in "$out"/aar/*/classes.jar "$out"/aar/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out/classes"
done
exit 0
