#!/usr/bin/env python3
"""STAND-IN for the car head unit (HU) the app talks to; it is not the real device.

It plays the HU's three network services for tests and manual runs:
  * the Telnet shell (TCP 23): no login, no echo (with --echo: offers WILL ECHO and echoes each
    command line, as a telnetd with echo on). It is NOT a real shell: it parses the command
    lines the app sends (; && || ( ) redirections, quotes, $(...)) and answers each command
    (echo, printf, wget/curl, ls, wc, test, rm, chmod, cat, pm, monkey, am, getprop ...) from
    its own state;
  * the ADB daemon over TCP (5555): CNXN/OPEN/OKAY/WRTE/CLSE framing, `shell:` and `sync:` SEND;
  * the wireless Android Auto port (5288): counts the bytes it gets and echoes them back.
Its device filesystem is a temp folder of its own (any absolute path maps into it). Nothing a
client sends is run on this machine; `pm install` only reads the APK with `aapt dump badging`.
Initial data (VIN, android id, preinstalled packages, props) comes from headunit.json.

Control on stdin, one line each, answered with one line on stdout:
  trigger HOST PORT  -> TRIGGER ok | TRIGGER failed <reason>
  state              -> one JSON object line
Stdout also carries one line per notable event (INSTALLED pkg, LAUNCHED pkg, AA connected ...).
"""
import argparse, json, os, re, shutil, signal, socket, stat, struct, subprocess, sys
import tempfile, threading, time, urllib.request, zipfile

VEHICLE_INFO = "/sys/devices/system/canbus_pin_interface.0/vehicle_info"
PROMPT = "hu:/ # "
_out_lock = threading.Lock()


def say(line):
    with _out_lock:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


class Device:
    """Packages, props and the temp folder standing in for the HU filesystem."""

    def __init__(self, data):
        self.lock = threading.RLock()
        self.root = tempfile.mkdtemp(prefix="headunit-")
        self.android_id = data["android_id"]
        self.props = dict(data.get("props", {}))
        self.system = set(data.get("packages", []))
        self.installed = set(self.system)
        self.running, self.launched, self.stopped = set(), [], []
        self.aa = {"aa_connections": 0, "aa_bytes_received": 0, "aa_bytes_sent": 0, "aa_stop_signals": 0}
        for d in ("/data/local/tmp", "/sdcard", os.path.dirname(VEHICLE_INFO)):
            os.makedirs(self.path(d), exist_ok=True)
        with open(self.path(VEHICLE_INFO), "w") as f:
            f.write("VIN=%s\n" % data["vin"])

    def path(self, p):
        return os.path.join(self.root, os.path.normpath("/" + p).lstrip("/"))

    def snapshot(self):
        with self.lock:
            files = {}
            for d, _, names in os.walk(self.root):
                for n in names:
                    full = os.path.join(d, n)
                    files["/" + os.path.relpath(full, self.root)] = os.path.getsize(full)
            return dict(self.aa, installed=sorted(self.installed),
                        user_installed=sorted(self.installed - self.system),
                        running=sorted(self.running), launched=list(self.launched),
                        stopped=list(self.stopped), props=dict(self.props), files=files,
                        temp_dir=self.root)


# ---------------------------------------------------------------- command-line parsing

class ShellSyntax(Exception):
    pass


class ShellExit(Exception):
    pass


def tokenize(s):
    """Tokens: ("op", text), ("redir", fd, target) and ("word", parts)."""
    toks, i = [], 0
    while i < len(s):
        m = re.match(r"\s+|&&|\|\||[;()&|]|(\d*)>\s*(&\d+|[^\s;()&|<>]+)", s[i:])
        if m and m.group(2):
            toks.append(("redir", int(m.group(1) or 1), m.group(2)))
        elif m and m.group().strip():
            toks.append(("op", m.group()))
        elif not m and s[i] in "<>":
            raise ShellSyntax("unsupported redirection")
        elif not m:
            word, i = read_word(s, i)
            toks.append(("word", word))
            continue
        i += m.end()
    return toks


