-- HTTP POST request with a JSON body
local cjson = require "cjson"

local url = "https://httpbin.org/post"

local body = cjson.encode({ name = "lua", numbers = { 1, 2, 3 } })

local request = {
  url = url,
  method = "POST",
  contentType = "application/json",
  rawData = body
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
print("statuscode: " .. math.tointeger(answer.statuscode))
print("content: " .. answer.content)
