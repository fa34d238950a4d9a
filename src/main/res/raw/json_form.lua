-- A form from JSON: text, numeric, choice, checkbox and divider fields
local cjson = require "cjson"

local form = {
  form = {
    title = "Order",
    fields = {
      { name = "name", label = "Name", type = "text", required = true, initial = "" },
      { name = "amount", label = "Amount", type = "numeric", required = true, initial = "1" },
      { name = "line1", type = "divider" },
      { name = "size", label = "Size", type = "choice", options = "small|medium|large", initial = "medium" },
      { name = "gift", label = "Gift wrap", type = "checkbox", initial = "checked" }
    }
  }
}

local result = input("@json@form", cjson.encode(form))
if result == nil then
  return print("form cancelled")
end

local values = cjson.decode(result)
print("name: " .. values.name)
print("amount: " .. tostring(math.tointeger(values.amount) or values.amount))
print("size: " .. values.size)
print("gift wrap: " .. tostring(values.gift))