def match_paren(s, i):
    """Index of the ')' closing a '$(' whose body starts at i."""
    depth, quote = 1, None
    for j in range(i, len(s)):
        if quote:
            quote = None if s[j] == quote else quote
        elif s[j] in "'\"":
            quote = s[j]
        else:
            depth += {"(": 1, ")": -1}.get(s[j], 0)
            if depth == 0:
                return j
    raise ShellSyntax("unterminated $(")


def read_word(s, i):
    """Parts: ("lit"|"q", text) for unquoted/quoted text, ("sub"|"qsub", cmd) for $(cmd)."""
    parts, quote = [], None
    while i < len(s) and (quote or s[i] not in " \t\r\n;()&|<>"):
        c = s[i]
        if s.startswith("$(", i) and quote != "'":
            j = match_paren(s, i + 2)
            parts.append(("qsub" if quote else "sub", s[i + 2:j]))
            i = j + 1
        elif c in "'\"" and quote in (None, c):
            quote = None if quote else c
            parts.append(("q", ""))
            i += 1
        elif c == "\\" and quote != "'" and i + 1 < len(s) and (not quote or s[i + 1] in '"\\$`'):
            parts.append(("q", s[i + 1]))
            i += 2
        else:
            parts.append(("q" if quote else "lit", c))
            i += 1
    if quote:
        raise ShellSyntax("unterminated quoted string")
    return parts, i


def op_at(toks, pos):
    return toks[pos][1] if pos < len(toks) and toks[pos][0] == "op" else None


def parse(toks, pos=0, nested=False):
    """("list", [chain...]), a chain being [(None|"&&"|"||", command)...]. Returns (node, pos)."""
    chains = []
    while pos < len(toks) and op_at(toks, pos) != ")":
        if op_at(toks, pos) in (";", "&"):
            pos += 1
            continue
        chain, link = [], None
        while True:
            cmd, pos = parse_command(toks, pos)
            chain.append((link, cmd))
            link = op_at(toks, pos)
            if link not in ("&&", "||"):
                break
            pos += 1
        chains.append(chain)
        if link in ("(", "|") or (pos < len(toks) and not link):
            raise ShellSyntax("unexpected '%s'" % (link or "word"))
    if nested != (pos < len(toks)):
        raise ShellSyntax("unbalanced parentheses")
    return ("list", chains), pos


def parse_command(toks, pos):
    """("group", list, redirs) or ("simple", words, redirs)."""
    if op_at(toks, pos) == "(":
        body, pos = parse(toks, pos + 1, True)
        node, pos = ("group", body, []), pos + 1
    else:
        node = ("simple", [], [])
    while pos < len(toks) and toks[pos][0] in ("word", "redir"):
        if toks[pos][0] == "word" and node[0] == "group":
            raise ShellSyntax("unexpected word after ')'")
        node[1 if toks[pos][0] == "word" else 2].append(toks[pos])
        pos += 1
    if node == ("simple", [], []):
        raise ShellSyntax("unexpected '%s'" % (op_at(toks, pos) or "end of line"))
    return node, pos


def printf_format(fmt, args):
    out, args, i = [], list(args), 0
    while i < len(fmt):
        c = fmt[i]
        if c == "\\" and i + 1 < len(fmt):
            m = re.match(r"[0-7]{1,3}", fmt[i + 1:])
            if m:
                out.append(chr(int(m.group(), 8))); i += 1 + m.end(); continue
            out.append({"n": "\n", "t": "\t", "r": "\r", "\\": "\\"}.get(fmt[i + 1], fmt[i:i + 2])); i += 2
        elif c == "%" and i + 1 < len(fmt):
            out.append("%" if fmt[i + 1] == "%" else (args.pop(0) if args else "")); i += 2
        else:
            out.append(c); i += 1
    return "".join(out)


