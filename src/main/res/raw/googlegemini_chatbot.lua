-- Google Gemini chatbot: the conversation goes on until Cancel (the key comes from the preferences)
local cjson = require "cjson"

local url = "https://generativelanguage.googleapis.com/v1beta/models/gemini-1.5-flash:generateContent"
local apiKey = getPalmApiKey()

local contents = {}

print("Ask something, Cancel ends the chat")
while true do
  local question = input("@inplace", "")
  if question == nil then break end
  print("you: " .. question)
  table.insert(contents, { role = "user", parts = { { text = question } } })

  local request = {
    url = url,
    method = "POST",
    contentType = "application/json",
    queryParams = { { key = "key", value = apiKey } },
    rawData = cjson.encode({ contents = contents })
  }
  local answer = cjson.decode(httpRequest(cjson.encode(request)))
  if math.tointeger(answer.statuscode) ~= 200 then
    print("statuscode: " .. math.tointeger(answer.statuscode), answer.content)
    break
  end
  local reply = cjson.decode(answer.content).candidates[1].content
  print("bot: " .. reply.parts[1].text)
  table.insert(contents, { role = "model", parts = { { text = reply.parts[1].text } } })
end
print("chat ended")
