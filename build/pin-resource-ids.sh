#!/usr/bin/env bash
# Pins every resource id that the committed R.java files give, for aapt: writes into the folder $1
# a public.xml line for every entry, an ids.xml item for every id, and a placeholder value for each
# entry that src/main/res does not define (aapt honours public.xml only for defined names).
set -euo pipefail
out=$1
top=$(cd "$(dirname "$0")/.." && pwd)
res=$top/src/main/res
rm -rf "$out"; mkdir -p "$out/values"

# type name id, one line per entry of every committed R.java
entries() {
  for r in "$top/src/main/java/com/jalvabex/odin/R.java" "$top/src/main/java/androidx/lifecycle/runtime/R.java"; do
    awk '/static final class/ { t = $5 }
         /public static int/ { n = $4; v = $6; sub(";", "", v);
           if (v !~ /^0x/) v = sprintf("0x%08x", v); print t, n, v }' "$r"
  done
}

# is $2 of type $1 defined in src/main/res?
defined() {
  local t=$1 n=$2
  case $t in
    id) return 1 ;;
    drawable|layout|xml) compgen -G "$res/$t*/$n.*" > /dev/null && return 0 ;;
  esac
  grep -qsE "<($t|item type=\"$t\") name=\"$n\"" "$res"/values*/*.xml
}

{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  entries | while read -r t n v; do echo "  <public type=\"$t\" name=\"$n\" id=\"$v\"/>"; done
  echo '</resources>'
} > "$out/values/public.xml"

{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  entries | while read -r t n v; do
    if [ "$t" = id ]; then echo "  <item type=\"id\" name=\"$n\"/>"; continue; fi
    defined "$t" "$n" && continue
    case $t in
      string) echo "  <string name=\"$n\">$n</string>" ;;
      style) echo "  <style name=\"$n\"/>" ;;
      *) echo "  <item type=\"$t\" name=\"$n\">@null</item>" ;;
    esac
  done
  echo '</resources>'
} > "$out/values/ids.xml"
