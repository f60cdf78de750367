#!/usr/bin/env bash
# Run before mvn. Maven puts no AAR on a class path: this puts each AAR's classes.jar into the local
# repository as <artifact>-<version>.jar, then builds the resources (target/resources.ap_) and the
# library R classes (target/generated-sources/r) with Debian's aapt. Needs: aapt android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
T=target/prep
rm -rf $T target/generated-sources/r && mkdir -p $T/aar $T/res
REPO=$(mvn -q -B help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')

# resolve LIST TYPE: fetch the flat dependencies of pom.xml that LIST names (all lines with an exclusion) as TYPE
resolve() {
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    grep -F -f "$1" pom.xml | sed "s#</version>#</version><type>$2</type>#; s#<scope>test</scope>##"
    echo '</dependencies></project>'; } > $T/$2.xml
  mvn -q -B -f $T/$2.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve > $T/$2.log 2>&1 || { cat $T/$2.log; exit 1; }
}
grep '<exclusion>' pom.xml | grep -o '<groupId>[^<]*</groupId><artifactId>[^<]*</artifactId><version>[^<]*</version>' > $T/all.txt
resolve $T/all.txt pom
: > $T/aars.txt
while IFS=' ' read -r g a v; do
  if grep -q '<packaging>aar</packaging>' "$REPO/${g//.//}/$a/$v/$a-$v.pom"; then
    echo "<groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>" >> $T/aars.txt
  fi
done < <(sed -E 's#<groupId>([^<]*)</groupId><artifactId>([^<]*)</artifactId><version>([^<]*)</version>#\1 \2 \3#' $T/all.txt)
resolve $T/aars.txt aar

# classes.jar (with libs/*.jar merged in) into the local repository; res, R.txt and manifest kept
PKGS=()
while IFS=' ' read -r g a v; do
  d=$REPO/${g//.//}/$a/$v; o=$T/aar/$g.$a
  mkdir -p $o && unzip -qo $d/$a-$v.aar -d $o classes.jar 'libs/*' 'res/*' AndroidManifest.xml >/dev/null 2>&1 || true
  [ -f $o/classes.jar ] || { mkdir -p $o/e && jar cf $o/classes.jar -C $o/e .; }  # root of a multiplatform library
  if [ -d $o/libs ]; then
    mkdir -p $o/l && (cd $o/l && for j in ../libs/*.jar; do unzip -qo $j; done && rm -rf META-INF)
    jar uf $o/classes.jar -C $o/l .
  fi
  cp $o/classes.jar $d/$a-$v.jar
  if [ -d $o/res ] && [ -n "$(ls $o/res)" ]; then
    cp -r $o/res $T/res/$g.$a
    PKGS+=("$(grep -o 'package="[^"]*"' $o/AndroidManifest.xml | cut -d'"' -f2)")
  fi
done < <(sed -E 's#<groupId>([^<]*)</groupId><artifactId>([^<]*)</artifactId><version>([^<]*)</version>#\1 \2 \3#' $T/aars.txt)

# aapt 1 and the API 29 framework-res: no android:lStar, no <id name=>
find $T/res -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar" */>##g; s#android:lStar="[^"]*"##g; s#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
mkdir -p $T/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $(for r in $T/res/*; do echo "-S $r"; done) \
  -F target/resources.ap_ -J $T/r --output-text-symbols $T \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)"

# the committed R.java is the app's R: aapt must have given its resources the same ids
APP=es/lorbezo/padelscorepro/R.java
awk '/ class [a-z]+ /{t=$5} / int .* = 0x/{sub(";","",$6); print "int", t, $4, $6}' src/main/java/$APP | sort > $T/committed.txt
if comm -23 $T/committed.txt <(sort $T/R.txt) | grep .; then echo "prepare.sh: aapt ids differ from src/main/java/$APP (above)"; exit 1; fi
rm $T/r/$APP
find $T/r -name R.java -exec sed -i -E 's#public static final int ColorStateListItem_lStar( *=[^;]*;)#&\n        public static final int ColorStateListItem_android_lStar\1#' {} +
mkdir -p target/generated-sources && mv $T/r target/generated-sources/r

# Robolectric finds the app through this file on the test class path
C=target/generated-test-resources/com/android/tools
mkdir -p $C && cat > $C/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=es.lorbezo.padelscorepro
EOF
