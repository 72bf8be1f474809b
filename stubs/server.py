#!/usr/bin/env python3
"""Stand-in for the backend of the Android app com.seltetix.agent, for running the app here.

No real SMS, WeChat, LLM or speech model behind it. It serves sign-in (password, SMS code printed
on this console, WeChat code, captcha), api/app/version, chat sessions with an SSE echo-style
reply, workflow runs that advance with time, real files under <data>/storage, and voice stand-ins
computed from the uploaded WAV. All else lives in memory. Demo user: demo / demo123.

Start:  python3 stubs/server.py --port 8765 --data /tmp/agent-stub [--app-version-code 2] [--step-seconds 20]
"""
import argparse, base64, contextlib, hashlib, io, json, math, mimetypes, os, re, secrets, shutil, struct, sys
import tempfile, threading, time, traceback, wave, zlib
from array import array
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

ARGS = STORE = None
LOCK = threading.RLock()  # handlers run under it, except the chat stream and file downloads
USERS, TOKENS, CAPTCHAS, SMS, WECHAT, SESSIONS, RUNS = {}, {}, {}, {}, {}, {}, []
PHONE_RE = re.compile(r"^1[3-9]\d{9}$")

def iso(t):
    return datetime.fromtimestamp(t).astimezone().isoformat(timespec="seconds") if t else None

def ok(data=None, msg="成功"):
    return 200, {"success": True, "message": msg, "data": data}

def fail(msg, code=200):
    return code, {"success": False, "message": msg, "data": None}

# ---------------------------------------------------------------- auth
def new_user(username, password=None, phone=None, nickname=None):
    """A user holds the UserInfo fields plus its password (None: no password sign-in)."""
    uid = str(len(USERS) + 1)
    USERS[uid] = {"id": uid, "username": username, "phone": phone, "email": None, "nickname": nickname or username,
                  "avatar": None, "user_type": "user", "user_role": "user", "is_admin": False,
                  "need_select_role": False, "password": password}
    return USERS[uid]

def find_user(key, value):
    return next((u for u in USERS.values() if value and u[key] == value), None)

def user_info(u):
    return {k: v for k, v in u.items() if k != "password"}

def login_data(u):
    tok = secrets.token_hex(24)
    TOKENS[tok] = u["id"]
    return ok({"access_token": tok, "token_type": "bearer", "need_select_role": False, "user": user_info(u)}, "登录成功")

def login(r):
    u = find_user("username", r.arg("username"))
    if not u or u["password"] != r.arg("password", strip=False):  # None (SMS/WeChat users) never matches
        return fail("用户名或密码错误")
    return login_data(u)

def register(r):
    name, pw, phone = r.arg("username"), r.arg("password", strip=False), r.arg("phone") or None
    err = ("用户名不能为空，密码至少 6 位" if not name or len(pw) < 6 else
           "手机号格式不正确" if phone and not PHONE_RE.match(phone) else
           "用户名已存在" if find_user("username", name) else
           "该手机号已注册" if find_user("phone", phone) else None)
    return fail(err) if err else ok(user_info(new_user(name, pw, phone)), "注册成功")


# 3x5 bitmap digits 0-9: five rows of three pixels, top to bottom
FONT = ("111101101101111 010110010010111 111001111100111 111001111001111 101101111001001 "
        "111100111001111 111100111101111 111001001001001 111101111101111 111101111001111").split()

def captcha_png(code, s=6):
    """Grayscale PNG of the code: dark digits scaled s times on a light ground."""
    w, h = (len(code) * 4 + 1) * s, 7 * s
    px = [bytearray([235]) * w for _ in range(h)]
    for i, ch in enumerate(code):
        dy = secrets.randbelow(s)  # each digit wobbles a little
        for k, bit in enumerate(FONT[int(ch)]):
            if bit == "1":
                x0, y0 = (i * 4 + 1 + k % 3) * s, s // 2 + (k // 3) * s + dy
                for y in range(y0, y0 + s):
                    px[y][x0:x0 + s] = bytes([40]) * s
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = b"".join(b"\0" + bytes(row) for row in px)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def captcha(r):
    code, cid = f"{secrets.randbelow(10000):04d}", secrets.token_hex(8)
    CAPTCHAS[cid] = code
    while len(CAPTCHAS) > 500:
        CAPTCHAS.pop(next(iter(CAPTCHAS)))
    svg = ('<svg xmlns="http://www.w3.org/2000/svg" width="120" height="44"><rect width="120" height="44" fill="#ebebeb"/>'
           f'<text x="14" y="32" font-family="monospace" font-size="30" fill="#282828">{code}</text></svg>')
    return ok({"id": cid, "png": base64.b64encode(captcha_png(code)).decode(), "svg": svg})

