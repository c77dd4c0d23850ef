#!/bin/sh
# Build step (generate-sources): unpacks each AAR that Maven copied into target/, then runs
# Debian's aapt once to make R.java for the app and every library package, and the resource
# apk that Robolectric loads (target/resources.ap_).
set -e
cd "$(dirname "$0")/target"
unpack() {
	rm -rf "$2"; mkdir -p "$2"
	for aar in "$1"/*.aar; do
		[ -f "$aar" ] || continue
		dir="$2/$(basename "$aar" .aar)"
		mkdir -p "$dir"
		(cd "$dir" && jar xf "$OLDPWD/$aar")
	done
}
unpack aar aar-unpacked
unpack test-aar test-aar-unpacked
res=""; packages=""
for dir in aar-unpacked/*; do
	[ -d "$dir/res" ] && res="$res -S $dir/res"
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	packages="$packages:$package"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	-S ../src/main/res $res -J generated-sources/r \
	--extra-packages "${packages#:}" -F resources.ap_
