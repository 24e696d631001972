#!/usr/bin/env python3
"""Stand-in for a Python interpreter with ManimGL (PyPI's `manimgl`), which these machines cannot fetch.

The product reaches ManimGL through the Python named in its Manim settings ("python", or the
WTFCODE_MANIM_PYTHON variable). Name this file there and it answers the three things the product asks:

    manimgl.py -m pip install manimgl        prints pip-like lines and marks ManimGL installed
    manimgl.py -c "...manimlib..."           prints the version once installed, else fails like Python
    manimgl.py -m manimlib scene.py Name -w [-l|-m|--hd] --video_dir DIR --file_name NAME

A render reads the scene with `ast`: each shape or text built in construct() appears in turn, in
its color, and each play()/wait() lasts its run time. With ffmpeg on PATH it writes DIR/NAME.mp4,
else a PNG still of the last frame, DIR/NAME.png. Anything else runs with the real interpreter.
The installed mark lives in MANIM_STUB_STATE (a folder), else ~/.cache/manimgl-stub.
"""
import ast
import os
import shutil
import struct
import subprocess
import sys
import zlib

VERSION = "1.7.2"
STATE = os.environ.get("MANIM_STUB_STATE") or os.path.expanduser("~/.cache/manimgl-stub")
MARK = os.path.join(STATE, "installed")
COLORS = {"WHITE": (255, 255, 255), "BLUE": (88, 196, 221), "RED": (252, 98, 85), "GREEN": (131, 193, 103),
          "YELLOW": (255, 255, 0), "ORANGE": (255, 134, 47), "PURPLE": (154, 114, 172), "TEAL": (92, 208, 179),
          "PINK": (209, 71, 189), "GREY": (136, 136, 136), "GRAY": (136, 136, 136), "GOLD": (240, 172, 95)}
SHAPES = {"Circle", "Dot", "Square", "Rectangle", "Triangle", "Line", "Arrow", "Text", "Tex", "TexText", "MathTex"}
SIZES = {"-l": (854, 480), "-m": (1280, 720), "--hd": (1920, 1080)}


def install():
    for line in ["Collecting manimgl", f"  Using cached manimgl-{VERSION}-py3-none-any.whl",
                 "Installing collected packages: manimgl", f"Successfully installed manimgl-{VERSION}"]:
        print(line, flush=True)
    os.makedirs(STATE, exist_ok=True)
    open(MARK, "w").write(VERSION)


def beats(tree, name):
    """The scene as a list of (objects shown, seconds), one per play() or wait() of construct()."""
    scene = next((n for n in ast.walk(tree) if isinstance(n, ast.ClassDef) and n.name == name), None)
    if scene is None:
        sys.exit(f"manimlib: no scene named {name}")
    shown, out = [], []
    for node in ast.walk(scene):
        if not isinstance(node, ast.Call):
            continue
        func = node.func.id if isinstance(node.func, ast.Name) else getattr(node.func, "attr", "")
        kw = {k.arg: k.value for k in node.keywords}
        if func in SHAPES:
            color = kw.get("color")
            color = color.id if isinstance(color, ast.Name) else "WHITE" if func.startswith("T") else "BLUE"
            text = node.args[0].value if node.args and isinstance(node.args[0], ast.Constant) else ""
            shown.append((func, COLORS.get(color, COLORS["WHITE"]), str(text), node.lineno))
        elif func in ("play", "wait"):
            seconds = kw.get("run_time") or (node.args[0] if func == "wait" and node.args else None)
            out.append((node.lineno, float(seconds.value) if isinstance(seconds, ast.Constant) else 1.0))
    # ast.walk is breadth-first: place each beat after the objects built above its line.
    return [([s for s in shown if s[3] < line], seconds) for line, seconds in sorted(out)] or [(shown, 1.0)]


def frame(objects, width, height):
    pixels = bytearray(width * height * 3)
    slot = width // max(len(objects), 1)

    def fill(x0, y0, x1, y1, color, inside=lambda x, y: True):
        for y in range(max(y0, 0), min(y1, height)):
            for x in range(max(x0, 0), min(x1, width)):
                if inside(x, y):
                    pixels[(y * width + x) * 3:(y * width + x) * 3 + 3] = bytes(color)

    for i, (kind, color, text, _) in enumerate(objects):
        cx, cy, r = slot * i + slot // 2, height // 2, min(slot, height) // 4
        if kind in ("Circle", "Dot"):
            r = r if kind == "Circle" else max(r // 4, 2)
            fill(cx - r, cy - r, cx + r, cy + r, color, lambda x, y: (x - cx) ** 2 + (y - cy) ** 2 <= r * r)
        elif kind in ("Square", "Rectangle"):
            fill(cx - r, cy - (r if kind == "Square" else r // 2), cx + r, cy + (r if kind == "Square" else r // 2), color)
        elif kind == "Triangle":
            fill(cx - r, cy - r, cx + r, cy + r, color, lambda x, y: abs(x - cx) <= (y - (cy - r)) / 2)
        elif kind in ("Line", "Arrow"):
            fill(cx - r, cy - 2, cx + r, cy + 2, color)
        else:  # text: one bar per character
            step = max(min(2 * r // max(len(text), 1), 12), 3)
            for j, ch in enumerate(text):
                if not ch.isspace():
                    fill(cx - r + j * step, cy - 8, cx - r + j * step + step - 1, cy + 8, color)
    return bytes(pixels)


def png(path, data, width, height):
    rows = b"".join(b"\0" + data[y * width * 3:(y + 1) * width * 3] for y in range(height))
    chunk = lambda tag, body: struct.pack(">I", len(body)) + tag + body + struct.pack(">I", zlib.crc32(tag + body))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def render(args):
    if not os.path.exists(MARK):
        sys.exit("ModuleNotFoundError: No module named 'manimlib'")
    script, name = args[0], args[1]
    option = lambda flag, default: args[args.index(flag) + 1] if flag in args else default
    out_dir, file_name = option("--video_dir", "videos"), option("--file_name", name)
    width, height = next((SIZES[f] for f in SIZES if f in args), SIZES["-l"])
    scene = beats(ast.parse(open(script).read(), script), name)
    os.makedirs(out_dir, exist_ok=True)
    if shutil.which("ffmpeg"):
        target, fps = os.path.join(out_dir, file_name + ".mp4"), 10
        encode = subprocess.Popen(["ffmpeg", "-loglevel", "error", "-y", "-f", "rawvideo", "-pix_fmt", "rgb24",
                                   "-s", f"{width}x{height}", "-r", str(fps), "-i", "-", "-pix_fmt", "yuv420p", target],
                                  stdin=subprocess.PIPE)
        for objects, seconds in scene:
            still = frame(objects, width, height)
            for _ in range(max(int(seconds * fps), 1)):
                encode.stdin.write(still)
        encode.stdin.close()
        if encode.wait() != 0:
            sys.exit("ffmpeg could not write the video")
    else:
        target = os.path.join(out_dir, file_name + ".png")
        png(target, frame(scene[-1][0], width, height), width, height)
    print(f"File ready at {target}", flush=True)


def main():
    args = sys.argv[1:]
    if args[:2] == ["-m", "pip"] and "install" in args and "manimgl" in args:
        install()
    elif args[:1] == ["-c"] and "manimlib" in args[1]:
        if not os.path.exists(MARK):
            sys.exit("ModuleNotFoundError: No module named 'manimlib'")
        print(open(MARK).read().strip())
    elif args[:2] == ["-m", "manimlib"]:
        render(args[2:])
    else:
        os.execv(sys.executable, [sys.executable] + args)


if __name__ == "__main__":
    main()
