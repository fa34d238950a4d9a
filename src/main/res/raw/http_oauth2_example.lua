-- OAuth2 authorisation-code flow for a Google Cloud client (type "Desktop app")
local cjson = require "cjson"

local authUrl = "https://accounts.google.com/o/oauth2/v2/auth"
local tokenUrl = "https://oauth2.googleapis.com/token"
local redirectUri = "http://localhost"
local scope = "openid email"

local function urlEncode(s)
  return (s:gsub("[^%w%-%._~]", function(c) return string.format("%%%02X", string.byte(c)) end))
end

local clientId = input("Client ID")
local clientSecret = input("Client secret")
if not clientId or not clientSecret then return print("cancelled") end

-- the consent page redirects to redirectUri?code=...; copy the code from the address bar
openUrl(authUrl .. "?response_type=code&client_id=" .. urlEncode(clientId)
  .. "&redirect_uri=" .. urlEncode(redirectUri) .. "&scope=" .. urlEncode(scope))
local code = input("Authorisation code")
if not code then return print("cancelled") end

local request = {
  url = tokenUrl,
  method = "POST",
  contentType = "application/x-www-form-urlencoded",
  rawData = "grant_type=authorization_code&code=" .. urlEncode(code)
    .. "&client_id=" .. urlEncode(clientId) .. "&client_secret=" .. urlEncode(clientSecret)
    .. "&redirect_uri=" .. urlEncode(redirectUri)
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
print("statuscode: " .. math.tointeger(answer.statuscode))
print("token: " .. answer.content)
