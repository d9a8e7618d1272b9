#!/usr/bin/env python3
# Stands in for the app's bundled data made from IMDb/logo catalogues: builds, from stubs/data.txt,
# src/main/assets/imdb-titles-v1.db (+ .sha256, lowercase hex of the db file) for ImdbTitleIndex and
# src/main/resources/channel-logos.json for ChannelLogos. Run from anywhere: python3 stubs/make-imdb-assets.py
import hashlib, json, os, sqlite3, unicodedata

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
rows = [l.rstrip("\n").split("|") for l in open(os.path.join(root, "stubs/data.txt"), encoding="utf-8") if l.strip() and not l.startswith("#")]
types = {r[1]: r[2] for r in rows if r[0] == "C"}

def key(title):  # ImdbTitleKey: lowercase, keep letters and decimal digits (Kotlin Char.isLetterOrDigit)
    return "".join(c for c in title.lower() if unicodedata.category(c).startswith("L") or unicodedata.category(c) == "Nd")

def kind(category):  # ProgrammeIdentity.kind mapped as ImdbTitleKey does
    if (category.endswith("片") or "电影" in category) and "解说" not in category: return "movie"
    if "综艺" in category: return "series"
    if "动漫" in category or "动画" in category: return None
    return "series" if "剧" in category else "movie"

titles = set()
for r in rows:
    if r[0] == "T" and r[16] != "-":
        for name in {r[5], r[3][1:] if r[3].startswith("~") else r[5]}:
            titles.add((key(name), r[6], kind(types[r[4]]) or "other", r[16]))

db = os.path.join(root, "src/main/assets/imdb-titles-v1.db")
os.makedirs(os.path.dirname(db), exist_ok=True)
if os.path.exists(db): os.remove(db)
con = sqlite3.connect(db)
con.execute("CREATE TABLE titles (name TEXT NOT NULL, year TEXT NOT NULL, kind TEXT NOT NULL, imdb_id TEXT NOT NULL)")
con.executemany("INSERT INTO titles VALUES (?, ?, ?, ?)", sorted(titles))
con.execute("CREATE INDEX titles_name_year ON titles (name, year, kind)")
con.commit(); con.close()
with open(db, "rb") as f: digest = hashlib.sha256(f.read()).hexdigest()
with open(db[:-3] + ".sha256", "w") as f: f.write(digest + "\n")

logos = {}
for r in rows:
    if r[0] == "L":
        k = r[2].split("@")[0] if r[2] != "-" else {"面包台": "BreadTV.cn"}.get(r[3], r[3].split("(")[0].strip().upper().replace("-", "").replace("+", "Plus") + ".cn")
        logos[k] = {"url": "https://live.example/logo/" + k + ".png"}
res = os.path.join(root, "src/main/resources/channel-logos.json")
os.makedirs(os.path.dirname(res), exist_ok=True)
with open(res, "w", encoding="utf-8") as f: json.dump(logos, f, ensure_ascii=False, indent=1); f.write("\n")
print(len(titles), "titles,", digest, ";", len(logos), "logos")
