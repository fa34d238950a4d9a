-- OpenAI chat completions: one prompt, one answer (the key comes from the preferences)
local cjson = require "cjson"

local url = "https://api.openai.com/v1/chat/completions"
local apiKey = getOpenAIApiKey()
local model = "gpt-4o-mini"

local prompt = input("Prompt", "Write a short poem about the moon.")
if prompt == nil then return print("cancelled") end

local request = {
  url = url,
  method = "POST",
  contentType = "application/json",
  authorization = "Bearer " .. apiKey,
  rawData = cjson.encode({ model = model, messages = { { role = "user", content = prompt } } })
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
if math.tointeger(answer.statuscode) ~= 200 then
  return print("statuscode: " .. math.tointeger(answer.statuscode), answer.content)
end
local result = cjson.decode(answer.content)
print(result.choices[1].message.content)
