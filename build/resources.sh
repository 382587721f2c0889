#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts the unpacked AARs' classes on the class path, makes R for the
# app and for each library package with Debian's aapt, and writes the resource APK and the config through which
# Robolectric reads it. Arguments: the build directory, framework-res.apk.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
classes=$target/classes
test_classes=$target/aar-test-classes
mkdir -p "$classes" "$test_classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$target"/aar/*.aar; do
	aar=${file%.aar}/
	unzip -qo "$file" -d "$aar"
	# androidx.test (Robolectric's) is for the tests alone; the support libraries go with the app.
	dest=$classes
	case $(basename "$aar") in androidx.test.*) dest=$test_classes ;; esac
	for jar in "$aar"classes.jar "$aar"libs/*.jar; do
		# exit 11: the jar holds nothing but META-INF
		if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; fi
	done
	[ "$dest" = "$classes" ] || continue
	[ -d "$aar"res ] && res_args+=(-S "$aar"res)
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-J "$target/generated-sources/r" \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
	-I "$framework" \
	--extra-packages "$extra" \
	-F "$target/app.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_merged_assets=$base/src/main/assets
android_custom_package=com.ixlerel.dev529291.app899585
CONFIG