def options(args, with_value=()):
    """Splits args into ({option: value-or-True}, positionals)."""
    opts, pos, it = {}, [], iter(args)
    for a in it:
        if a in with_value:
            opts[a] = next(it, "")
        elif a.startswith("-") and len(a) > 1:
            opts[a] = True
        else:
            pos.append(a)
    return opts, pos


# ---------------------------------------------------------------- command handling

class Shell:
    """Runs one command line against the Device; stdout and stderr both go to the caller."""

    def __init__(self, dev):
        self.dev = dev

    def run_line(self, line):
        """Returns (output, exited)."""
        out = []
        try:
            self.execute(parse(tokenize(line))[0], {1: out.append, 2: out.append})
        except ShellSyntax as e:
            out.append("sh: syntax error: %s\n" % e)
        except ShellExit:
            return "".join(out), True
        return "".join(out), False

    def capture(self, text, fds):
        out = []
        try:
            self.execute(parse(tokenize(text))[0], {1: out.append, 2: fds[2]})
        except ShellExit:
            pass
        return "".join(out).rstrip("\n")

    def expand(self, word, fds):
        fields, quoted = [""], False
        for kind, text in word:
            if kind == "sub":  # unquoted $(...) is split into fields
                pieces = re.split(r"\s+", self.capture(text, fds))
                fields[-1] += pieces[0]
                fields.extend(pieces[1:])
            else:
                fields[-1] += self.capture(text, fds) if kind == "qsub" else text
                quoted = quoted or kind != "lit"
        return [f for f in fields if f] or ([""] if quoted else [])

    def execute(self, node, fds):
        if node[0] == "list":
            status = 0
            for chain in node[1]:
                for link, cmd in chain:
                    if link is None or (link == "&&") == (status == 0):
                        status = self.execute(cmd, fds)
            return status
        fds, null = dict(fds), (lambda t: None)
        for _, fd, target in node[2]:  # the app only uses 2>&1, 2>/dev/null and >/dev/null
            if target != "/dev/null" and not target.startswith("&"):
                fds[2]("sh: only /dev/null and &N redirections are supported here\n")
                return 1
            fds[fd] = fds.get(int(target[1:]), null) if target.startswith("&") else null
        if node[0] == "group":
            return self.execute(node[1], fds)
        argv = [a for w in node[1] for a in self.expand(w[1], fds)]
        return self.command(argv, fds[1], fds[2]) if argv else 0

    def command(self, argv, out, err):
        name, args = argv[0], argv[1:]
        if name == "toybox" and args:
            name, args = args[0], args[1:]
        if name == "exit":
            raise ShellExit()
        if name in ("true", "false", "sync", "stty"):
            return 1 if name == "false" else 0
        handler = getattr(self, "c_" + name, None)
        if handler is None:
            err("sh: %s: not found\n" % name)
            return 127
        try:
            return handler(args, out, err)
        except (ShellExit, ShellSyntax):
            raise
        except Exception as e:  # a stand-in bug must not end the session
            err("sh: %s: %s\n" % (name, e))
            return 1

    def c_echo(self, a, out, err):
        out(" ".join(a) + "\n")
        return 0

    def c_printf(self, a, out, err):
        out(printf_format(a[0], a[1:]) if a else "")
        return 0 if a else 1

    # -- files: every path maps into the temp folder
    def files(self, cmd, paths, err, want=os.path.exists):
        """Yields (path, real path) for the paths that pass want(); reports the others."""
        for p in paths:
            real = self.dev.path(p)
            if want(real):
                yield p, real
            else:
                err("%s: %s: No such file or directory\n" % (cmd, p))
                self.failed = True

    def fetch(self, tool, a, value_opt, err):
        opts, pos = options(a, (value_opt,))
        dest, url = opts.get(value_opt), (pos[0] if pos else "")
        try:
            if not dest or not url:
                raise ValueError("missing output path or URL")
            opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))
            with opener.open(url, timeout=60) as r:
                data = r.read()
            with open(self.dev.path(dest), "wb") as f:
                f.write(data)
        except Exception as e:
            err("%s %s\n" % (tool, getattr(e, "reason", e)))
            return None
        say("DOWNLOADED %s %d" % (dest, len(data)))
        return dest

    def c_wget(self, a, out, err):
        dest = self.fetch("wget:", a, "-O", err)
        if dest:
            err("saving to '%s'\n'%s' saved\n" % (dest, dest))
        return 0 if dest else 1

    def c_curl(self, a, out, err):
        return 0 if self.fetch("curl: (7)", a, "-o", err) else 7

    def c_ls(self, a, out, err):
        opts, paths = options(a)
        self.failed, long_form = False, any("l" in o for o in opts)

        def show(real, shown):
            st = os.stat(real)
            when = time.strftime("%Y-%m-%d %H:%M", time.localtime(st.st_mtime))
            out("%s 1 root root %8d %s %s\n" % (stat.filemode(st.st_mode), st.st_size, when, shown)
                if long_form else shown + "\n")
        for p, real in self.files("ls", paths or ["/"], err):
            for n in sorted(os.listdir(real)) if os.path.isdir(real) else [None]:
                show(os.path.join(real, n), n) if n else show(real, p)
        return 1 if self.failed else 0

    def c_wc(self, a, out, err):
        opts, paths = options(a)
        self.failed = False
        for p, real in self.files("wc", paths, err, os.path.isfile):
            with open(real, "rb") as f:
                data = f.read()
            counts = [len(data)] if "-c" in opts else [data.count(b"\n"), len(data.split()), len(data)]
            out("%s %s\n" % (" ".join(map(str, counts)), p))
        return 1 if self.failed else 0

    def c_test(self, a, out, err):
        tests = {"-s": lambda r: os.path.isfile(r) and os.path.getsize(r) > 0, "-e": os.path.exists,
                 "-f": os.path.isfile, "-d": os.path.isdir}
        if len(a) == 2 and a[0] in tests:
            return 0 if tests[a[0]](self.dev.path(a[1])) else 1
        if len(a) == 3 and a[1] in ("=", "!="):
            return 0 if (a[0] == a[2]) == (a[1] == "=") else 1
        err("test: unsupported expression\n")
        return 2

    def c_rm(self, a, out, err):
        opts, paths = options(a)
        self.failed, force = False, any("f" in o for o in opts)
        for p, real in self.files("rm", paths, err, lambda r: os.path.exists(r) or force):
            if os.path.isdir(real):
                shutil.rmtree(real)
            elif os.path.exists(real):
                os.remove(real)
        return 1 if self.failed else 0

    def c_chmod(self, a, out, err):
        if len(a) < 2 or not re.fullmatch(r"[0-7]{1,4}", a[0]):
            err("chmod: invalid mode\n")
            return 1
        self.failed = False
        for _, real in self.files("chmod", a[1:], err):
            os.chmod(real, int(a[0], 8))
        return 1 if self.failed else 0

    def c_cat(self, a, out, err):
        self.failed = False
        for _, real in self.files("cat", a, err, os.path.isfile):
            with open(real, "rb") as f:
                out(f.read().decode("latin-1"))
        return 1 if self.failed else 0

    # -- Android tools
    def c_settings(self, a, out, err):
        if len(a) == 3 and a[0] == "get":
            out((self.dev.android_id if a[1:] == ["secure", "android_id"] else "null") + "\n")
            return 0
        err("settings: unsupported: %s\n" % " ".join(a))
        return 1

    def c_getprop(self, a, out, err):
        with self.dev.lock:
            props = dict(self.dev.props)
        if a:
            out(props.get(a[0], a[1] if len(a) > 1 else "") + "\n")
        else:
            out("".join("[%s]: [%s]\n" % kv for kv in sorted(props.items())))
        return 0

    def c_setprop(self, a, out, err):
        if len(a) != 2:
            err("usage: setprop NAME VALUE\n")
            return 1
        with self.dev.lock:
            self.dev.props[a[0]] = a[1]
        say("SETPROP %s %s" % (a[0], a[1]))
        return 0

    def apk_package(self, path):
        """The APK's package name as `aapt dump badging` reads it, or None if it is no APK."""
        real = self.dev.path(path)
        if not os.path.isfile(real) or not zipfile.is_zipfile(real):
            return None
        try:
            r = subprocess.run(["aapt", "dump", "badging", real], capture_output=True, text=True, timeout=60)
        except (OSError, subprocess.TimeoutExpired):
            return None
        m = re.search(r"^package: name='([^']+)'", r.stdout, re.M)
        return m.group(1) if r.returncode == 0 and m else None

    def c_pm(self, a, out, err):
        dev, sub, rest = self.dev, (a[0] if a else ""), a[1:]
        _, pos = options(rest, ("--user", "-i"))
        if sub == "install":
            pkg = self.apk_package(pos[-1]) if pos else None
            if pkg:
                with dev.lock:
                    dev.installed.add(pkg)
                    dev.running.discard(pkg)  # an update stops the old process
                say("INSTALLED %s" % pkg)
            out("Success\n" if pkg else "Failure [INSTALL_FAILED_INVALID_APK]\n")
            return 0 if pkg else 1
        if sub == "list" and pos[:1] == ["packages"]:
            with dev.lock:
                pkgs = (dev.installed - dev.system if "-3" in rest else
                        dev.installed & dev.system if "-s" in rest else set(dev.installed))
            out("".join("package:%s\n" % p for p in sorted(pkgs) if len(pos) < 2 or pos[1] in p))
            return 0
        if sub == "uninstall" and pos:
            with dev.lock:
                ok = pos[-1] in dev.installed - dev.system  # preinstalled apps can't be removed
                if ok:
                    dev.installed.discard(pos[-1])
                    dev.running.discard(pos[-1])
            if ok:
                say("UNINSTALLED %s" % pos[-1])
            out("Success\n" if ok else "Failure [DELETE_FAILED_INTERNAL_ERROR]\n")
            return 0 if ok else 1
        err("Unknown command: %s\n" % " ".join(a))
        return 1

    def c_monkey(self, a, out, err):
        pkg = options(a, ("-p", "-c"))[0].get("-p", "")
        with self.dev.lock:
            ok = pkg in self.dev.installed
            if ok:
                self.dev.running.add(pkg)
                self.dev.launched.append(pkg)
        if not ok:
            out("** No activities found to run, monkey aborted.\n")
            return 1
        say("LAUNCHED %s" % pkg)
        out("  bash arg: -p\n  bash arg: %s\nEvents injected: 1\n" % pkg)
        return 0

    def c_am(self, a, out, err):
        if len(a) < 2 or a[0] != "force-stop":
            err("Unknown command: %s\n" % " ".join(a))
            return 1
        with self.dev.lock:
            self.dev.running.discard(a[-1])
            self.dev.stopped.append(a[-1])
        say("STOPPED %s" % a[-1])
        return 0


