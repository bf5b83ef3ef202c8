#!/usr/bin/env bash
# Run by Maven: puts the AARs' classes into target/classes, makes R with Debian's aapt and builds stubs/.
# Arguments: the build folder, the JDK's home, the AAR files joined by ':'.
set -euo pipefail
target=$1 jdk=$2
IFS=: read -ra aars <<< "$3"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() packages=()
for aar in "${aars[@]}"; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && "$jdk/bin/jar" xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && "$jdk/bin/jar" xf "$dir/classes.jar"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/ivory-resources.apk"
g++ -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/ivory_core.cpp -o "$target/libivorycore.so"
