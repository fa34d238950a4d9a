-- MQTT v5 over TLS: publish with properties and receive them
local cjson = require "cjson"

-- this port of the public broker has a certificate that the system trusts
local broker = "ssl://test.mosquitto.org:8886"
local topic = "luatest/example/v5/" .. math.random(100000)

function onMqttMessage5(topic, message, properties)
  print("received", topic, message)
  local props = cjson.decode(properties)
  for key, value in pairs(props) do
    print("  " .. key, type(value) == "table" and cjson.encode(value) or value)
  end
end

mqtt5Connect(broker)
mqttSubscribe(topic, 1)
local properties = { contentType = "text/plain", userProperties = { sender = "lua" } }
mqtt5Publish(topic, "hello over MQTT v5", 1, false, cjson.encode(properties))

local count = mqttWait(5000)
print("messages handled: " .. count)
mqttDisconnect()
