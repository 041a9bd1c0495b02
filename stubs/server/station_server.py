#!/usr/bin/env python3
"""Stand-in for the radio app's station server, for tests and local runs.

Serves the station list, per-station track metadata, the notice, logos/covers
and looping ICY audio streams, all from the files in data/ next to this script
(data files are re-read when they change). Python 3 standard library only;
binds 127.0.0.1 only.

    python3 stubs/server/station_server.py --port 8765   (--port 0 = any free port)

Paths:
    /stations_mobile.json               station list (object keyed by station key)
    /<key>/jalvebex_small.json          current track
    /<key>/jalvebex_id.json             {"uniqueid": ...} of the current track
    /<key>/jalvebex_current.json        current track + "prev_tracks" (oldest first)
    /notification                       {"notification": {"id", "text"}}, 404 when off
    /logos/<file>, /stations/<key>/<file>, /<key>/<file>   PNG logos and covers
    /stream/<key>/<field>               WAV audio looped, ICY metadata on request
    /stream/closed                      closes the connection without an answer
"""
import argparse
import json
import os
import struct
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
OPTS = None
AUDIO = None  # (pcm bytes, sample rate, channels, sample width)
STARTED = time.monotonic()
LOADED = {}  # path -> (modification time, parsed JSON)


def load(name, default=None):
    path = os.path.join(OPTS.data_dir, name)
    if default is not None and not os.path.exists(path):
        return default
    stamp = os.stat(path).st_mtime_ns
    if LOADED.get(path, (None,))[0] != stamp:
        with open(path, encoding="utf-8") as f:
            LOADED[path] = (stamp, json.load(f))
    return LOADED[path][1]


def load_audio(path):
    with wave.open(path, "rb") as w:
        return w.readframes(w.getnframes()), w.getframerate(), w.getnchannels(), w.getsampwidth()


def wav_header(data_len, rate, channels, width):
    return (b"RIFF" + struct.pack("<I", 36 + data_len) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, channels, rate, rate * channels * width, channels * width, width * 8)
            + b"data" + struct.pack("<I", data_len))


