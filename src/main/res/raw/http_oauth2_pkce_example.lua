-- OAuth2 authorisation-code flow with PKCE for a Google Cloud client (method plain)
local cjson = require "cjson"

local authUrl = "https://accounts.google.com/o/oauth2/v2/auth"
local tokenUrl = "https://oauth2.googleapis.com/token"
local redirectUri = "http://localhost"
local scope = "openid email"

local function urlEncode(s)
  return (s:gsub("[^%w%-%._~]", function(c) return string.format("%%%02X", string.byte(c)) end))
end

-- a random code_verifier of 64 characters; with method plain the challenge is the verifier
local chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
local codeVerifier = ("x"):rep(64):gsub("x", function()
  local n = math.random(#chars) return chars:sub(n, n) end)
local codeChallenge = codeVerifier

local clientId = input("Client ID")
local clientSecret = input("Client secret")
if not clientId or not clientSecret then return print("cancelled") end

openUrl(authUrl .. "?response_type=code&client_id=" .. urlEncode(clientId)
  .. "&redirect_uri=" .. urlEncode(redirectUri) .. "&scope=" .. urlEncode(scope)
  .. "&code_challenge=" .. codeChallenge .. "&code_challenge_method=plain")
local code = input("Authorisation code")
if not code then return print("cancelled") end

local request = {
  url = tokenUrl,
  method = "POST",
  contentType = "application/x-www-form-urlencoded",
  rawData = "grant_type=authorization_code&code=" .. urlEncode(code)
    .. "&client_id=" .. urlEncode(clientId) .. "&client_secret=" .. urlEncode(clientSecret)
    .. "&redirect_uri=" .. urlEncode(redirectUri) .. "&code_verifier=" .. codeVerifier
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
print("statuscode: " .. math.tointeger(answer.statuscode))
print("token: " .. answer.content)
