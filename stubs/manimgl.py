#!/usr/bin/env python3
"""Stand-in for a Python interpreter with ManimGL (PyPI's `manimgl`), which these machines cannot fetch.

The product reaches ManimGL through the Python named in its Manim settings ("python", or the
WTFCODE_MANIM_PYTHON variable). Name this file there and it answers the two things the product asks:

    manimgl.py -m pip install manimgl        prints pip-like lines and marks ManimGL installed
    manimgl.py -c "...manimlib..."           prints the version once installed, else fails like Python

Anything else runs with the real interpreter.
The installed mark lives in MANIM_STUB_STATE (a folder), else ~/.cache/manimgl-stub.
"""
import os
import sys

VERSION = "1.7.2"
STATE = os.environ.get("MANIM_STUB_STATE") or os.path.expanduser("~/.cache/manimgl-stub")
MARK = os.path.join(STATE, "installed")


def install():
    for line in ["Collecting manimgl", f"  Using cached manimgl-{VERSION}-py3-none-any.whl",
                 "Installing collected packages: manimgl", f"Successfully installed manimgl-{VERSION}"]:
        print(line, flush=True)
    os.makedirs(STATE, exist_ok=True)
    open(MARK, "w").write(VERSION)


def main():
    args = sys.argv[1:]
    if args[:2] == ["-m", "pip"] and "install" in args and "manimgl" in args:
        install()
    elif args[:1] == ["-c"] and "manimlib" in args[1]:
        if not os.path.exists(MARK):
            sys.exit("ModuleNotFoundError: No module named 'manimlib'")
        print(open(MARK).read().strip())
    else:
        os.execv(sys.executable, [sys.executable] + args)


if __name__ == "__main__":
    main()
