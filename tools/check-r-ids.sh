#!/bin/sh
# Fails when a resource that aapt2 linked has another id than src/main/java/.../R.java gives it.
# R.java also names resources that nothing uses, so the check runs one way: every aapt2 symbol.
# usage: check-r-ids.sh target/aapt/R.txt src/main/java/com/seltabex/app/R.java
awk '
  FNR == NR { if ($1 == "int") linked[$2 "/" $3] = tolower($4); next }
  /class [a-z]+ *\{/ { type = $0; sub(/.*class /, "", type); sub(/ .*/, "", type) }
  {
    line = $0
    while (match(line, /[A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/)) {
      pair = substr(line, RSTART, RLENGTH); line = substr(line, RSTART + RLENGTH)
      split(pair, part, /[ =]+/); given[type "/" part[1]] = tolower(part[2])
    }
  }
  END {
    for (key in linked) {
      if (given[key] != linked[key]) { print "R.java id mismatch: " key " linked " linked[key] ", R.java " given[key]; bad = 1 }
      n++
    }
    if (!bad) print "R ids checked: " n " linked resources match R.java"
    exit bad
  }' "$1" "$2"
