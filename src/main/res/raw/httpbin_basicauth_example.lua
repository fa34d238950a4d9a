-- HTTP basic authentication
local cjson = require "cjson"

local user = "user"
local password = "passwd"
local url = "https://httpbin.org/basic-auth/" .. user .. "/" .. password

local request = {
  url = url,
  method = "GET",
  basicAuth = { username = user, password = password }
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
print("statuscode: " .. math.tointeger(answer.statuscode))
print("content: " .. answer.content)
