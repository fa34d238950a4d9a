-- JSON: encode a Lua table and decode a JSON text
local cjson = require "cjson"

local person = {
  name = "Ada",
  languages = { "Lua", "C" },
  active = true
}
local text = cjson.encode(person)
print("encoded: " .. text)

local decoded = cjson.decode('{"city":"Berlin","zip":"10115","coords":[52.52,13.40]}')
print("city: " .. decoded.city)
print("zip: " .. decoded.zip)
print("coords: " .. decoded.coords[1] .. ", " .. decoded.coords[2])

-- a round trip gives the same values back
local back = cjson.decode(text)
print("round trip: " .. back.name .. " " .. back.languages[1] .. " " .. tostring(back.active))