# ---------------------------------------------------------------- Telnet

IAC, SB, SE = 255, 250, 240


def serve_telnet(conn, dev, peer):
    shell, line, state, last_cr = Shell(dev), bytearray(), 0, False
    say("TELNET connected %s" % peer)
    conn.sendall((bytes([IAC, 251, 1]) if dev.echo else b"") + PROMPT.encode())
    while True:
        data = conn.recv(4096)
        if not data:
            break
        for b in data:
            # state: 0 text, 1 after IAC, 2 option byte, 3 in SB, 4 IAC inside SB
            if state == 1:
                state = 2 if 251 <= b <= 254 else 3 if b == SB else 0
                if b == IAC:
                    line.append(b)
                continue
            if state == 2:
                state = 0; continue
            if state in (3, 4):
                state = 0 if state == 4 and b == SE else 4 if b == IAC else 3
                continue
            if b == IAC:
                state = 1; continue
            if b in (10, 0) and last_cr:
                last_cr = False; continue
            last_cr = b == 13
            if b not in (10, 13):
                line.append(b); continue
            text = line.decode("latin-1"); line.clear()
            if dev.echo:
                conn.sendall(text.encode("latin-1") + b"\r\n")
            if text.strip():
                say("TELNET $ %s" % text)
            output, exited = shell.run_line(text)
            reply = output.replace("\n", "\r\n") + ("" if exited else PROMPT)
            conn.sendall(reply.encode("latin-1"))
            if exited:
                return


