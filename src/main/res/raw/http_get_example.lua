-- HTTP GET request with query parameters
local cjson = require "cjson"

-- the service to ask; point it elsewhere if you like
local url = "https://httpbin.org/get"

local request = {
  url = url,
  method = "GET",
  queryParams = {
    { key = "name", value = "lua" },
    { key = "version", value = "5.4" }
  }
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
print("statuscode: " .. math.tointeger(answer.statuscode))
print("content: " .. answer.content)
