-- HTTP bearer authentication: the token goes into the Authorization header
local cjson = require "cjson"

local url = "https://httpbin.org/bearer"
local token = "my-secret-token"

local request = {
  url = url,
  method = "GET",
  authorization = "Bearer " .. token
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
print("statuscode: " .. math.tointeger(answer.statuscode))
print("content: " .. answer.content)
