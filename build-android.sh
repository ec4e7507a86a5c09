#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
# Args: basedir builddir app_package extra_packages framework_res_apk
# 1. unzips every AAR copied by maven-dependency-plugin (target/aar/{main,all}/*.aar)
# 2. puts each classes.jar (+ libs/*.jar) of main AARs into target/classes, of test-only AARs into target/test-classes
# 3. runs aapt over src/main/res + every AAR res/ -> R.java (app + extra + library packages) and a resource apk
# 4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3; EXTRA=$4; FRAMEWORK=$5
AAR=$OUT/aar
EXP=$OUT/aar-exploded
GEN=$OUT/generated-sources/r
TCFG=$OUT/generated-test-resources/android/com/android/tools
mkdir -p "$EXP" "$GEN" "$TCFG" "$OUT/classes" "$OUT/test-classes"

explode() { # $1 = aar file, $2 = dest dir; only when the aar is newer than the stamp
  local a=$1 d=$2
  if [ ! -f "$d/.stamp" ] || [ "$a" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    # aapt2-era AARs (e.g. savedstate >= 1.1) write <id name="x"/>, which aapt1 rejects
    # ("Found tag id where item is expected"): rewrite to <item type="id" name="x"/>
    if [ -d "$d/res" ]; then
      { grep -rlE '<id name="[^"]+"[[:space:]]*/>' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$d/.stamp"
  fi
}
unjar_into() { # $1 = exploded aar dir, $2 = classes dir
  local d=$1 c=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$c"
  done
  # never let a library's module descriptor or signature land in our output
  rm -f "$c/module-info.class" "$c"/META-INF/*.SF "$c"/META-INF/*.RSA "$c"/META-INF/*.DSA "$c/META-INF/MANIFEST.MF"
}

RES_ARGS=(); LIB_PKGS=(); MAIN_NAMES=" "
for a in "$AAR"/main/*.aar; do
  n=$(basename "$a" .aar); MAIN_NAMES+="$n "
  explode "$a" "$EXP/$n"
  unjar_into "$EXP/$n" "$OUT/classes"
  if [ -d "$EXP/$n/res" ] && [ -n "$(ls -A "$EXP/$n/res")" ]; then RES_ARGS+=(-S "$EXP/$n/res"); fi
  # R classes for library packages: only those whose bytecode references <pkg>/R$...
  # (an R.java per library costs ~0.6 MB of source to compile; most AARs never use theirs)
  if [ -s "$EXP/$n/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$EXP/$n/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then
      refs=0
      for j in "$EXP/$n/classes.jar" "$EXP/$n"/libs/*.jar; do
        [ -f "$j" ] || continue
        # grep -c reads everything (grep -q would SIGPIPE unzip and, under pipefail, read as "no match")
        c=$(unzip -p "$j" '*.class' 2>/dev/null | grep -ac "${pkg//.//}/R\\\$" || true)
        if [ "${c:-0}" -gt 0 ]; then refs=1; fi
      done
      if [ $refs = 1 ]; then LIB_PKGS+=("$pkg"); fi
    fi
  fi
done
for a in "$AAR"/all/*.aar; do
  n=$(basename "$a" .aar)
  case "$MAIN_NAMES" in *" $n "*) continue;; esac
  explode "$a" "$EXP/test-$n"
  unjar_into "$EXP/test-$n" "$OUT/test-classes"
done

PKGS="$EXTRA"
for p in "${LIB_PKGS[@]}"; do PKGS+=":$p"; done
PKGS=$(echo "$PKGS" | tr ':' '\n' | grep -v '^$' | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

APK=$OUT/resources.ap_
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
# app res first: it overrides the libraries' (first -S wins)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  --custom-package "$APP_PKG" --extra-packages "$PKGS" \
  -J "$GEN" -F "$APK"

cat > "$TCFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
echo "build-android.sh: $(ls "$EXP" | wc -l) AARs, R for $APP_PKG:$PKGS"
