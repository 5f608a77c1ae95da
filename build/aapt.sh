#!/usr/bin/env bash
# Unpacks each androidx AAR that Maven copied and puts its classes where javac and surefire see
# them, then makes R.java (the app's and each AAR's package, with the same ids) and the resource
# package with Debian's aapt, and tells Robolectric where that package and the manifest are.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    d=${aar%.aar}
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    out=$t/classes; [[ $aar == */test-aars/* ]] && out=$t/test-classes
    [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
    if [[ $out == */classes && -d $d/res ]]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.jp.ssipa.ecoctl
END
