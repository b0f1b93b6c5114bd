#!/usr/bin/env bash
# Run by pom.xml before kotlinc: fetches the Android libraries that Maven can't resolve as a graph (each one
# alone, `*:*` excluded), unpacks their classes for kotlinc and surefire, and makes the R classes and the
# resources apk (read by Robolectric) with Debian's aapt. $1 is Maven's local repository.
set -euo pipefail
repo=$1 t=target
# scope group version artifacts (aar unless :jar)
deps="main androidx.activity 1.9.3 activity activity-compose activity-ktx
main androidx.annotation 1.4.1 annotation-experimental
main androidx.annotation 1.8.1 annotation-jvm:jar
main androidx.arch.core 2.2.0 core-common:jar core-runtime
main androidx.autofill 1.0.0 autofill
main androidx.collection 1.4.4 collection-jvm:jar collection-ktx:jar
main androidx.compose.animation 1.7.6 animation-android animation-core-android
main androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
main androidx.compose.material 1.6.0 material-icons-core-android
main androidx.compose.material 1.7.0 material-ripple-android
main androidx.compose.material3 1.3.1 material3-android
main androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
main androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
main androidx.concurrent 1.1.0 concurrent-futures:jar
main androidx.core 1.13.1 core core-ktx
main androidx.customview 1.0.0 customview customview-poolingcontainer
main androidx.emoji2 1.3.0 emoji2
main androidx.fragment 1.1.0 fragment
main androidx.graphics 1.0.1 graphics-path
main androidx.interpolator 1.0.0 interpolator
main androidx.lifecycle 2.8.7 lifecycle-common-java8:jar lifecycle-common-jvm:jar lifecycle-livedata lifecycle-livedata-core lifecycle-livedata-core-ktx lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-compose-android lifecycle-viewmodel-ktx lifecycle-viewmodel-savedstate
main androidx.loader 1.0.0 loader
main androidx.profileinstaller 1.3.1 profileinstaller
main androidx.savedstate 1.2.1 savedstate savedstate-ktx
main androidx.startup 1.1.1 startup-runtime
main androidx.tracing 1.1.0 tracing
main androidx.versionedparcelable 1.1.1 versionedparcelable
main androidx.viewpager 1.0.0 viewpager
main com.google.android.gms 19.0.1 play-services-ads-base play-services-ads-lite
main com.google.android.gms 18.5.0 play-services-base
main com.google.android.gms 18.4.0 play-services-basement
main com.google.android.gms 17.1.0 play-services-measurement-base play-services-measurement-sdk-api
main com.google.android.gms 18.2.0 play-services-tasks
main org.jetbrains 23.0.0 annotations:jar
main org.jetbrains.kotlin 2.1.0 kotlin-stdlib:jar
main org.jetbrains.kotlinx 0.17.0 atomicfu-jvm:jar
main org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-android:jar kotlinx-coroutines-core-jvm:jar
test androidx.compose.ui 1.7.6 ui-test-android ui-test-junit4-android
test androidx.test 1.0.1 annotation
test androidx.test 1.5.0 core runner
test androidx.test 1.8.0 monitor
test androidx.test.espresso 3.5.0 espresso-core
test androidx.test.espresso 3.7.0 espresso-idling-resource
test androidx.test.ext 1.1.5 junit
test androidx.test.services 1.4.2 storage
test com.squareup 2.1.1 javawriter:jar
test org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-test-jvm:jar
test org.hamcrest 1.3 hamcrest-library:jar hamcrest-integration:jar"

# each artifact: scope, file in the local repository, type
list() {
  while read -r scope group version artifacts; do
    for a in $artifacts; do
      type=aar; [[ $a == *:jar ]] && type=jar a=${a%:jar}
      echo "$scope $repo/${group//.//}/$a/$version/$a-$version.$type $group $a $version $type"
    done
  done <<< "$deps"
}

mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  list | while read -r scope file group a version type; do
    echo "<dependency><groupId>$group</groupId><artifactId>$a</artifactId><version>$version</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > $t/deps-pom.xml
mvn -B -q -f $t/deps-pom.xml -Dmaven.repo.local="$repo" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve

res=() pkgs=()
while read -r scope file group a version type; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  if [ $type = jar ]; then unzip -qo "$file" -d $out; continue; fi
  d=$t/aar/$group.$a; rm -rf $d; unzip -qo "$file" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  # Debian's aapt (Android 10) rejects <id name=.../> and lacks android:lStar (API 31).
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
    -e 's/ android:lStar="[^"]*"//g' -e '/android:lStar/d' {} +
  res+=(-S $d/res)
done < <(list)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/gen -F $t/app.apk -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
echo "android_resource_apk=$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