def sms_send(r):
    phone, kind = r.arg("phone"), r.arg("code_type") or "login"
    expected = CAPTCHAS.pop(r.arg("captcha_id"), None)  # one use, right or wrong
    err = ("手机号格式不正确" if not PHONE_RE.match(phone) else
           "验证码类型错误" if kind not in ("login", "reset") else
           "图形验证码已失效，请刷新" if expected is None else
           "图形验证码错误" if r.arg("captcha").lower() != expected.lower() else
           "该手机号未注册" if kind == "reset" and not find_user("phone", phone) else None)
    if err:
        return fail(err)
    code = f"{secrets.randbelow(10 ** 6):06d}"
    SMS[(phone, kind)] = (code, time.time() + 300)
    print(f"[sms] {phone} {kind} code {code}", flush=True)
    return ok(None, "验证码已发送")

def check_sms(phone, kind, code):
    """None when the code is right (and then used up), else the reason."""
    entry = SMS.get((phone, kind))
    if not entry or entry[1] < time.time():
        return "验证码已过期或未发送"
    if code != entry[0]:
        return "验证码错误"
    del SMS[(phone, kind)]

def sms_login(r):
    phone = r.arg("phone")
    err = check_sms(phone, "login", r.arg("code"))
    return fail(err) if err else login_data(
        find_user("phone", phone) or new_user("u" + phone, None, phone, "用户" + phone[-4:]))

def reset_password(r):
    phone, pw = r.arg("phone"), r.arg("password", strip=False)
    user = find_user("phone", phone)
    err = "新密码至少 6 位" if len(pw) < 6 else check_sms(phone, "reset", r.arg("code")) or (None if user else "该手机号未注册")
    if err:
        return fail(err)
    user["password"] = pw
    return ok(None, "密码已重置")

def wechat(r):
    code = r.arg("code")
    if not code:
        return fail("微信授权码为空")
    if code not in WECHAT:  # first use of this code: a new user named after its hash
        h = hashlib.sha1(code.encode()).hexdigest()
        WECHAT[code] = new_user("wx_" + h[:10], None, None, "微信用户" + h[:4])["id"]
    return login_data(USERS[WECHAT[code]])

def version(r):
    code, name = ARGS.app_version_code, ARGS.app_version_name
    host = r.headers.get("Host") or f"127.0.0.1:{ARGS.port}"
    return ok({"version_code": code, "version_name": name, "download_url": f"http://{host}/download/agent-{name}.apk",
               "release_notes": f"版本 {name}（{code}）：本地替身后端公布的版本。"})

# ---------------------------------------------------------------- chat
def topic(sid, s):
    first = " ".join(next((m["content"] for m in s["messages"] if m["role"] == "user"), "").split())
    return {"session_id": sid, "preview": first[:30] + ("…" if len(first) > 30 else ""),
            "message_count": len(s["messages"]), "updated_at": iso(s["updated"])}

def my_session(r, sid):
    s = SESSIONS.get(sid) if isinstance(sid, str) else None
    return s if s and s["owner"] == r.user["id"] else None

def new_session(r):
    sid = secrets.token_hex(8)
    SESSIONS[sid] = {"owner": r.user["id"], "messages": [], "updated": time.time()}
    return sid

def topics(r):
    mine = sorted(((k, s) for k, s in SESSIONS.items() if s["owner"] == r.user["id"]), key=lambda p: -p[1]["updated"])
    return ok([topic(k, s) for k, s in mine[:r.qint("limit", 20)]])

def create_session(r):
    sid = new_session(r)
    return ok(topic(sid, SESSIONS[sid]), "会话已创建")

