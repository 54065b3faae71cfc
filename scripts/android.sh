#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, makes the R classes with Debian's aapt and builds the native stand-in from stubs/.
set -euo pipefail
java_home=$1
root=$PWD classes=$PWD/target/classes
mkdir -p "$classes" target/generated-sources/r target/native
res=() packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$root/$dir/classes.jar")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither the short <id name="x"/> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
  -o target/native/libvox_client_lib.so stubs/native/vox_client_lib.c