# ---------------------------------------------------------------- ADB over TCP

A_CNXN, A_OPEN, A_OKAY, A_CLSE, A_WRTE = 0x4E584E43, 0x4E45504F, 0x59414B4F, 0x45534C43, 0x45545257
MAX_DATA = 4096


class AdbConn:
    def __init__(self, conn):
        self.conn, self.f = conn, conn.makefile("rb")

    def send(self, cmd, arg0, arg1, data=b""):
        header = struct.pack("<6I", cmd, arg0, arg1, len(data), sum(data) & 0xFFFFFFFF, cmd ^ 0xFFFFFFFF)
        self.conn.sendall(header + data)

    def recv(self):
        header = self.f.read(24)
        if len(header) < 24:
            raise EOFError()
        cmd, arg0, arg1, length, _, _ = struct.unpack("<6I", header)
        data = self.f.read(length)
        if len(data) < length:
            raise EOFError()
        return cmd, arg0, arg1, data

    def write(self, remote, local, data):
        """WRTE, then wait for the client's OKAY. False when the client closed the stream."""
        self.send(A_WRTE, remote, local, data)
        while True:
            cmd, _, arg1, _ = self.recv()
            if arg1 == remote and cmd in (A_OKAY, A_CLSE):
                return cmd == A_OKAY