def history(r):
    s = my_session(r, r.m[1])
    if not s:
        return fail("会话不存在")
    return ok({"session_id": r.m[1], "messages": [dict(m) for m in s["messages"][-r.qint("limit", 50):]]})

def delete_session(r):
    if not my_session(r, r.m[1]):
        return fail("会话不存在")
    del SESSIONS[r.m[1]]
    return ok(None, "已删除")

def make_reply(msg, profile, turn):
    words = len(msg.split())
    return (f"（本地替身回复{'·' + profile if profile else ''}）这是第 {turn} 轮，你说：「{msg}」。"
            f"共 {len(msg)} 个字符{f'、{words} 个词' if words > 1 else ''}；倒过来读是「{msg[::-1]}」。")

def chat_stream(r):
    msg = r.arg("message")
    r.send_response(200)  # HTTP/1.0 style: no length; the connection closes at the end
    r.send_header("Content-Type", "text/event-stream; charset=utf-8")
    r.send_header("Connection", "close")
    r.end_headers()

    def event(name, obj):
        r.wfile.write(f"event: {name}\ndata: {json.dumps(obj, ensure_ascii=False)}\n\n".encode())
        r.wfile.flush()
    if not msg:
        return event("error", {"error": "消息为空"})
    with LOCK:
        sid = r.data.get("session_id")
        s = my_session(r, sid) or SESSIONS[(sid := new_session(r))]
        s["messages"].append({"role": "user", "content": msg})
        s["updated"], turn = time.time(), sum(m["role"] == "user" for m in s["messages"])
    event("meta", {"session_id": sid})
    reply = make_reply(msg, r.arg("profile_name"), turn)
    for i in range(0, len(reply), 6):
        event("token", {"content": reply[i:i + 6]})
        time.sleep(0.05)
    with LOCK:
        s["messages"].append({"role": "assistant", "content": reply})
        s["updated"] = time.time()
    event("done", {"session_id": sid, "type": "answer"})

# ---------------------------------------------------------------- workflow
TEMPLATES = {t[0]: {"dag_id": t[0], "name": t[1], "description": t[2], "steps": t[3]} for t in [
    ("daily_report", "每日报告", "汇总当天的对话，生成日报", ["collect", "analyze", "write_report", "notify"]),
    ("doc_ingest", "文档入库", "解析文档并建立检索索引", ["fetch", "parse", "chunk", "embed", "index"]),
    ("photo_backup", "照片备份", "压缩新照片并备份", ["scan", "compress", "upload"])]}

def start_run(created):
    dag_id = list(TEMPLATES)[len(RUNS) % len(TEMPLATES)]
    RUNS.append({"run_id": "run-" + secrets.token_hex(6), "dag_id": dag_id, "created": created})

def run_view(run, now):
    """Pending for half a step, then one step every --step-seconds, then success."""
    st, steps = ARGS.step_seconds, TEMPLATES[run["dag_id"]]["steps"]
    started = run["created"] + st / 2
    k = math.floor((now - started) / st) if now >= started else -1  # index of the running step
    status = "pending" if k < 0 else "running" if k < len(steps) else "success"
    sts = {}
    for i, name in enumerate(steps):
        s = "success" if i < k else "running" if i == k else "pending"
        sts[name] = {"name": name, "status": s, "result": f"{name} 完成，用时 {st:g} 秒" if s == "success" else None}
    return {"run_id": run["run_id"], "dag_id": run["dag_id"], "status": status,
            "current_step": steps[k] if status == "running" else None, "step_statuses": sts,
            "created_at": iso(run["created"]), "started_at": iso(started) if k >= 0 else None,
            "completed_at": iso(started + len(steps) * st) if status == "success" else None}

def all_runs():
    """(run, view) pairs newest first; starts a new run when none is active, so the page keeps moving."""
    now = time.time()
    if all(run_view(run, now)["status"] == "success" for run in RUNS):
        start_run(now)
    return [(run, run_view(run, now)) for run in sorted(RUNS, key=lambda x: -x["created"])]

def page_of(items, r):
    page, size = r.qint("page", 1), r.qint("page_size", 20)
    return items[(page - 1) * size: page * size], page, size

