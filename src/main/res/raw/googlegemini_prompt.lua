-- Google Gemini generateContent: one prompt, one answer (the key comes from the preferences)
local cjson = require "cjson"

local url = "https://generativelanguage.googleapis.com/v1beta/models/gemini-1.5-flash:generateContent"
local apiKey = getPalmApiKey()

local prompt = input("Prompt", "Write a short poem about the sea.")
if prompt == nil then return print("cancelled") end

local request = {
  url = url,
  method = "POST",
  contentType = "application/json",
  queryParams = { { key = "key", value = apiKey } },
  rawData = cjson.encode({ contents = { { role = "user", parts = { { text = prompt } } } } })
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
if math.tointeger(answer.statuscode) ~= 200 then
  return print("statuscode: " .. math.tointeger(answer.statuscode), answer.content)
end
local result = cjson.decode(answer.content)
print(result.candidates[1].content.parts[1].text)