def adb_sync(adb, dev, remote, local):
    """Collects SEND/DATA/DONE records (split across WRTEs in any way) and writes the file."""
    buf, spec, content = b"", None, bytearray()
    while True:
        cmd, _, arg1, data = adb.recv()
        if arg1 != remote or cmd not in (A_WRTE, A_CLSE):
            continue
        if cmd == A_CLSE:
            return
        adb.send(A_OKAY, remote, local)
        buf += data
        while len(buf) >= 8:
            rid, n = buf[:4], struct.unpack("<I", buf[4:8])[0]
            size = 8 if rid == b"DONE" else 8 + n  # DONE carries the mtime, not a length
            if len(buf) < size:
                break
            record, buf = buf[8:size], buf[size:]
            if rid == b"SEND":
                spec, content = record.decode("latin-1"), bytearray()
                continue
            if rid == b"DATA" and spec:
                content += record
                continue
            reply = "unexpected sync request %s" % rid.decode("latin-1")
            if rid == b"DONE" and spec:
                path, _, mode = spec.rpartition(",")
                try:
                    real = dev.path(path)
                    os.makedirs(os.path.dirname(real), exist_ok=True)
                    with open(real, "wb") as f:
                        f.write(content)
                    os.chmod(real, int(mode) & 0o777 if mode.isdigit() else 0o644)
                    say("PUSHED %s %d" % (path, len(content)))
                    reply = None
                except OSError as e:
                    reply = "%s: %s" % (path, e.strerror)
                spec = None
            reply = reply.encode() if reply else b""
            head = b"FAIL" if reply else b"OKAY"
            if not adb.write(remote, local, head + struct.pack("<I", len(reply)) + reply):
                return


def serve_adb(conn, dev, peer):
    adb, shell, next_id, max_out = AdbConn(conn), Shell(dev), 1000, MAX_DATA
    say("ADB connected %s" % peer)
    while True:
        cmd, arg0, arg1, data = adb.recv()
        if cmd == A_CNXN:
            max_out = min(arg1 or MAX_DATA, MAX_DATA)
            adb.send(A_CNXN, 0x01000000, MAX_DATA, b"device::")
        elif cmd == A_OPEN:
            dest, local = data.rstrip(b"\0").decode("latin-1"), arg0
            remote, next_id = next_id, next_id + 1
            if dest.startswith("shell:"):
                adb.send(A_OKAY, remote, local)
                say("ADB $ %s" % dest[6:])
                output = shell.run_line(dest[6:])[0].encode("latin-1")
                chunks = [output[i:i + max_out] for i in range(0, len(output), max_out)]
                if all(adb.write(remote, local, c) for c in chunks):
                    adb.send(A_CLSE, remote, local)
            elif dest.startswith("sync:"):
                adb.send(A_OKAY, remote, local)
                adb_sync(adb, dev, remote, local)
            else:
                adb.send(A_CLSE, 0, local)


