-- MQTT v3 over TLS: subscribe, publish and receive
local broker = "ssl://test.mosquitto.org:8883"
-- the broker's CA certificate, saved in the script folder; "" trusts the system's CAs
local caFile = "mosquitto.org.crt"
local topic = "luatest/example/tls/" .. math.random(100000)

function onMqttMessage(topic, message)
  print("received", topic, message)
end

-- url, client id, user, password, clean session, use SSL, CA file
mqttConnect(broker, "lua-example-" .. math.random(100000), "", "", true, true, caFile)
mqttSubscribe(topic, 1)
mqttPublish(topic, "hello over TLS", 1, false)

local count = mqttWait(5000)
print("messages handled: " .. count)
mqttDisconnect()