def dag_history(r):
    runs, page, size = page_of([v for _, v in all_runs()], r)
    return ok({"runs": runs, "page": page, "page_size": size})

def all_tasks():
    """One task per step of every run; updated_at is when the step last changed state."""
    st, out = ARGS.step_seconds, []
    for run, v in all_runs():
        started = run["created"] + st / 2
        for i, s in enumerate(v["step_statuses"].values()):
            upd = {"pending": run["created"], "running": started + i * st}.get(s["status"], started + (i + 1) * st)
            out.append({"task_id": f"{run['run_id']}-{i + 1}", "task_type": s["name"], "status": s["status"],
                        "priority": len(v["step_statuses"]) - i, "error": None,
                        "created_at": iso(run["created"]), "updated_at": iso(upd)})
    return out

def tasks(r):
    want = r.q.get("status", [""])[0]
    items = [t for t in all_tasks() if not want or t["status"] == want]
    part, page, size = page_of(items, r)
    return ok({"items": part, "total": len(items), "page": page, "page_size": size,
               "total_pages": math.ceil(len(items) / size)})

def task_stats(r):
    stats = dict.fromkeys(("pending", "running", "success", "failed"), 0)
    for t in all_tasks():
        stats[t["status"]] += 1
    return ok(stats)

# ---------------------------------------------------------------- storage
def safe(rel_path):
    """Absolute path for a storage-relative path, or None when it would leave the storage root."""
    p = os.path.realpath(os.path.join(STORE, rel_path.lstrip("/\\")))
    return p if p == STORE or p.startswith(STORE + os.sep) else None

def rel(p):
    return os.path.relpath(p, STORE).replace(os.sep, "/")

def listing(good, files=(), total=0, page=1, size=20, **extra):
    return {"success": good, "files": list(files), "total": total, "page": page, "page_size": size, **extra}

def st_list(r):
    d, page, size = safe(r.q.get("folder", ["photos"])[0]), r.qint("page", 1), r.qint("page_size", 50)
    if d is None or not os.path.isdir(d):
        return (403 if d is None else 200), listing(False, page=page, size=size,
                                                    message="路径非法" if d is None else "文件夹不存在")
    entries = sorted((e for e in os.scandir(d) if e.is_file()), key=lambda e: -e.stat().st_mtime)
    files = [{"name": e.name, "path": rel(e.path), "size": e.stat().st_size,
              "content_type": mimetypes.guess_type(e.name)[0] or "application/octet-stream",
              "modified": iso(e.stat().st_mtime)} for e in entries]
    return 200, listing(True, files[(page - 1) * size: page * size], len(files), page, size)

def st_file(r):
    """GET sends the file's bytes, DELETE removes it. The path arrives percent-encoded (%2F)."""
    p = safe(unquote(r.m[1]))
    if p is None or not os.path.isfile(p):
        return (403, listing(False, message="路径非法")) if p is None else (404, listing(False, message="文件不存在"))
    if r.command == "DELETE":
        os.remove(p)
        return 200, listing(True, message="已删除")
    r.send_response(200)
    r.send_header("Content-Type", mimetypes.guess_type(p)[0] or "application/octet-stream")
    r.send_header("Content-Length", str(os.path.getsize(p)))
    r.end_headers()
    with open(p, "rb") as f:
        shutil.copyfileobj(f, r.wfile)

