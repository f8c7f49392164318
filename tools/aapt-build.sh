#!/usr/bin/env bash
# Explodes the AARs that maven-dependency-plugin copied, compiles all Android
# resources with Debian's aapt (v1) into one resource apk + R.java files, and
# puts every AAR's classes.jar content on the class path (target/classes, or
# target/test-classes for test-scoped AARs).
# usage: aapt-build.sh <basedir> <build dir>
set -euo pipefail
base=${1:?basedir}; build=${2:?build dir}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}
app_pkg_exclude='^me\.dm7\.barcodescanner\.'   # their R.java are checked in

rm -rf "$build/aar" "$build/generated-sources/r"
mkdir -p "$build/aar" "$build/generated-sources/r" "$build/classes" "$build/test-classes"

# the pull-to-refresh stand-in in stubs/ brings its own resources, like a library
res_args=(-S "$base/stubs/pulltorefresh/res") extra=(uk.co.senab.actionbarpulltorefresh.library)
explode() { # $1 = dir of copied aars, $2 = where their classes go
  [ -d "$1" ] || return 0
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar); dir="$build/aar/$name"
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"; done
    if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
      res_args+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [[ "$pkg" =~ $app_pkg_exclude ]] || extra+=("$pkg")
    fi
  done
}
explode "$build/aars/compile" "$build/classes"
explode "$build/aars/runtime" "$build/classes"
explode "$build/aars/test" "$build/test-classes"

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra_csv=$(IFS=:; echo "${extra[*]}")
"$aapt" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$extra_csv" \
  -J "$build/generated-sources/r" \
  -F "$build/resources.ap_"
# Robolectric's build-system API (binary resources): read by DefaultManifestFactory
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
PROPS
echo "aapt: $(find "$build/generated-sources/r" -name R.java | wc -l) R.java; extra packages: $extra_csv"