def now_playing(key):
    """(current track, history oldest first) of a station. With "track_seconds" the station plays
    its history and current track in a loop, one track every that many seconds since the start."""
    info = load("tracks.json").get(key) or {}
    cur, history = info.get("current"), list(info.get("history", []))
    step = info.get("track_seconds")
    if cur and step:
        playlist = history + [cur]
        n = int((time.monotonic() - STARTED) // step) % len(playlist)
        order = playlist[n:] + playlist[:n]
        cur, history = order[-1], order[:-1]
    return cur, history


def stream_title(key):
    cur = now_playing(key)[0] or {}
    return " - ".join(x for x in (cur.get("artist"), cur.get("title")) if x)


def icy_block(title):
    meta = ("StreamTitle='%s';" % title).encode("utf-8")[:255 * 16]
    n = (len(meta) + 15) // 16
    return bytes([n]) + meta.ljust(n * 16, b"\0")


class Handler(BaseHTTPRequestHandler):
    server_version = "StationStub/1.0"

    def base(self):
        if OPTS.base_url:
            return OPTS.base_url.rstrip("/")
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def send_body(self, body, ctype):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj):
        self.send_body(json.dumps(obj, ensure_ascii=False, indent=1).encode("utf-8"), "application/json; charset=utf-8")

    def send_file(self, folder, name):
        path = os.path.join(OPTS.data_dir, folder, name)
        if name.startswith(".") or not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as f:
            self.send_body(f.read(), "image/png" if name.endswith(".png") else "application/octet-stream")

    def do_GET(self):
        parts = [p for p in urlsplit(self.path).path.split("/") if p]
        stations = {s["key"]: s for s in load("stations.json")["stations"]}
        try:
            if parts == ["stations_mobile.json"]:
                return self.send_json(self.station_list(stations))
            if parts == ["notification"]:
                return self.notice()
            if parts == ["stream", "closed"]:
                self.close_connection = True  # no status line at all: "URL does not answer"
                return
            if len(parts) == 2 and parts[0] == "logos":
                return self.send_file("logos", parts[1])
            if len(parts) == 3 and parts[0] == "stations" and parts[1] in stations:
                return self.send_file("covers", parts[2])
            if len(parts) == 3 and parts[0] == "stream" and parts[1] in stations:
                return self.stream(stations[parts[1]], parts[2])
            if len(parts) == 2 and parts[0] in stations:
                if parts[1].endswith(".json"):
                    return self.track_info(parts[0], parts[1])
                return self.send_file("covers", parts[1])
            self.send_error(404)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True

    def station_list(self, stations):
        b, out = self.base(), {}
        for key, s in stations.items():
            entry = {
                "name": s["name"],
                "logo": "%s/logos/%s" % (b, s["logo"]) if s.get("logo") else "",
                "meta": "%s/%s/jalvebex_small.json" % (b, key) if s.get("meta") else "",
                "position": str(s.get("position", 0)),
            }
            for field in s["streams"]:
                entry[field] = "%s/stream/%s/%s" % (b, key, field)
            out[key] = entry
        return out

    def track(self, key, t):
        t = dict(t)
        if t.get("cover") and ":" not in t["cover"]:
            t["cover"] = "%s/stations/%s/%s" % (self.base(), key, t["cover"])
        return t

    def track_info(self, key, name):
        cur, history = now_playing(key)
        if not cur:
            return self.send_error(404)
        if name == "jalvebex_small.json":
            return self.send_json(self.track(key, cur))
        if name == "jalvebex_id.json":
            return self.send_json({"uniqueid": cur["uniqueid"]})
        if name == "jalvebex_current.json":
            out = self.track(key, cur)
            out["prev_tracks"] = [self.track(key, t) for t in history]
            return self.send_json(out)
        self.send_error(404)

    def notice(self):
        n = load("notice.json", {})
        if OPTS.no_notice or not n.get("enabled", True) or not n.get("notification"):
            return self.send_error(404)
        self.send_json({"notification": n["notification"]})

    def stream(self, station, field):
        if station.get("offline") or field not in station["streams"]:
            return self.send_error(404)
        pcm, rate, channels, width = AUDIO
        byte_rate = rate * channels * width
        total = int(OPTS.stream_seconds * byte_rate) // (channels * width) * (channels * width)
        icy = self.headers.get("Icy-MetaData", "").strip() == "1"
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", station["name"].encode("latin-1", "replace").decode("latin-1"))
        self.send_header("icy-br", str(station["streams"][field]))
        if icy:
            self.send_header("icy-metaint", str(OPTS.metaint))
        self.end_headers()

        def chunks():
            yield wav_header(total, rate, channels, width)
            left = total
            while left > 0:
                yield pcm[:left]
                left -= min(left, len(pcm))

        count, sent, start = 0, 0, time.monotonic()
        for chunk in chunks():
            while chunk:
                n = OPTS.metaint - count if icy else len(chunk)
                part, chunk = chunk[:n], chunk[n:]
                self.wfile.write(part)
                count, sent = count + len(part), sent + len(part)
                if icy and count == OPTS.metaint:
                    self.wfile.write(icy_block(stream_title(station["key"])))
                    count = 0
                if OPTS.realtime:
                    time.sleep(max(0.0, start + sent / byte_rate - time.monotonic()))


def main():
    global OPTS, AUDIO
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8765, help="port on 127.0.0.1 (0 = pick a free one)")
    p.add_argument("--base-url", default="", help="prefix for URLs in answers (default: http://<Host header>)")
    p.add_argument("--data-dir", default=os.path.join(HERE, "data"))
    p.add_argument("--no-notice", action="store_true", help="/notification answers 404")
    p.add_argument("--metaint", type=int, default=8000, help="audio bytes between ICY metadata blocks")
    p.add_argument("--stream-seconds", type=float, default=30.0, help="audio length per stream request")
    p.add_argument("--realtime", action="store_true", help="send audio at its play rate instead of at once")
    OPTS = p.parse_args()
    AUDIO = load_audio(os.path.join(OPTS.data_dir, "tone.wav"))
    server = ThreadingHTTPServer(("127.0.0.1", OPTS.port), Handler)
    server.daemon_threads = True
    print("station server listening on http://127.0.0.1:%d/" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
