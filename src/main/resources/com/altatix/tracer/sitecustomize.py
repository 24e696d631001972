# The python-sampler adapter: Python imports this at start when its folder is on PYTHONPATH.
# A daemon thread writes every thread's stack, innermost frame first, to WTFCODE_SAMPLES.
import os, sys, threading, time

_out = os.environ.get("WTFCODE_SAMPLES")
if _out:
    _every = int(os.environ.get("WTFCODE_SAMPLE_MS", "20")) / 1000.0

    def _sample():
        me = threading.get_ident()
        with open(_out, "a", buffering=1) as out:
            out.write("pid %d\n" % os.getpid())
            while True:
                time.sleep(_every)
                stacks = []
                for ident, frame in sys._current_frames().items():
                    if ident == me:
                        continue
                    names = []
                    while frame is not None:
                        code = frame.f_code
                        names.append("%s\t%s" % (code.co_name, code.co_filename))
                        frame = frame.f_back
                    stacks.append("\x1f".join(names))
                out.write("sample " + "\x1e".join(stacks) + "\n")

    threading.Thread(target=_sample, name="wtfcode-sampler", daemon=True).start()
