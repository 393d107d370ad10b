#!/bin/bash
# Unpacks the AARs that copy-dependencies left in target/aar, puts their classes on the class
# path (androidx.test's on the tests' only) and makes R.java and target/resources.apk with
# Debian's aapt from src/main/res and the AARs' res/.
set -e
cd target
S=() P=()
for a in aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf ../../"$a")
    case $a in aar/androidx.test.*) out=test-classes ;; *) out=classes
        [ -d "$d/res" ] && S+=(-S "$d/res")
        P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")) ;;
    esac
    [ -f "$d/classes.jar" ] && mkdir -p $out && (cd $out && jar xf ../"$d"/classes.jar)
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk \
    --extra-packages "$(IFS=:; echo "${P[*]}")"
