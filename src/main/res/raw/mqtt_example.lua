-- MQTT v3: subscribe, publish and receive
local broker = "tcp://test.mosquitto.org:1883"
local topic = "luatest/example/" .. math.random(100000)

function onMqttMessage(topic, message)
  print("received", topic, message)
end

-- url, client id, user, password, clean session, use SSL, CA file
mqttConnect(broker, "lua-example-" .. math.random(100000), "", "", true, false, "")
mqttSubscribe(topic, 0)
mqttPublish(topic, "hello from Lua", 0, false)

local count = mqttWait(5000)
print("messages handled: " .. count)
mqttDisconnect()
