# Small replacement for the app's news server (Constants.BASE_URL): it serves the app's
# requests from a JSON data file, for local runs and tests. Python 3 standard library only.
# Usage: python3 stubs/news_server.py [--port N] [--data FILE] [--issues FILE]
import argparse
import json
import os
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

START_MS = int(time.time() * 1000)
LOCK = threading.Lock()
DATA = {}
ISSUES_FILE = ""


def now_ms():
    return int(time.time() * 1000)


def load_data(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    for news in data["news"]:
        news["date"] = START_MS - int(news["age_hours"] * 3600000)
        news["comments"] = [[u, m, START_MS - int(age * 60000)] for u, m, age in news.get("comments", [])]
    return data


def news_json(news):
    keys = ["id", "title", "source", "region", "link", "image", "text", "video", "date"]
    out = {k: news.get(k, "") for k in keys}
    out["simpleComments"] = ["%s[::]%s[::]%d" % (u, m, ms) for u, m, ms in news["comments"]]
    return out


def find_news(news_id):
    for news in DATA["news"]:
        if str(news["id"]) == str(news_id):
            return news
    return None


def newest_first(items):
    return sorted(items, key=lambda n: n["date"], reverse=True)


def answer(news_list):
    settings = dict(DATA["settings"])
    settings["sourcesJson"] = json.dumps(DATA["sources"], ensure_ascii=False)
    videos = newest_first(n for n in DATA["news"] if n.get("video"))
    return {"settings": settings,
            "newsList": [news_json(n) for n in news_list],
            "bonusList2": [news_json(n) for n in videos]}


def list_news(q):
    items = DATA["news"]
    if q.get("r"):
        items = [n for n in items if n["region"] == q["r"]]
    if q.get("tag"):
        items = [n for n in items if q["tag"] in n["tags"]]
    sources = [s for s in q.get("s", "").split(",") if s]
    if sources:
        items = [n for n in items if n["source"] in sources]
    nt = q.get("nt", "")
    if nt == "popular":
        since = now_ms() - float(q.get("period") or 72) * 3600000
        items = sorted((n for n in items if n["date"] > since), key=lambda n: n["views"], reverse=True)
    elif nt == "comments":
        items = newest_first(n for n in items if n["comments"])
    elif nt == "video":
        items = newest_first(n for n in items if n.get("video"))
    else:
        items = newest_first(items)
    page, size = max(int(q.get("p") or 1), 1), max(int(q.get("l") or 20), 1)
    return answer(items[(page - 1) * size:page * size])


def handle_api(q):
    if q.get("t") == "list":
        return 200, list_news(q)
    if q.get("t") == "news":
        news = find_news(q.get("id", ""))
        return 200, answer([news] if news else [])
    return 400, {"error": "unknown t"}


def handle_comment(form):
    news = find_news(form.get("id", ""))
    if news is None:
        return 404, {"error": "unknown news id"}
    user, message = form.get("user", "").strip(), form.get("message", "").strip()
    if not user or not message:
        return 400, {"error": "user and message are required"}
    news["comments"].append([user, message, now_ms()])
    return 200, news_json(news)


def handle_issue(body):
    issue = json.loads(body or "{}")
    if not isinstance(issue, dict):
        return 400, {"error": "body must be a JSON object"}
    message = str(issue.get("message") or "").strip()
    if not message:
        return 400, {"error": "message is required"}
    line = "%s\t%s\n" % (issue.get("id", ""), " ".join(message.splitlines()))
    with open(ISSUES_FILE, "a", encoding="utf-8") as f:
        f.write(line)
    return 200, {}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, method, body):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if method == "GET" and path == "/api":
            return handle_api(query)
        if method == "GET" and path == "/user":
            user = DATA["users"].get(self.client_address[0])
            return (200, user) if user else (404, {"error": "unknown user"})
        if method == "POST" and path == "/comment":
            return handle_comment({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})
        if method == "POST" and path == "/issue":
            return handle_issue(body)
        return 404, {"error": "not found"}

    def serve(self, method):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("utf-8") if length else ""
            with LOCK:  # comments are changed in memory by concurrent requests
                status, obj = self.route(method, body)
        except ValueError as e:  # bad numbers, bad UTF-8 or malformed JSON
            status, obj = 400, {"error": str(e)}
        self.send_json(status, obj)

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")


def main():
    global DATA, ISSUES_FILE
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Local stand-in for the news app backend.")
    parser.add_argument("--port", type=int, default=0, help="port to listen on (0 = any free port)")
    parser.add_argument("--data", default=os.path.join(here, "news_data.json"), help="data file")
    parser.add_argument("--issues", default=os.path.join(tempfile.gettempdir(), "issues.txt"),
                        help="file that POST /issue appends to")
    args = parser.parse_args()
    DATA, ISSUES_FILE = load_data(args.data), args.issues
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
