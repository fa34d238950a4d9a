-- Input: a dialog, the panel under the editor, and the panel with the editor hidden
local name = input("What is your name?", "Lua")
if name == nil then
  return print("dialog cancelled")
end
print("Hello " .. name)

local city = input("@inplace", "Berlin")
print("City: " .. tostring(city))

-- @inplace@hide hides the editor until the script ends; Cancel ends the loop
print("Type some lines, Cancel ends")
while true do
  local line = input("@inplace@hide", "")
  if line == nil then
    break
  end
  print("> " .. line)
end
print("done")
