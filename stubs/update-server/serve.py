#!/usr/bin/env python3
"""Stand-in for the game's release server, which can't be had here.

It publishes the version, notes and APK file it is given and serves them over HTTP on 127.0.0.1, where the
manifest's com.bradelix.game.UPDATE_URL meta-data points (http://127.0.0.1:8765/latest.json):
  latest.json  {"versionName": ..., "notes": ..., "apkUrl": "update.apk"}
  update.apk   a copy of the given file
The serving itself is python3's http.server.

  python3 stubs/update-server/serve.py --version 1.1.0 --notes "What changed" --apk path/to/app.apk [--port 8765]
"""
import argparse, functools, http.server, json, shutil, tempfile, os

parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("--version", required=True)
parser.add_argument("--notes", default="")
parser.add_argument("--apk", required=True)
parser.add_argument("--port", type=int, default=8765)
args = parser.parse_args()

root = tempfile.mkdtemp(prefix="update-server-")
shutil.copyfile(args.apk, os.path.join(root, "update.apk"))
with open(os.path.join(root, "latest.json"), "w") as f:
    json.dump({"versionName": args.version, "notes": args.notes, "apkUrl": "update.apk"}, f)

handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=root)
with http.server.ThreadingHTTPServer(("127.0.0.1", args.port), handler) as server:
    print(f"serving version {args.version} on http://127.0.0.1:{args.port}/latest.json", flush=True)
    server.serve_forever()
