-- What the app offers beside print: toast, speech, HTML output, URLs and files
toast("Hello from Lua")

speak("Hello from Lua", "en_US")

printHtml("<b>bold</b>, <i>italic</i> and <font color='blue'>blue</font><br>")

-- opens the browser
local url = "https://www.lua.org"
openUrl(url)

-- writes the editor's text into the script folder, then sends that file by mail
local fileName = "app_specific_copy.lua"
saveEditor(fileName)
print("saved to " .. getStoragePath() .. "/" .. fileName)
sendFile(getStoragePath() .. "/" .. fileName)
