-- HTTP multipart/form-data upload of a text field and a file
local cjson = require "cjson"

local url = "https://httpbin.org/post"

-- write the file to upload into the cache folder first
local fileName = getCachePath() .. "/upload.txt"
local file = assert(io.open(fileName, "w"))
file:write("Hello from a Lua script\n")
file:close()

local request = {
  url = url,
  method = "POST",
  multiPartFormData = {
    { name = "comment", value = "a file upload" },
    -- a value that starts with @ names a local file
    { name = "file", value = "@" .. fileName }
  }
}

local answer = cjson.decode(httpRequest(cjson.encode(request)))
print("statuscode: " .. math.tointeger(answer.statuscode))
print("content: " .. answer.content)
