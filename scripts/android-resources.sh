#!/usr/bin/env bash
# Unpacks the support-library AARs, puts their classes on the class path and runs aapt
# to make R (app and libraries in one run) and the resource apk Robolectric reads.
set -euo pipefail
base="$1"; target="$2"
bash "$base/scripts/install-build-deps.sh"
aar="$target/aar"
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/android"
res_dirs=(-S "$base/src/main/res")
packages=()
for scope in compile test; do
  [ -d "$aar/$scope" ] || continue
  case $scope in compile) out="$target/classes";; *) out="$target/test-aar-classes";; esac
  for f in "$aar/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d="${f%.aar}"
    if [ ! -f "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"; touch "$d/.unpacked"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]
    done
    [ $scope = compile ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_dirs+=(-S "$d/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      path="${pkg//.//}/R\$"
      if [ -f "$d/classes.jar" ] && [ "$(unzip -p "$d/classes.jar" | grep -c -a -F "$path" || true)" != 0 ]; then
        packages+=("$pkg")
      fi
    fi
  done
done
cmd=(aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_dirs[@]}"
     -I /usr/share/android-framework-res/framework-res.apk)
[ -d "$base/src/main/assets" ] && cmd+=(-A "$base/src/main/assets")
[ ${#packages[@]} -gt 0 ] && cmd+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
cmd+=(-J "$target/generated-sources/r" -F "$target/android/resources.ap_")
echo "${cmd[*]}" > "$target/android/aapt-command.txt"
"${cmd[@]}"
