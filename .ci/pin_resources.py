#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives each resource
under src/main/res the id that the committed R.java holds."""
import os, re

RES = "src/main/res"
R = "src/main/java/com/obralix/mobomusic/player/R.java"
ids, cls = {}, None
for line in open(R):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        cls = m.group(1)
    m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
    if m and cls != "styleable":
        ids[(cls, m.group(1))] = m.group(2)

found, layout_ids = set(), set()
for d in sorted(os.listdir(RES)):
    kind = d.split("-")[0]
    for f in sorted(os.listdir(os.path.join(RES, d))):
        path = os.path.join(RES, d, f)
        text = open(path, encoding="utf-8", errors="replace").read()
        if kind == "values":
            if f in ("public.xml", "ids.xml"):
                continue
            for t, n in re.findall(r"<(string|color|dimen|style|plurals|attr|drawable|string-array|array)\s+name=\"([^\"]+)\"", text):
                found.add(({"string-array": "array"}.get(t, t), n))
            for t, n in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"([^\"]+)\"", text):
                found.add((t, n))
        else:
            found.add((kind, f.split(".")[0]))
        layout_ids.update(re.findall(r"@\+id/(\w+)", text))
found.update(("id", n) for n in layout_ids)

pins = sorted((t, n.replace(".", "_"), n) for t, n in found if (t, n.replace(".", "_")) in ids)
with open(os.path.join(RES, "values/public.xml"), "w") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for t, key, n in pins:
        out.write(f"    <public type=\"{t}\" name=\"{n}\" id=\"{ids[(t, key)]}\"/>\n")
    out.write("</resources>\n")
with open(os.path.join(RES, "values/ids.xml"), "w") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for n in sorted(layout_ids):
        if ("id", n) in ids:
            out.write(f"    <item type=\"id\" name=\"{n}\"/>\n")
    out.write("</resources>\n")
