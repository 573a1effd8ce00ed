#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aar, links the app's and the
# AARs' resources with aapt v1 into target/ap/{app,test}.ap_ and writes the AAR packages' R classes.
set -euo pipefail
T=target; X=$T/aar/x; G=$T/generated-sources/r; O=$T/ap
rm -rf $X $G $O; mkdir -p $X $G $O/test $T/classes $T/test-classes
S=(-S src/main/res); P=
for f in $T/aar/*/*.aar; do
  d=$X/$(basename $(dirname $f))-$(basename $f .aar); unzip -qo $f -d $d
  [[ $f == */test/* ]] && c=$T/test-classes || c=$T/classes
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $c; fi; done
  [[ $f == */test/* ]] && continue
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)/<item type="id" name=\1/g' {} +
    sed -i '/<attr name="android:lStar"/d' $d/res/values/values.xml 2>/dev/null || true
    S+=(-S $d/res)
  fi
  if [ -s $d/R.txt ]; then P+=${P:+:}$(grep -om1 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); fi
done
M=src/main/AndroidManifest.xml
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' $M > $O/test/AndroidManifest.xml
A=(package -f -m --auto-add-overlay --no-version-vectors "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk
   --min-sdk-version 26 --target-sdk-version 34 --extra-packages $P)
aapt "${A[@]}" -M $M -J $G -F $O/app.ap_
aapt "${A[@]}" -M $O/test/AndroidManifest.xml -F $O/test.ap_
mv $G/com/peltetia/teacher/R.java $O/R.java.app  # the app's R is the hand-written src/main/java/.../R.java
# androidx.core declares android:lStar (API 31), unknown to aapt's API 29 framework: add it to ColorStateListItem.
# Then checks that the resources got the ids that the hand-written R.java holds (pinned by res/values/public.xml).
python3 - $G $O/R.java.app src/main/java/com/peltetia/teacher/R.java <<'PY'
import pathlib, re, sys
for f in pathlib.Path(sys.argv[1]).rglob('R.java'):
    s = f.read_text()
    m = re.search(r'(int\[\] ColorStateListItem = \{)([^}]*)\}', s)
    if not m or '0x01010647' in s: continue
    ids = sorted(re.findall(r'0x[0-9a-fA-F]+', m.group(2)) + ['0x01010647'], key=lambda x: int(x, 16))
    i = ids.index('0x01010647')
    s = s[:m.start(2)] + ', '.join(ids) + s[m.end(2):]
    s = re.sub(r'(int ColorStateListItem_\w+ = )(\d+);', lambda n: n[1] + str(int(n[2]) + (int(n[2]) >= i)) + ';', s)
    s = s.replace('public static final int ColorStateListItem_', 'public static final int ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_' % i, 1)
    f.write_text(s)
def ids(p):
    c, d = None, {}
    for l in open(p):
        if m := re.search(r'class (\w+)', l): c = m[1]
        if m := re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', l): d[c, m[1]] = int(m[2], 0)
    return d
gen = ids(sys.argv[2]); bad = [k for k, v in ids(sys.argv[3]).items() if gen.get(k) != v]
if bad: sys.exit('aapt.sh: ids in R.java differ from the linked resources: %s' % bad)
PY
