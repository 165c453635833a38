// Stands in for the gateway's setup code (the code its pairing QR carries), which the real gateway
// prints for the phone to scan or paste.
package ai.openclaw.stub.gateway

import java.util.Base64
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** A setup code for this gateway, as its QR carries it: base64url JSON of its address and shared token. */
fun StandInGateway.setupCode(): String {
  val json = buildJsonObject {
    put("url", JsonPrimitive("ws://$host:$port$contextPath"))
    token?.let { put("token", JsonPrimitive(it)) }
    password?.let { put("password", JsonPrimitive(it)) }
  }
  return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
}
