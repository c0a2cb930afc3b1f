#!/usr/bin/env bash
# Run by Maven (generate-sources) with JAVA_HOME as $1: does what the Android Gradle plugin would.
# 1. Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
#    target/classes (test-only ones to target/test-classes), their res folders to aapt.
# 2. aapt writes R.java for the app and every AAR package, and target/resources.apk (res + assets)
#    that Robolectric reads through com/android/tools/test_config.properties.
# 3. gcc builds the native core's stand-in (stubs/native) into target/native.
set -euo pipefail
java_home=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/native $t/test-classes/com/android/tools

res_args=() packages=()
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -d $dest -x 'META-INF/*'
    done
    [ $scope = main ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
rm -f $t/resources.apk
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $framework -J $t/generated-sources/r -F $t/resources.apk

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.talrevex.financialgeek
EOF

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o $t/native/libfinancialgeek.so stubs/native/core.c