# ---------------------------------------------------------------- Android Auto port

def serve_aa(conn, dev, peer):
    with dev.lock:
        dev.aa["aa_connections"] += 1
    say("AA connected %s" % peer)
    ff_run, total = 0, 0
    try:
        while True:
            data = conn.recv(16384)
            if not data:
                break
            total += len(data)
            signals = 0
            for b in data:
                ff_run = ff_run + 1 if b == 0xFF else 0
                if ff_run == 16:  # the relay's 16 x 0xFF disconnect signal
                    signals, ff_run = signals + 1, 0
            with dev.lock:
                dev.aa["aa_bytes_received"] += len(data)
                dev.aa["aa_stop_signals"] += signals
            for _ in range(signals):
                say("AA stop signal")
            conn.sendall(data)
            with dev.lock:
                dev.aa["aa_bytes_sent"] += len(data)
    finally:
        say("AA closed %s received=%d" % (peer, total))


# ---------------------------------------------------------------- main

def listen(bind, port):
    family = socket.AF_INET6 if ":" in bind else socket.AF_INET
    s = socket.socket(family, socket.SOCK_STREAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    if family == socket.AF_INET6:
        s.setsockopt(socket.IPPROTO_IPV6, socket.IPV6_V6ONLY, 0)
    s.bind((bind, port))
    s.listen(16)
    return s


def accept_loop(server, handler, dev):
    while True:
        conn, addr = server.accept()
        peer = addr[0][7:] if addr[0].startswith("::ffff:") else addr[0]

        def run(conn=conn, peer=peer):
            with conn:
                try:
                    conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
                    handler(conn, dev, peer)
                except (OSError, EOFError):
                    pass
        threading.Thread(target=run, daemon=True).start()


def control(dev, line):
    parts = line.split()
    if len(parts) == 3 and parts[0] == "trigger":
        try:
            socket.create_connection((parts[1], int(parts[2])), timeout=5).close()
            say("TRIGGER ok")
        except (OSError, ValueError) as e:
            say("TRIGGER failed %s" % e)
    elif parts == ["state"]:
        say(json.dumps(dev.snapshot(), sort_keys=True))
    elif parts:
        say("ERROR unknown control command: %s" % line.strip())


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the car head unit (Telnet, ADB, Android Auto).")
    ap.add_argument("--bind", default="0.0.0.0", help='address to listen on; "::" for dual stack')
    ap.add_argument("--telnet-port", type=int, default=23)
    ap.add_argument("--adb-port", type=int, default=5555)
    ap.add_argument("--aa-port", type=int, default=5288)
    ap.add_argument("--echo", action="store_true", help="Telnet echoes each command line")
    ap.add_argument("--data", default=os.path.join(here, "headunit.json"), help="initial data (JSON)")
    args = ap.parse_args()
    with open(args.data) as f:
        dev = Device(json.load(f))
    dev.echo = args.echo
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        ports = []
        for port, handler in ((args.telnet_port, serve_telnet), (args.adb_port, serve_adb),
                              (args.aa_port, serve_aa)):
            server = listen(args.bind, port)
            ports.append(server.getsockname()[1])
            threading.Thread(target=accept_loop, args=(server, handler, dev), daemon=True).start()
        say("READY telnet=%d adb=%d aa=%d" % tuple(ports))
        for line in sys.stdin:
            control(dev, line)
        threading.Event().wait()  # stdin closed: keep serving until killed
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(dev.root, ignore_errors=True)


if __name__ == "__main__":
    main()
