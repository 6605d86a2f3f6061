/*
 * Exception that carries a message and also keeps a response status string privately.
 */
package com.example.mytrekking

class APIException(message: String, respStatus: String): Exception(message)
{
    private var status:String = respStatus
}
