#!/usr/bin/env bash
# The Android build step that Gradle's Android plugin would do, for Maven with Debian's aapt
# (../shared/android-build.md): each AAR's classes into target/classes, each library's res rewritten
# for aapt, a public.xml generated from the committed R.java so that aapt gives R.java's numbers,
# one aapt link into target/resources.ap_, and the libraries' R classes as generated sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_R=src/main/java/com/elnenex/proautodijitalgarage/R.java
mkdir -p "$T/classes" "$T/aar-x" "$T/libres" "$T/res-public/values"

# 1. The AARs: classes on the class path, res copied without folders qualified -v30 and up.
if [ ! -f "$T/aar-x/.done" ]; then
  for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      mkdir -p "$T/libres/$name/res"
      for folder in "$dir"/res/*; do
        [[ "$(basename "$folder")" =~ -v([0-9]+)$ ]] && [ "${BASH_REMATCH[1]}" -ge 30 ] && continue
        cp -r "$folder" "$T/libres/$name/res/"
      done
    fi
  done
  # aapt is older than these resources: macros inlined, ids declared as items, and the forms it
  # can't read rewritten.
  find "$T/libres" -path '*/values*/*.xml' -print0 | xargs -0 perl -0777 -ne \
    'while (/<macro name="([^"]+)">(.*?)<\/macro>/gs) { print "$1\t$2\n" }' > "$T/macros.tsv"
  find "$T/libres" -name '*.xml' -print0 | xargs -0 perl -0777 -i -pe '
    BEGIN { local $/ = "\n"; open my $m, "<", "'"$T"'/macros.tsv"; while (<$m>) { chomp; my ($k, $v) = split /\t/, $_, 2; $macro{$k} = $v } }
    s/\@macro\/([\w.]+)/$macro{$1}/g;
    if ($ARGV =~ m{/values[^/]*/}) {
      s/\s*<macro name="[^"]+">.*?<\/macro>//gs;
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/<attr [^>]*name="android:lStar"[^>]*\/>/<attr format="float" name="android_lStar"\/>/g;
      s{(<attr [^>]*name="android:[^"]*"[^>]*>)}{ my $a = $1; $a =~ s/\s+format="[^"]*"//; $a }ge;
      s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    }
    s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
  '
  touch "$T/aar-x/.done"
fi

# 2. values/public.xml from R.java: every id declared and pinned; any other type pinned where
# src/main/res defines it (a style's R name turns its dots into underscores).
perl -ne '
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" }
  if (/public static final class (\w+)/) { $type = $1; next }
  next unless $type && $type ne "styleable" && /public static int (\w+) = (\d+);/;
  my ($name, $id) = ($1, sprintf("0x%08x", $2));
  if ($type eq "id") { print "  <item type=\"id\" name=\"$name\"/>\n" }
  elsif ($type eq "style") { $name =~ s/_/./g; next unless `grep -rl "<style name=\\"$name\\"" src/main/res/values* 2>/dev/null` }
  elsif ($type =~ /^(string|color|attr|dimen|bool|integer)$/) { next unless `grep -rl "<$type name=\\"$name\\"" src/main/res/values* 2>/dev/null` }
  else { my @files = glob("src/main/res/$type*/$name.*"); next unless @files }
  print "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>\n";
  END { print "</resources>\n" }
' "$APP_R" > "$T/res-public/values/public.xml"

# 3. One aapt link. --extra-packages names every library whose code reads its own R class.
packages=$(for d in "$T"/aar-x/*; do
  [ -s "$d/R.txt" ] && perl -ne 'print "$1\n" if /package="([^"]+)"/' "$d/AndroidManifest.xml"
done | sort -u | paste -sd:)
libres=()
for d in "$T"/libres/*; do libres+=(-S "$d/res"); done
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$T/res-public" "${libres[@]}" --auto-add-overlay --extra-packages "$packages" \
  -I "$FRAMEWORK" -F "$T/resources.ap_"
# The app's own R is the committed one.
rm "$T/generated-sources/r/com/elnenex/proautodijitalgarage/R.java"
