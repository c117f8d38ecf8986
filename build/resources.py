#!/usr/bin/env python3
"""Packs manifest, res/ and assets/ into the resource APK that Robolectric loads.

R.java (and res/values/public.xml, which pins every resource to R.java's id) numbers the types
from 0x01 (anim), the way aapt2 does. Debian's aapt (aapt1) refuses any table whose first type is
not "attr", so this script hands aapt a copy of res/ whose public.xml numbers the types one
higher, then moves every type id, and every reference to one of the app's resources in the table
and in the compiled XML files, one lower again, dropping the leading "attr" type. The result
carries exactly R.java's ids, as `aapt dump resources` shows.

usage: resources.py SRC_MAIN FRAMEWORK_RES OUTPUT_APK
"""
import os, re, shutil, struct, subprocess, sys, zipfile

src, framework, output = sys.argv[1:4]
work = output + ".work"
shutil.rmtree(work, ignore_errors=True)
shutil.copytree(os.path.join(src, "res"), os.path.join(work, "res"))
public = os.path.join(work, "res", "values", "public.xml")
text = open(public, encoding="utf-8").read()
open(public, "w", encoding="utf-8").write(re.sub(
    r'id="0x7f([0-9a-f]{2})', lambda m: 'id="0x7f%02x' % (int(m.group(1), 16) + 1), text))
shifted = os.path.join(work, "shifted.apk")
subprocess.run(["aapt", "package", "-f", "-M", os.path.join(src, "AndroidManifest.xml"),
                "-S", os.path.join(work, "res"), "-A", os.path.join(src, "assets"),
                "-I", framework, "-F", shifted], check=True)


def ref(value):
    """0x7fTTEEEE of the shifted table to 0x7f(TT-1)EEEE."""
    return value - 0x10000 if value >> 24 == 0x7f else value


def fix_value(data, at):
    # Res_value: size(2) res0(1) dataType(1) data(4); reference, attribute, dynamic reference.
    if data[at + 3] in (0x01, 0x02, 0x07):
        struct.pack_into("<I", data, at + 4, ref(struct.unpack_from("<I", data, at + 4)[0]))


def pool_strings(chunk):
    _, header, size, count, styles, flags, start, _ = struct.unpack_from("<HHIIIIII", chunk, 0)
    offsets = struct.unpack_from("<%dI" % count, chunk, header)
    strings = []
    for offset in offsets:
        at = start + offset
        if flags & 0x100:
            at += 2 if chunk[at] & 0x80 else 1
            length = chunk[at] & 0x7f
            if chunk[at] & 0x80:
                length = (length << 8) | chunk[at + 1]
                at += 1
            strings.append(bytes(chunk[at + 1:at + 1 + length]).decode("utf-8"))
        else:
            length = struct.unpack_from("<H", chunk, at)[0]
            strings.append(bytes(chunk[at + 2:at + 2 + 2 * length]).decode("utf-16-le"))
    return strings


def pool(strings):
    body = b""
    offsets = []
    for value in strings:
        offsets.append(len(body))
        encoded = value.encode("utf-16-le")
        body += struct.pack("<H", len(encoded) // 2) + encoded + b"\0\0"
    body += b"\0" * (-len(body) % 4)
    start = 28 + 4 * len(strings)
    return struct.pack("<HHIIIIII", 1, 28, start + len(body), len(strings), 0, 0, start, 0) + \
        struct.pack("<%dI" % len(strings), *offsets) + body


def fix_table(table):
    table = bytearray(table)
    header = struct.unpack_from("<H", table, 2)[0]
    at = header
    out = bytearray(table[:header])
    while at < len(table):
        kind, chunk_header, size = struct.unpack_from("<HHI", table, at)
        chunk = bytearray(table[at:at + size])
        if kind == 0x0200:
            chunk = fix_package(chunk)
        out += chunk
        at += size
    struct.pack_into("<I", out, 4, len(out))
    return bytes(out)


def fix_package(package):
    header = struct.unpack_from("<H", package, 2)[0]
    type_strings, last_type, key_strings = struct.unpack_from("<III", package, 268)
    types = pool_strings(package[type_strings:])
    assert types[0] == "attr", types
    head = bytearray(package[:header])
    keys_size = struct.unpack_from("<I", package, key_strings + 4)[0]
    keys = package[key_strings:key_strings + keys_size]
    new_types = pool(types[1:])
    struct.pack_into("<III", head, 268, header, len(types) - 1, header + len(new_types))
    struct.pack_into("<I", head, 280, max(0, struct.unpack_from("<I", head, 280)[0]))
    body = bytearray()
    at = key_strings + keys_size
    while at < len(package):
        kind, chunk_header, size = struct.unpack_from("<HHI", package, at)
        chunk = bytearray(package[at:at + size])
        at += size
        if chunk[8] == 1:
            continue  # the empty "attr" type
        chunk[8] -= 1
        if kind == 0x0201:
            count, entries = struct.unpack_from("<II", chunk, 12)
            for offset in struct.unpack_from("<%dI" % count, chunk, chunk_header):
                if offset == 0xFFFFFFFF:
                    continue
                entry = entries + offset
                entry_size, flags = struct.unpack_from("<HH", chunk, entry)
                if flags & 1:
                    parent, maps = struct.unpack_from("<II", chunk, entry + 8)
                    struct.pack_into("<I", chunk, entry + 8, ref(parent))
                    for index in range(maps):
                        item = entry + entry_size + 12 * index
                        struct.pack_into("<I", chunk, item, ref(struct.unpack_from("<I", chunk, item)[0]))
                        fix_value(chunk, item + 4)
                else:
                    fix_value(chunk, entry + entry_size)
        body += chunk
    result = head + new_types + keys + body
    struct.pack_into("<I", result, 4, len(result))
    return result


def fix_xml(xml):
    xml = bytearray(xml)
    at = struct.unpack_from("<H", xml, 2)[0]
    while at < len(xml):
        kind, header, size = struct.unpack_from("<HHI", xml, at)
        if kind == 0x0102:
            start, attribute_size, count = struct.unpack_from("<HHH", xml, at + header + 8)
            for index in range(count):
                fix_value(xml, at + header + start + attribute_size * index + 12)
        at += size
    return bytes(xml)


with zipfile.ZipFile(shifted) as source, zipfile.ZipFile(output, "w") as target:
    for item in source.infolist():
        data = source.read(item.filename)
        if item.filename == "resources.arsc":
            data = fix_table(data)
        elif item.filename.endswith(".xml") and data[:2] == b"\x03\x00":
            data = fix_xml(data)
        target.writestr(item, data)
shutil.rmtree(work)
