-- OpenAI chatbot: the conversation goes on until Cancel (the key comes from the preferences)
local cjson = require "cjson"

local url = "https://api.openai.com/v1/chat/completions"
local apiKey = getOpenAIApiKey()
local model = "gpt-4o-mini"

local messages = { { role = "system", content = "You are a helpful assistant." } }

print("Ask something, Cancel ends the chat")
while true do
  local question = input("@inplace", "")
  if question == nil then break end
  print("you: " .. question)
  table.insert(messages, { role = "user", content = question })

  local request = {
    url = url,
    method = "POST",
    contentType = "application/json",
    authorization = "Bearer " .. apiKey,
    rawData = cjson.encode({ model = model, messages = messages })
  }
  local answer = cjson.decode(httpRequest(cjson.encode(request)))
  if math.tointeger(answer.statuscode) ~= 200 then
    print("statuscode: " .. math.tointeger(answer.statuscode), answer.content)
    break
  end
  local reply = cjson.decode(answer.content).choices[1].message
  print("bot: " .. reply.content)
  table.insert(messages, { role = reply.role, content = reply.content })
end
print("chat ended")
