// Stand-in for the payment SDK's API request types that ApiRequestExecutor runs.
package ru.yandex.money.android.sdk.http.api

import org.json.JSONException
import org.json.JSONObject

interface ApiRequest<T> {
    fun getUrl(): String
    fun getHeaders(): List<Pair<String, String>>
    @Throws(JSONException::class)
    fun convertJsonToResponse(jsonObject: JSONObject): T
}

interface ApiPostRequest<T> : ApiRequest<T> {
    fun getMimeType(): MimeType
    fun getPayload(): List<Pair<String, Any>>
}

enum class MimeType(@JvmField val type: String) {
    JSON("application/json"),
    X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded")
}
