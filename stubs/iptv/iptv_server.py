#!/usr/bin/env python3
"""IPTV provider stand-in: a small Xtream-style HTTP server for trying the app's content loading.

Not a real provider. Python 3 standard library only. It answers from a data folder:
  users.json                      accepted [{"username", "password"}]
  live_categories.json, live_streams.json, vod_categories.json, vod_streams.json,
  series_categories.json, series.json        the arrays player_api.php returns
  series_info.json                {series_id: get_series_info reply}
  media/clip.ts, media/clip.mp4   the one short test clip every stream URL plays

  GET /player_api.php?username=&password=&action=...   get_live_categories, get_live_streams,
      get_vod_categories, get_vod_streams, get_series_categories, get_series,
      get_series_info&series_id=
  GET /get.php?username=&password=                     M3U playlist of the same items
  GET /live/<u>/<p>/<id>[.ts|.m3u8], /movie/<u>/<p>/<id>.<ext>, /series/<u>/<p>/<id>.<ext>

Start: python3 stubs/iptv/iptv_server.py --port N --data stubs/iptv/data  (binds 127.0.0.1;
--port 0 picks a free port; prints one ready line with its base URL).
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ACTIONS = {
    "get_live_categories": "live_categories.json",
    "get_live_streams": "live_streams.json",
    "get_vod_categories": "vod_categories.json",
    "get_vod_streams": "vod_streams.json",
    "get_series_categories": "series_categories.json",
    "get_series": "series.json",
}


def load(data, name):
    with open(os.path.join(data, name), encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    data = "."

    def log_message(self, fmt, *args):
        pass

    def send(self, code, body, ctype="application/json"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def authorised(self, user, password):
        return any(u.get("username") == user and u.get("password") == password
                   for u in load(self.data, "users.json"))

    def base(self):
        return "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        parts = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(parts.query).items()}
        path = parts.path
        if path in ("/player_api.php", "/get.php"):
            if not self.authorised(q.get("username"), q.get("password")):
                return self.send(401, json.dumps({"user_info": {"auth": 0}}))
            if path == "/get.php":
                return self.send(200, self.m3u(q["username"], q["password"]), "audio/x-mpegurl")
            return self.player_api(q)
        segs = path.strip("/").split("/")
        if len(segs) == 4 and segs[0] in ("live", "movie", "series"):
            return self.stream(*segs)
        self.send(404, "not found", "text/plain")

    def player_api(self, q):
        action = q.get("action")
        if action in ACTIONS:
            return self.send(200, json.dumps(load(self.data, ACTIONS[action])))
        if action == "get_series_info":
            info = load(self.data, "series_info.json").get(q.get("series_id", ""))
            return self.send(200, json.dumps(info if info is not None else []))
        self.send(200, "[]")

    def ids(self, kind):
        """Stream ids the data holds for a URL kind."""
        if kind == "live":
            return {str(s.get("stream_id")) for s in load(self.data, "live_streams.json")}
        if kind == "movie":
            return {str(s.get("stream_id")) for s in load(self.data, "vod_streams.json")}
        return {str(e.get("id")) for info in load(self.data, "series_info.json").values()
                for eps in info.get("episodes", {}).values() for e in eps}

    def stream(self, kind, user, password, name):
        if not self.authorised(user, password):
            return self.send(401, "bad credentials", "text/plain")
        sid, _, ext = name.partition(".")
        if sid not in self.ids(kind):
            return self.send(404, "no such stream", "text/plain")
        if ext == "m3u8":
            # HLS playlist of one segment: the same stream as .ts
            return self.send(200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                                  "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\n%s.ts\n#EXT-X-ENDLIST\n" % sid,
                             "application/vnd.apple.mpegurl")
        clip = {"": "clip.ts", "ts": "clip.ts", "mp4": "clip.mp4"}.get(ext)
        if clip is None:
            return self.send(404, "no such format", "text/plain")
        with open(os.path.join(self.data, "media", clip), "rb") as f:
            self.send(200, f.read(), "video/mp2t" if clip.endswith(".ts") else "video/mp4")

    def m3u(self, user, password):
        base = self.base()
        lines = ["#EXTM3U"]

        def entry(name, logo, tvg_id, group, url):
            lines.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s",%s'
                         % (tvg_id or "", name, logo or "", group, name))
            lines.append(url)

        def groups(file):
            return {str(c["category_id"]): c["category_name"] for c in load(self.data, file)}

        live = groups("live_categories.json")
        for s in load(self.data, "live_streams.json"):
            entry(s["name"], s.get("stream_icon"), s.get("epg_channel_id"),
                  live.get(str(s.get("category_id")), ""),
                  "%s/live/%s/%s/%s.ts" % (base, user, password, s["stream_id"]))
        vod = groups("vod_categories.json")
        for s in load(self.data, "vod_streams.json"):
            entry(s["name"], s.get("stream_icon"), "", vod.get(str(s.get("category_id")), ""),
                  "%s/movie/%s/%s/%s.%s" % (base, user, password, s["stream_id"],
                                           s.get("container_extension", "mp4")))
        series = groups("series_categories.json")
        infos = load(self.data, "series_info.json")
        for s in load(self.data, "series.json"):
            episodes = infos.get(str(s["series_id"]), {}).get("episodes", {})
            for season in sorted(episodes, key=int):
                for e in episodes[season]:
                    entry(e.get("title") or s["name"], s.get("cover"), "",
                          series.get(str(s.get("category_id")), ""),
                          "%s/series/%s/%s/%s.%s" % (base, user, password, e["id"],
                                                    e.get("container_extension", "mp4")))
        return "\n".join(lines) + "\n"


def main():
    ap = argparse.ArgumentParser(description="IPTV provider stand-in")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    args = ap.parse_args()
    Handler.data = os.path.abspath(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("IPTV stand-in ready on http://127.0.0.1:%d/ (data %s)" % (server.server_address[1], Handler.data),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
