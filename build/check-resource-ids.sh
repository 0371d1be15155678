#!/usr/bin/env bash
# Fails when a linked resource's id differs from the one the committed R.java files give it.
set -euo pipefail
apk=$1
top=$(cd "$(dirname "$0")/.." && pwd)
want=$(for r in "$top/src/main/java/com/jalvabex/odin/R.java" "$top/src/main/java/androidx/lifecycle/runtime/R.java"; do
  awk '/static final class/ { t = $5 }
       /public static int/ { n = $4; v = $6; sub(";", "", v);
         if (v !~ /^0x/) v = sprintf("0x%08x", v); print tolower(v), t "/" n }' "$r"
done | sort)
have=$(aapt dump resources "$apk" | awk '/spec resource 0x7f/ { n = $4; sub(/^[^:]*:/, "", n); sub(/:$/, "", n); print $3, n }' | sort)
missing=$(comm -23 <(echo "$want") <(echo "$have"))
if [ -n "$missing" ]; then
  echo "Resource ids differ from R.java:"; echo "$missing"; exit 1
fi
echo "resource ids: all $(echo "$want" | wc -l) R.java entries linked with their ids"
