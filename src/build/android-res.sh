#!/usr/bin/env bash
# Build step called by maven-antrun (generate-sources): unzips the AAR libraries that Maven resolved,
# puts their classes into target/classes (test-only AARs into target/test-classes), rewrites the
# libraries' resources for Debian's aapt v1 and runs aapt: R.java and target/resources.apk.
# Usage: android-res.sh BASEDIR TARGET PACKAGE
set -euo pipefail
base=$1; target=$2; pkg=$3
aar=$target/aar; gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$aar" "$gen" "$target/resources.apk"
mkdir -p "$aar" "$gen" "$target/classes" "$target/test-classes"

# aapt v1 with the API 29 framework cannot read some newer resource forms: rewrite them.
sanitize() {
  local res=$1
  find "$res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  find "$res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

main=$(tr ':' '\n' < "$target/aar-main.txt")
n=0; res=(); assets=(); pkgs=()
for f in $(tr ':' '\n' < "$target/aar-test.txt"); do
  [ -f "$f" ] || continue
  n=$((n + 1)); d=$aar/$(printf %03d $n)-$(basename "$f" .aar)
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if grep -qxF "$f" <<< "$main"; then dest=$target/classes; else dest=$target/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    sanitize "$d/res"; res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi
done
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets" "${assets[@]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -J "$gen" -F "$target/resources.apk"

# One R for the app; each library package gets an R whose classes extend the app's.
r=$gen/${pkg//.//}/R.java
sed -i -E 's/public static final class ([a-z]+) \{/public static class \1 {/' "$r"
kinds=$(sed -n -E 's/^ *public static class ([a-z]+) \{.*/\1/p' "$r")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$pkg" ] && continue
  mkdir -p "$gen/${p//.//}"
  {
    echo "package $p;"
    echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends $pkg.R.$k {}"; done
    echo "}"
  } > "$gen/${p//.//}/R.java"
done
