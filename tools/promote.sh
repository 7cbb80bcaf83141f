#!/bin/bash
# usage: tools/promote.sh <checkout> [--dry]
# Finds which files under src/pending/java compile together with src/main/java, stubs/ and the
# generated R/holders (javac + kotlinc loops, dropping failing files until none fail), then git-mv's
# them to src/main/java (unless --dry). Run `mvn -q compile` in the worktree first (it makes
# target/classes with the AAR classes, and target/generated-sources/r).
set -u
WT=$(cd "$1" && pwd); DRY=${2:-}
T=$WT/target/triage; rm -rf $T; mkdir -p $T
cd $WT
mvn -q dependency:build-classpath -Dmdep.outputFile=$T/cp.txt -Dmdep.includeScope=compile >/dev/null 2>&1
AALL=$(find ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2 -name '*.jar' | head -1)
# AAR classes only (no project classes): copy target/classes minus what src/main or stubs produce is hard,
# so use target/aars' classes.jar files instead.
AARJ=$(find $WT/target/aars -name 'classes.jar' -o -path '*/libs/*.jar' | tr '\n' ':')
CP="$(cat $T/cp.txt):$AARJ$AALL"
GEN=$(find target/generated-sources/r -name '*.java' 2>/dev/null)
STUBS=$(find stubs -name '*.java' -o -name '*.kt' 2>/dev/null)
find src/main/java src/pending/java -name '*.java' ! -regex '.*\.[0-9]+\.java' | sort > $T/java.txt
find src/main/java src/pending/java -name '*.kt' ! -regex '.*\.[0-9]+\.kt' | sort > $T/kt.txt
M=~/.m2/repository/org/jetbrains
KC=$(find ~/.m2/repository/org/jetbrains/annotations/13.0 ~/.m2/repository/org/jetbrains/intellij/deps/trove4j -name "*.jar" | tr "\n" ":")$M/kotlin/kotlin-compiler-embeddable/2.1.21/kotlin-compiler-embeddable-2.1.21.jar:$M/kotlin/kotlin-stdlib/2.1.21/kotlin-stdlib-2.1.21.jar:$M/kotlin/kotlin-script-runtime/2.1.21/kotlin-script-runtime-2.1.21.jar:$M/kotlin/kotlin-daemon-embeddable/2.1.21/kotlin-daemon-embeddable-2.1.21.jar:$M/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar:$(find ~/.m2/repository/org/jetbrains/kotlin/kotlin-reflect/1.6.10 -name '*.jar')
PARC=$(find $M/kotlin/kotlin-parcelize-compiler/2.1.21 -name '*.jar')
javaloop() { # $1 list, extra cp $2
  for i in $(seq 1 60); do
    rm -rf $T/jout; mkdir -p $T/jout
    javac -nowarn -d $T/jout -cp "$CP:$2" -processorpath $HOME/.m2/repository/org/projectlombok/lombok/1.18.36/lombok-1.18.36.jar -Xmaxerrs 1000000 -XDshould-stop.ifError=FLOW -encoding UTF-8 --release 17 @$1 $GEN $(echo "$STUBS" | grep '\.java$') > $T/jerr.txt 2>&1
    grep -oE '^[^ :]+\.java:[0-9]+: error' $T/jerr.txt | cut -d: -f1 | sort -u > $T/jbad.txt
    n=$(wc -l < $T/jbad.txt); echo "  javac pass $i: $(wc -l < $1) files, $n failing"
    [ $n -eq 0 ] && break
    grep -vxF -f $T/jbad.txt $1 > $T/jn.txt; mv $T/jn.txt $1
  done
}
kloop() { # $1 ktlist $2 javalist
  for i in $(seq 1 60); do
    rm -rf $T/kout; mkdir -p $T/kout
    java -Xmx8g -cp "$KC" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -Xjvm-default=all-compatibility -Xnullability-annotations=@android.annotation:warn -no-stdlib -no-reflect -jvm-target 17 -Xplugin=$PARC -d $T/kout -cp "$CP" $(cat $1) $(cat $2) $GEN $STUBS > $T/kerr.txt 2>&1
    grep -oE '^(error: )?[^ :]*\.kt:[0-9]+:[0-9]+: error' $T/kerr.txt | sed 's/^error: //' | cut -d: -f1 | sort -u > $T/kbad.txt
    n=$(wc -l < $T/kbad.txt); echo "  kotlinc pass $i: $(wc -l < $1) files, $n failing"
    if [ $n -eq 0 ] && grep -q "^exception:" $T/kerr.txt; then echo "  kotlinc crashed: see $T/kerr.txt"; exit 1; fi
    [ $n -eq 0 ] && break
    grep -vxF -f $T/kbad.txt $1 > $T/kn.txt; mv $T/kn.txt $1
  done
}
cp $T/java.txt $T/j.txt; javaloop $T/j.txt ""
cp $T/kt.txt $T/k.txt; kloop $T/k.txt $T/java.txt  # first with all Java sources, so Java-Kotlin cycles can settle
for round in 1 2 3; do
  cp $T/java.txt $T/j2.txt; javaloop $T/j2.txt $T/kout
  cp $T/kt.txt $T/k2.txt; kloop $T/k2.txt $T/j2.txt
  if cmp -s $T/j.txt $T/j2.txt && cmp -s $T/k.txt $T/k2.txt; then break; fi
  cp $T/j2.txt $T/j.txt; cp $T/k2.txt $T/k.txt
done
cat $T/j.txt $T/k.txt | sort > $T/ok.txt
echo "files of src/main/java that fail (must be none):"; cat $T/java.txt $T/kt.txt | grep '^src/main/java' | grep -vxF -f $T/ok.txt
grep '^src/pending/java' $T/ok.txt > $T/promote.txt
echo "pending files that now compile: $(wc -l < $T/promote.txt) (list: $T/promote.txt)"
if [ "$DRY" != "--dry" ]; then
  while read f; do d=src/main/java/${f#src/pending/java/}; mkdir -p $(dirname $d); git mv "$f" "$d"; done < $T/promote.txt
  # a .2 file moves with its main file
  find src/pending/java -name '*.2.java' -o -name '*.2.kt' | while read f; do m=${f/.2./.}; m=src/main/java/${m#src/pending/java/}; [ -f "$m" ] && { d=src/main/java/${f#src/pending/java/}; git mv "$f" "$d"; }; done
fi
