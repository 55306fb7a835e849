#!/usr/bin/env python3
"""Stand-in for the app's backend and for the cam sites, for runs and tests on this machine (not the real services).

One process serves, on 127.0.0.1:
  GET /api/catalog                    the catalog of models online now: generatedAt (this clock), per-site status, models
  GET /api/models                     the model database that the app imports once
  GET /api/version                    the latest Android version of the app
  GET /site/<site>/<name>             an online model's page, holding its HLS master playlist URL
  GET /hls/<site>/<name>/master.m3u8  the master playlist: live.m3u8 (320x180) as the highest-BANDWIDTH variant,
                                      low.m3u8 (the same media under another name) below it
  GET /hls/<site>/<name>/live.m3u8    a live HLS media playlist whose window moves with this clock; a catalog
                                      model with "embedded": true gets this URL as its streamUrl
  GET /hls/<site>/<name>/seg<N>.ts    its MPEG-TS segments: test video made by ffmpeg at start
The data file is read on every request, so edits show at once. Its form:
  {"androidVersion": "1.0.0", "sites": {"chaturbate": "ok", "cam4": "partial"},
   "online": [{"site": "chaturbate", "name": "alice", "embedded": false}],
   "database": [{"name": "alice", "favorite": true}, {"name": "bob"}]}
A model not in "online" is offline: its page, playlist and segments answer 404.
"database": "error" makes /api/models answer HTTP 500.

Usage: python3 stubs/camstub.py --port 8787 --data stubs/data.json   (prints "ready PORT" once listening)
"""
import argparse
import datetime
import json
import os
import shutil
import subprocess
import tempfile
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote, urlsplit

SEGMENT_SECONDS = 2
SEGMENT_COUNT = 6
WINDOW = 4
MASTER = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=150000,RESOLUTION=160x90\nlow.m3u8\n"
          "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=320x180\nlive.m3u8\n")


def make_media():
    """Encodes SEGMENT_COUNT segments of test video once, cached in the temp folder; returns their folder."""
    folder = os.path.join(tempfile.gettempdir(), "camstub-media-1")
    if os.path.exists(os.path.join(folder, "index.m3u8")):
        return folder
    work = tempfile.mkdtemp(prefix="camstub-")
    subprocess.run(
        ["ffmpeg", "-loglevel", "error", "-y",
         "-f", "lavfi", "-i", "testsrc=size=320x180:rate=15",
         "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
         "-t", str(SEGMENT_SECONDS * SEGMENT_COUNT),
         "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "15", "-keyint_min", "15",
         "-sc_threshold", "0", "-c:a", "aac", "-b:a", "64k",
         "-f", "hls", "-hls_time", str(SEGMENT_SECONDS), "-hls_list_size", "0",
         "-hls_segment_filename", os.path.join(work, "seg%d.ts"), os.path.join(work, "index.m3u8")],
        check=True)
    try:
        os.rename(work, folder)
    except OSError:  # another start made it first
        shutil.rmtree(work, ignore_errors=True)
    return folder


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, body, kind):
        data = body if isinstance(body, bytes) else body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def base(self):
        return "http://127.0.0.1:%d" % self.server.server_address[1]

    def do_GET(self):
        try:
            with open(self.server.data_file, encoding="utf-8") as f:
                data = json.load(f)
        except (OSError, ValueError) as error:
            return self.send(500, "data file: %s" % error, "text/plain")
        parts = [unquote(p) for p in urlsplit(self.path).path.strip("/").split("/")]
        online = {(m["site"].lower(), m["name"].lower()): m for m in data.get("online", [])}
        if parts == ["api", "catalog"]:
            return self.send(200, json.dumps(self.catalog(data)), "application/json")
        if parts == ["api", "models"]:
            if data.get("database") == "error":
                return self.send(500, "model database unavailable", "text/plain")
            models = [{"name": m["name"], "favorite": bool(m.get("favorite", False))} for m in data.get("database", [])]
            return self.send(200, json.dumps({"models": models}), "application/json")
        if parts == ["api", "version"]:
            return self.send(200, json.dumps({"android": data.get("androidVersion")}), "application/json")
        if len(parts) >= 3 and parts[0] in ("site", "hls") and (parts[1].lower(), parts[2].lower()) in online:
            playlist = self.playlist_url(parts[1], parts[2], "master.m3u8")
            if parts[0] == "site" and len(parts) == 3:
                page = '<html><body><video src="%s"></video><script>var source = "%s";</script></body></html>'
                return self.send(200, page % (playlist, playlist), "text/html")
            if parts[0] == "hls" and parts[3:] == ["master.m3u8"]:
                return self.send(200, MASTER, "application/vnd.apple.mpegurl")
            if parts[0] == "hls" and parts[3:] in (["live.m3u8"], ["low.m3u8"]):
                return self.send(200, self.live_playlist(), "application/vnd.apple.mpegurl")
            if parts[0] == "hls" and len(parts) == 4 and parts[3].startswith("seg") and parts[3].endswith(".ts") \
                    and parts[3][3:-3].isdigit():
                number = int(parts[3][3:-3]) % SEGMENT_COUNT
                with open(os.path.join(self.server.media, "seg%d.ts" % number), "rb") as f:
                    return self.send(200, f.read(), "video/mp2t")
        self.send(404, "not found", "text/plain")

    def playlist_url(self, site, name, file="live.m3u8"):
        return "%s/hls/%s/%s/%s" % (self.base(), quote(site), quote(name), file)

    def catalog(self, data):
        now = datetime.datetime.now(datetime.timezone.utc).replace(microsecond=0)
        models = []
        for m in data.get("online", []):
            model = {"site": m["site"], "name": m["name"],
                     "url": "%s/site/%s/%s" % (self.base(), quote(m["site"]), quote(m["name"]))}
            if m.get("embedded"):
                model["streamUrl"] = self.playlist_url(m["site"], m["name"])
            models.append(model)
        return {"generatedAt": now.isoformat().replace("+00:00", "Z"),
                "sites": [{"site": s, "status": st} for s, st in data.get("sites", {}).items()],
                "models": models}

    def live_playlist(self):
        # Segment N is media file N % SEGMENT_COUNT; each wrap to file 0 restarts the timestamps, so it is
        # marked as a discontinuity, and the discontinuity sequence counts the wraps before the window.
        last = int(time.time() // SEGMENT_SECONDS)
        first = max(1, last - WINDOW + 1)
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT_SECONDS,
                 "#EXT-X-MEDIA-SEQUENCE:%d" % first,
                 "#EXT-X-DISCONTINUITY-SEQUENCE:%d" % ((first - 1) // SEGMENT_COUNT)]
        for number in range(first, last + 1):
            if number % SEGMENT_COUNT == 0:
                lines.append("#EXT-X-DISCONTINUITY")
            lines += ["#EXTINF:%.3f," % self.server.durations[number % SEGMENT_COUNT], "seg%d.ts" % number]
        return "\n".join(lines) + "\n"


def main():
    parser = argparse.ArgumentParser(description="Stand-in backend and cam sites for CamChecker.")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--data", required=True)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.data_file = args.data
    server.media = make_media()
    with open(os.path.join(server.media, "index.m3u8")) as f:
        server.durations = [float(l[8:].split(",")[0]) for l in f if l.startswith("#EXTINF:")]
    print("ready %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
