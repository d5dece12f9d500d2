#!/usr/bin/env python3
"""aapt v1 gives attr the first type id unless public.xml says otherwise, and refuses a table whose
first type is not attr. app.ids.ResourceIds holds attr ids of type 0x04, so every other type is
pinned after it: one public entry per type, in the res dir given as the first argument."""
import glob, os, re, sys
out, dirs = sys.argv[1], sys.argv[2:]
first = {}
for d in dirs:
    for sub in sorted(os.listdir(d)):
        kind = sub.split("-")[0]
        for f in sorted(glob.glob(f"{d}/{sub}/*")):
            if kind == "values":
                text = open(f, encoding="utf-8").read()
                for tag, name in re.findall(r'<(string|plurals|color|dimen|style|bool|integer|string-array|integer-array|array|declare-styleable|drawable|fraction)\s+name="([^"]+)"', text):
                    tag = {"string-array": "array", "integer-array": "array", "declare-styleable": None}.get(tag, tag)
                    if tag: first.setdefault(tag, name)
            else:
                first.setdefault(kind, os.path.basename(f).split(".")[0])
first["id"] = "type_pin"
os.makedirs(f"{out}/values", exist_ok=True)
with open(f"{out}/values/public.xml", "w") as w:
    w.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    <item type="id" name="type_pin" />\n')
    for i, (kind, name) in enumerate(sorted(first.items())):
        w.write(f'    <public type="{kind}" name="{name}" id="0x7f{i + 5:02x}0000" />\n')
    w.write('</resources>\n')
