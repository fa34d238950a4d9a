-- SQLite in memory: create, fill and query a table
local driver = require "luasql.sqlite3"

local env = driver.sqlite3()
local con = assert(env:connect(":memory:"))

assert(con:execute("CREATE TABLE fruit (name TEXT, amount INTEGER)"))
local fruits = { apple = 3, banana = 5, cherry = 12 }
for name, amount in pairs(fruits) do
  assert(con:execute(string.format("INSERT INTO fruit VALUES ('%s', %d)", con:escape(name), amount)))
end

local cur = assert(con:execute("SELECT name, amount FROM fruit ORDER BY name"))
local row = cur:fetch({}, "a")
while row do
  print(row.name, row.amount)
  row = cur:fetch(row, "a")
end
cur:close()

con:close()
env:close()
