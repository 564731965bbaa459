#!/usr/bin/env bash
# Baut aus den AARs und JARs in target/aars, was Maven selbst nicht kann: ihre Klassen nach target/classes,
# ihre R-Klassen (mit Debians aapt) und target/resources.ap_, das Robolectric als Ressourcen der App liest.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
[ $t/resources.ap_ -nt pom.xml ] && [ $t/resources.ap_ -nt src/main/AndroidManifest.xml ] && exit 0
mkdir -p $t/classes
res=(); pkgs=()
for f in $t/aars/*.jar; do unzip -qo "$f" -d $t/classes; done
for f in $t/aars/*.aar; do
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # Dieses aapt (Android 10) kennt weder <id name=...> noch das Attribut android:lStar (API 31).
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d' {} +
        res+=(-S "$d/res")
    fi
done
rm -rf $t/gen && mkdir -p $t/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
