#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin wrote the AAR lists
# target/aar-main.txt (compile scope) and target/aar-all.txt (all scopes), both in POM declaration order.
#  1. unpack every AAR into target/aars/<artifactId>-<version>
#  2. aapt package: app res + all AAR res -> target/resources.ap_, R.java for the app and every AAR package
#  3. classes.jar (+ libs/*.jar) of compile-scope AARs -> target/classes (javac and surefire see it);
#     of test-scope AARs -> target/aar-test-classes (a surefire additionalClasspathElement; not test-classes,
#     or surefire would scan those classes for tests)
#  4. Robolectric build-system-API config: target/robolectric-config/main/com/android/tools/test_config.properties
# Also packs src/main/assets (the fonts) into the APK.
# Needs: bash, unzip, aapt (Debian package aapt 1:10.0.0), android-framework-res.
set -euo pipefail
: "${BASEDIR:?}" "${BUILD_DIR:?}" "${APP_PACKAGE:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-21}
TARGET_SDK=${TARGET_SDK:-29}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
AAR_DIR=$BUILD_DIR/aars
GEN=$BUILD_DIR/generated-sources/r
RES_APK=$BUILD_DIR/resources.ap_
TEST_CLASSES=$BUILD_DIR/aar-test-classes

# dependency:build-classpath writes one line, entries separated by ':'
read_list() { if [ -s "$1" ]; then tr ':' '\n' < "$1" | sed '/^$/d'; fi; }
mapfile -t MAIN_AARS < <(read_list "$BUILD_DIR/aar-main.txt")
mapfile -t ALL_AARS < <(read_list "$BUILD_DIR/aar-all.txt")
TEST_AARS=()
for a in "${ALL_AARS[@]}"; do
  case " ${MAIN_AARS[*]} " in *" $a "*) ;; *) TEST_AARS+=("$a") ;; esac
done

rm -rf "$AAR_DIR" "$GEN" "$RES_APK" "$TEST_CLASSES" "$BUILD_DIR/robolectric-config"
# AAR classes are merged into target/classes; if the AAR set changed (e.g. other profile), start that dir afresh
# (maven-compiler-plugin then recompiles the app because its .class files are missing)
STAMP=$BUILD_DIR/aar-classes.stamp
if [ "$(cat "$STAMP" 2>/dev/null)" != "${MAIN_AARS[*]}" ]; then rm -rf "$BUILD_DIR/classes"; fi
mkdir -p "$AAR_DIR" "$GEN" "$BUILD_DIR/classes" "$TEST_CLASSES" "$BUILD_DIR/tmp"

unpack() { # $1 = aar file; prints the directory it was unpacked to
  local d="$AAR_DIR/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  echo "$d"
}

S_ARGS=(-S "$APP_RES")        # first -S wins: app, then AARs dependents-before-dependencies
PKGS=(); declare -A SEEN=(["$APP_PACKAGE"]=1)
for aar in "${MAIN_AARS[@]}"; do
  d=$(unpack "$aar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S_ARGS+=(-S "$d/res")
  fi
  # an R class is needed for every AAR whose R.txt lists symbols (also AARs without res/ that use their deps' ids)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if { [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; } && [ -z "${SEEN[$pkg]:-}" ]; then SEEN[$pkg]=1; PKGS+=("$pkg"); fi
  unzip -q -o "$d/classes.jar" -d "$BUILD_DIR/classes"
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$BUILD_DIR/classes"; fi; done
done
for aar in "${TEST_AARS[@]}"; do
  d=$(unpack "$aar")
  unzip -q -o "$d/classes.jar" -d "$TEST_CLASSES"
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$TEST_CLASSES"; fi; done
done
rm -f "$BUILD_DIR/classes/META-INF/MANIFEST.MF" "$TEST_CLASSES/META-INF/MANIFEST.MF"
echo "${MAIN_AARS[*]}" > "$STAMP"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
run_aapt() { # $1 = manifest, $2 = output apk, $3 = R.java output dir
  mkdir -p "$3"
  ( set -x
    "$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
      -M "$1" "${S_ARGS[@]}" -A "$APP_ASSETS" \
      -I "$FRAMEWORK_RES" \
      --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
      --extra-packages "$EXTRA" \
      -J "$3" -F "$2" )
}
run_aapt "$MANIFEST" "$RES_APK" "$GEN"


write_config() { # $1 = name, $2 = manifest, $3 = resources apk
  local dir="$BUILD_DIR/robolectric-config/$1/com/android/tools"
  mkdir -p "$dir"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$2" "$3" "$APP_PACKAGE" > "$dir/test_config.properties"
}
write_config main "$MANIFEST" "$RES_APK"
echo "android-res: ${#MAIN_AARS[@]} AARs (+${#TEST_AARS[@]} test-scope AARs), ${#PKGS[@]} library R packages -> $RES_APK"