def st_upload(r):
    parts = r.multipart()
    filename, data = parts.get("file", (None, b""))
    d = safe(parts.get("folder", (None, b""))[1].decode("utf-8", "replace").strip() or "photos")
    if filename is None or d in (None, STORE):
        return 400, {"success": False, "message": "缺少文件" if filename is None else "路径非法", "url": None}
    name = os.path.basename(filename.replace("\\", "/"))
    path = os.path.join(d, f"upload-{int(time.time())}" if name in ("", ".", "..") else name)
    os.makedirs(d, exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    return 200, {"success": True, "message": "上传成功", "url": rel(path)}

# ---------------------------------------------------------------- voice (stand-ins: no speech model here)
def wav_stats(data):
    """(duration in seconds, RMS loudness) of a WAV upload."""
    try:
        with wave.open(io.BytesIO(data)) as w:
            sw, n = w.getsampwidth(), w.getnframes()
            frames, dur = w.readframes(n), n / w.getframerate()
    except Exception:  # unreadable: assume the app's 16 kHz mono 16-bit PCM after a 44-byte header
        sw, frames, dur = 2, data[44:], max(0, len(data) - 44) / 32000
    if sw == 2:
        a = array("h", frames[:len(frames) // 2 * 2])
        if sys.byteorder == "big":
            a.byteswap()
    else:
        a = [(b - 128) * 256 for b in frames] if sw == 1 else []
    return dur, math.sqrt(sum(x * x for x in a) / len(a)) if len(a) else 0.0

def loudness(rms):
    return "几乎无声" if rms < 150 else "较轻" if rms < 1000 else "适中" if rms < 5000 else "较响"

def transcribe(r):
    # Stand-in: there is no recogniser, so the "text" describes the recording itself.
    f = r.multipart().get("file")
    if not f:
        return 400, {"text": "", "message": "缺少文件"}
    dur, rms = wav_stats(f[1])
    return 200, {"text": f"语音 {dur:.1f} 秒，音量{loudness(rms)}（RMS {rms:.0f}）"}

def pronunciation(r):
    # Stand-in scoring: compares the length with ~0.3 s per character and checks it is not silent.
    t0, parts = time.perf_counter(), r.multipart()
    ref = parts.get("reference_text", (None, b""))[1].decode("utf-8", "replace").strip()
    chars = [c for c in ref if not c.isspace()]
    res = {"success": False, "text": ref, "score": 0, "chars": [],
           "score_detail": "缺少录音文件" if chars else "参考文本为空"}
    if chars and "file" in parts:
        dur, rms = wav_stats(parts["file"][1])
        expected, ms = 0.3 * len(chars), dur * 1000 / len(chars)
        ratio = dur / expected
        silent = rms < 150 or dur <= 0
        score = 0 if silent else max(10, min(100, round(100 * min(ratio, 1 / ratio) + min(10, rms / 500))))
        note = "录音几乎无声" if silent else "语速偏快" if ratio < 0.7 else "语速偏慢" if ratio > 1.5 else "节奏合适"
        res.update(success=True, score=score,
                   score_detail=f"{note}：录音 {dur:.1f} 秒，参考约 {expected:.1f} 秒，音量{loudness(rms)}",
                   chars=[{"char": c, "start_ms": int(i * ms), "end_ms": int((i + 1) * ms)} for i, c in enumerate(chars)])
    return 200, {**res, "elapsed_seconds": round(time.perf_counter() - t0, 3)}

# ---------------------------------------------------------------- HTTP plumbing
ROUTES = [(m, re.compile(p), f) for m, p, f in [
    ("POST", r"api/auth/login", login), ("POST", r"api/auth/register", register),
    ("GET", r"api/auth/captcha", captcha), ("POST", r"api/auth/sms/send", sms_send),
    ("POST", r"api/auth/sms/login", sms_login), ("POST", r"api/auth/password/reset", reset_password),
    ("POST", r"api/auth/wechat/mobile", wechat), ("GET", r"api/auth/me", lambda r: ok(user_info(r.user))),
    ("GET", r"api/app/version", version),
    ("GET", r"api/chat/topics", topics), ("POST", r"api/chat/sessions", create_session),
    ("GET", r"api/chat/sessions/([^/]+)/history", history), ("DELETE", r"api/chat/sessions/([^/]+)", delete_session),
    ("POST", r"api/chat/stream", chat_stream),
    ("GET", r"api/orchestrator/dag/templates", lambda r: ok(TEMPLATES)),
    ("GET", r"api/orchestrator/active-runs", lambda r: ok([v for _, v in all_runs() if v["status"] != "success"])),
    ("GET", r"api/orchestrator/dag/history", dag_history),
    ("GET", r"api/tasks/?", tasks), ("GET", r"api/tasks/stats", task_stats),
    ("GET", r"api/storage/files", st_list), ("GET", r"api/storage/files/(.+)", st_file),
    ("DELETE", r"api/storage/files/(.+)", st_file), ("POST", r"api/storage/upload", st_upload),
    ("POST", r"voice/v1/audio/transcriptions", transcribe), ("POST", r"voice/v1/pronunciation", pronunciation)]]

class Handler(BaseHTTPRequestHandler):
    server_version = "AgentStub/1.0"

    def do_GET(self):
        self.dispatch()
    do_POST = do_DELETE = do_PUT = do_GET

    def arg(self, key, strip=True):
        """A field of the JSON body as a string ("" when missing or null)."""
        v = self.data.get(key)
        return "" if v is None else str(v).strip() if strip else str(v)

    def qint(self, key, default):
        try:
            return max(1, int(self.q[key][0]))
        except (KeyError, ValueError):
            return default

    def multipart(self):
        """{name: (filename or None, bytes)} from a multipart/form-data body."""
        m = re.search(r'boundary="?([^";]+)"?', self.headers.get("Content-Type", ""))
        parts = {}
        for chunk in self.body.split(b"--" + m[1].encode())[1:] if m else []:
            if chunk.startswith(b"--"):
                break
            head, _, data = chunk.partition(b"\r\n\r\n")
            head = head.decode("utf-8", "replace")
            name, fn = re.search(r'[; ]name="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
            if name:
                parts[name[1]] = (fn[1] if fn else None, data[:-2] if data.endswith(b"\r\n") else data)
        return parts

    def send_json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def dispatch(self):
        url = urlsplit(self.path)
        path, self.q = url.path.lstrip("/"), parse_qs(url.query)
        hit = next(((f, m) for meth, pat, f in ROUTES if meth == self.command and (m := pat.fullmatch(path))), None)
        if not hit:
            return self.send_json(404, {"success": False, "message": "接口不存在", "data": None})
        fn, self.m = hit
        self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            self.data = dict(json.loads(self.body or b"{}"))
        except (ValueError, TypeError):
            self.data = {}
        auth = self.headers.get("Authorization", "")
        with LOCK:
            self.user = USERS.get(TOKENS.get(auth[7:].strip())) if auth.lower().startswith("bearer ") else None
        public = (path.startswith("api/auth/") and path != "api/auth/me") or path == "api/app/version"
        if not public and not self.user:
            return self.send_json(*fail("未登录", 401))
        try:
            with contextlib.nullcontext() if fn in (chat_stream, st_file) else LOCK:
                res = fn(self)
        except (BrokenPipeError, ConnectionResetError):
            return
        except Exception as e:
            traceback.print_exc()
            res = fail(f"服务器内部错误：{e}", 500)
        if res:
            self.send_json(*res)

def main():
    global ARGS, STORE
    p = argparse.ArgumentParser(description="Stand-in backend for the com.seltetix.agent app.")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--data", default=os.path.join(tempfile.gettempdir(), "agent-stub-data"))
    p.add_argument("--app-version-code", type=int, default=1, help="latest versionCode (the app is 1)")
    p.add_argument("--app-version-name", help='default "1.<code>"')
    p.add_argument("--step-seconds", type=float, default=20, help="pace of workflow steps")
    ARGS = p.parse_args()
    ARGS.app_version_name = ARGS.app_version_name or f"1.{ARGS.app_version_code}"
    STORE = os.path.realpath(os.path.join(ARGS.data, "storage"))
    for sub in ("photos", "documents", "audio"):
        os.makedirs(os.path.join(STORE, sub), exist_ok=True)
    readme = os.path.join(STORE, "documents", "readme.txt")
    if not os.path.exists(readme):
        open(readme, "w", encoding="utf-8").write("本地替身后端的存储目录。\n")
    new_user("demo", "demo123", "13800138000", "演示用户")
    for off in (60, 30, 15, 7, 3.1, 1.3, 0.2):  # steps ago: finished, running and pending runs
        start_run(time.time() - off * ARGS.step_seconds)
    srv = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print(f"stand-in backend on http://127.0.0.1:{ARGS.port}/  storage {STORE}", flush=True)
    with contextlib.suppress(KeyboardInterrupt):
        srv.serve_forever()

if __name__ == "__main__":
    main()
