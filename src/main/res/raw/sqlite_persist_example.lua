-- SQLite in a file: every run adds a row and lists all rows so far
local driver = require "luasql.sqlite3"

local dbFile = getStoragePath() .. "/example.db"

local env = driver.sqlite3()
local con = assert(env:connect(dbFile))

assert(con:execute("CREATE TABLE IF NOT EXISTS runs (id INTEGER PRIMARY KEY, note TEXT)"))
-- luasql has no parameters: values are escaped with the connection's escape
local note = "run at " .. os.date("%Y-%m-%d %H:%M:%S")
assert(con:execute(string.format("INSERT INTO runs (note) VALUES ('%s')", con:escape(note))))

local cur = assert(con:execute("SELECT id, note FROM runs ORDER BY id"))
local row = cur:fetch({}, "a")
local count = 0
while row do
  print(row.id, row.note)
  count = count + 1
  row = cur:fetch(row, "a")
end
cur:close()
print("rows: " .. count)

con:close()
env:close()
