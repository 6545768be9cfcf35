// Stand-in for the payment SDK's API errors: a method error with its code, and the three ways a
// request can fail (connection, reading the response, parsing it).
package ru.yandex.money.android.sdk.impl

import java.io.IOException
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import ru.yandex.money.android.sdk.ui.ErrorCode

class ApiError(@JvmField val errorCode: ErrorCode)

class ApiMethodException(@JvmField val error: ApiError) : Exception(error.errorCode.name)

class ConnectionException(val request: Request, cause: IOException) : Exception(request.url().toString(), cause)

class ResponseReadingException(val response: Response, cause: IOException) : Exception(response.toString(), cause)

class ResponseParsingException(val responseText: String, cause: JSONException) : Exception(responseText, cause)
