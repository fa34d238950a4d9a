-- HTTP request with own headers; the service echoes the headers it received
local cjson = require "cjson"

local url = "https://httpbin.org/headers"

local request = {
  url = url,
  method = "GET",
  headerData = {
    { key = "X-Lua-Example", value = "hello" },
    { key = "Accept", value = "application/json" }
  }
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
print("statuscode: " .. math.tointeger(answer.statuscode))
print("content: " .. answer.content)
